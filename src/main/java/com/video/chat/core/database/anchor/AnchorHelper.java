/*
 * Opens the per-user anchor database and creates its single table on first use. Moving to a higher
 * version leaves the schema untouched, while opening with a lower version fails with an exception.
 */
package com.video.chat.core.database.anchor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.video.chat.core.database.SQLSentenceHelper;
import com.video.chat.core.database.chat.ChatDowngradeException;

import java.util.Locale;

class AnchorHelper extends SQLiteOpenHelper {
    private static final int VERSION = 9;

    private static final String DATABASE_NAME_FORMATTER = "Anchor_List_%1$d.db";

    AnchorHelper(AnchorContext context) {
        // For user id 42, the file is named "Anchor_List_42.db".
        super(context, String.format(Locale.ENGLISH, DATABASE_NAME_FORMATTER, context.getUserId()), null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        if (null != db) {
            String sqlCreateRecentTable = SQLSentenceHelper.createTableSqlStr(
                    AnchorTables.INSTANCE.getTableNameOfAnchorSeen(),
                    AnchorTables.INSTANCE.getFIELDS_ANCHOR()
            );
            // The schema comes from AnchorTables' field matrix via SQLSentenceHelper, whose IF NOT
            // EXISTS clause makes a repeated call harmless.
            db.execSQL(sqlCreateRecentTable);
        }
    }

    private boolean checkColumnExists(final SQLiteDatabase db, final String tableName, final String columnName) {
        boolean result = false;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName,
                    "%" + columnName + "%"});
            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Upgrades do nothing, so a database created under an older version keeps its old columns.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Throwing here makes opening fail whenever the stored version is higher than VERSION.
        throw new ChatDowngradeException();
    }
}
