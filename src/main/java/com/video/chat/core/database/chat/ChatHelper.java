/*
 * SQLite open helper for one user's chat database, named from that user's id at schema version 8.
 * First creation builds only the conversation table, from the column list in ChatTables, plus two
 * descending indexes on creation time and last-message time. Upgrades run no statements, and a
 * downgrade aborts the open with ChatDowngradeException.
 */
package com.video.chat.core.database.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.video.chat.core.database.SQLSentenceHelper;

import java.util.Locale;

class ChatHelper extends SQLiteOpenHelper {
  private static final int VERSION = 8;
  private static final String DATABASE_NAME_FORMATTER = "chat_%1$d.db";

  /**
   * Each user gets a separate file; for example, user id 42 opens chat_42.db.
   */
  ChatHelper(ChatContext chatContext) {
    super(
        chatContext,
        String.format(Locale.ENGLISH, DATABASE_NAME_FORMATTER, chatContext.getUserId()),
        null,
        VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    if (db != null) {
      String conversationName = ChatTables.getTableNameOfConversation();
      db.execSQL(
          SQLSentenceHelper.createTableSqlStr(conversationName, ChatTables.FIELDS_CONVERSATION));
      db.execSQL(
          SQLSentenceHelper.createIndexSqlStr(
              conversationName + "_Index_CreateTime",
              conversationName,
              new String[] {ChatTables.FIELD_CREATE_TIME},
              new String[] {"DESC"}));
      db.execSQL(
          SQLSentenceHelper.createIndexSqlStr(
              conversationName + "_Index_LastMsgTime",
              conversationName,
              new String[] {ChatTables.FIELD_LAST_MSG_TIME},
              new String[] {"DESC"}));
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Looks for the column name anywhere in the table's CREATE statement in sqlite_master, so it is
   * a substring match: a column named Msg also matches a table that only has LastMsg. Any query
   * error yields false.
   */
  private boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
    boolean result = false;
    Cursor cursor = null;

    try {
      String sql = "select * from sqlite_master where name = ? and sql like ?";
      cursor = db.rawQuery(sql, new String[] {tableName, "%" + columnName + "%"});
      result = cursor != null && cursor.moveToFirst();
    } catch (Exception e) {

    } finally {
      if (null != cursor && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Throwing a dedicated SQLiteException subclass lets callers catch a downgrade separately from
   * other SQLite errors.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new ChatDowngradeException();
  }
}
