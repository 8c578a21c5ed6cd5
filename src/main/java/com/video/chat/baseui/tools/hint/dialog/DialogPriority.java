/*
 * Marker annotation with no members for fields, methods, parameters and local variables; it has
 * default class retention, so reflection cannot read it.
 */
package com.video.chat.baseui.tools.hint.dialog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
public @interface DialogPriority {
}
