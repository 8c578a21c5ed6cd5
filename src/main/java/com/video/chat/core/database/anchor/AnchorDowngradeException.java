/*
 * An unchecked SQLiteException subtype that carries no message or cause of its own.
 */
package com.video.chat.core.database.anchor;

import android.database.sqlite.SQLiteException;

/**
 * 数据库降级异常类
 * 
 *
 */
public class AnchorDowngradeException extends SQLiteException {

    public AnchorDowngradeException() {
        super();
    }

}
