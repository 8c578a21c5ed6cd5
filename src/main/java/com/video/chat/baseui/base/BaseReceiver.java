/*
 * A broadcast receiver base that ignores every broadcast and only keeps a registered/unregistered
 * flag. Nothing here changes that flag, so callers must set it themselves around their register
 * and unregister calls.
 */
package com.video.chat.baseui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public class BaseReceiver extends BroadcastReceiver {

    public static final int REGISTER_STATE_UNREGISTER = 0;
    public static final int REGISTER_STATE_REGISTERED = 1;

    /**
     * Lets lint reject any value other than the two constants where the annotation is used.
     */
    @IntDef({REGISTER_STATE_UNREGISTER, REGISTER_STATE_REGISTERED})
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface RegisterStateDef {
    }

    @RegisterStateDef
    private int mRegisterState = REGISTER_STATE_UNREGISTER;

    public void setRegisterState(@RegisterStateDef int mRegisterState) {
        this.mRegisterState = mRegisterState;
    }

    @RegisterStateDef
    public int getRegisterState() {
        return mRegisterState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
