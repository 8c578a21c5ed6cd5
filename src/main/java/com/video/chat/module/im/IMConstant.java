/*
 * Classifies user ids by sign: positive ids are natural users, negative ids are system users, and
 * zero is the only id treated as invalid. Also holds the conversation-list type codes and a marker
 * annotation for them.
 */
package com.video.chat.module.im;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public class IMConstant {
    public static boolean hasNaturalUserId(int userId) {
        return userId > 0;
    }

    public static boolean hasSystemUserId(int userId) {
        return userId < 0;
    }

    public static boolean hasValidUserId(int userId) {
        return userId != 0;
    }

    public interface ConversationListType {
        int NORMAL = 1;
        int STRANGER = 2;
    }

    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface ConversationListTypeDef {
    }

}
