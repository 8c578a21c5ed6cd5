/*
 * A contract for objects that can report whether they are valid.
 */
package com.video.chat.module.im;

public interface IValid {
    boolean isValid();
}
