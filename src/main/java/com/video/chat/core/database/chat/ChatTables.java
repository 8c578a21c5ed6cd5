/*
 * Holds the column names, column definitions and table names for the chat database.
 * FIELDS_CONVERSATION and FIELDS_CHAT are arrays of pairs, each holding a column name and its SQL
 * type and constraints, which are passed to SQLSentenceHelper.createTableSqlStr as ChatHelper does
 * for the conversation table. Message tables get per-user hashed names, while the conversation
 * table has one fixed name.
 */
package com.video.chat.core.database.chat;

import com.video.chat.util.HashUtil;

import java.util.Locale;

final class ChatTables {
  /**
   * Message-table columns. ID is an autoincrement primary key and MsgID is UNIQUE, so inserting a
   * second row with the same MsgID fails the constraint.
   */
  static final String FIELD_ID = "ID";
  static final String FIELD_MSG_ID = "MsgID";
  static final String FIELD_SYS_TAG = "SysTag";
  static final String FIELD_TYPE = "Type";
  static final String FIELD_ICON_TYPE = "IconType";
  static final String FIELD_STATUS = "Status";
  static final String FIELD_READ_STATUS = "ReadStatus";
  static final String FIELD_MSG_FROM = "MsgFrom";
  static final String FIELD_MSG = "Msg";
  /**
   * Ext and CreateTime appear in both the message table and the conversation table.
   */
  static final String FIELD_EXT = "Ext";
  static final String FIELD_RAW_DATA = "RawData";
  static final String FIELD_CREATE_TIME = "CreateTime";
  static final String FIELD_IS_DELETED = "isDeleted";
  static final String FIELD_TRANSLATE_LANGUAGE = "translateLanguage";
  static final String FIELD_TRANSLATE_CONTENT = "translateContent";

  /**
   * Conversation-table columns. That table declares no primary key, and its UnreadCount is NOT
   * NULL with a default of 0.
   */
  static final String FIELD_USER_ID = "UserId";
  static final String FIELD_NICKNAME = "Nickname";
  static final String FIELD_AVATAR = "Avatar";
  static final String FIELD_LAST_MSG_ID = "LastMsgId";
  static final String FIELD_LAST_MSG_TIME = "LastMsgTime";
  static final String FIELD_LAST_MSG_SYS_TAG = "LastMsgSysTag";
  static final String FIELD_LAST_MSG_STATE = "LastMsgState";
  static final String FIELD_LAST_MSG = "LastMsg";
  static final String FIELD_UNREAD_COUNT = "UnreadCount";

  // 最近会话表
  static final String[][] FIELDS_CONVERSATION =
      new String[][] {
        {FIELD_USER_ID, "TEXT"},
        {FIELD_NICKNAME, "TEXT"},
        {FIELD_AVATAR, "TEXT"},
        {FIELD_LAST_MSG_ID, "INTEGER"},
        {FIELD_LAST_MSG_TIME, "INTEGER"},
        {FIELD_LAST_MSG_SYS_TAG, "INTEGER"},
        {FIELD_LAST_MSG_STATE, "INTEGER"},
        {FIELD_LAST_MSG, "TEXT"},
        {FIELD_EXT, "TEXT"},
        {FIELD_UNREAD_COUNT, "INTEGER NOT NULL DEFAULT 0"},
        {FIELD_CREATE_TIME, "INTEGER"},
      };

  // 消息表
  static final String[][] FIELDS_CHAT =
      new String[][] {
        {FIELD_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
        {FIELD_MSG_ID, "TEXT UNIQUE"},
        {FIELD_SYS_TAG, "INTEGER"},
        {FIELD_TYPE, "INTEGER"},
        {FIELD_ICON_TYPE, "INTEGER"},
        {FIELD_STATUS, "INTEGER"},
        {FIELD_READ_STATUS, "INTEGER"},
        {FIELD_MSG_FROM, "TEXT"},
        {FIELD_MSG, "TEXT"},
        {FIELD_EXT, "TEXT"},
        {FIELD_RAW_DATA, "TEXT"},
        {FIELD_IS_DELETED, "INTEGER NOT NULL DEFAULT 0"},
        {FIELD_CREATE_TIME, "INTEGER"},
        {FIELD_TRANSLATE_LANGUAGE, "TEXT"},
        {FIELD_TRANSLATE_CONTENT, "TEXT"},
      };

  /**
   * Builds the table name by passing "Chat@" plus the user id through HashUtil.md5String,
   * uppercasing the result and prefixing "Chat_"; for example, user id 7 hashes "Chat@7". Fixed
   * locales keep the name the same whatever the device locale is.
   */
  static String getTableNameOfChat(int userId) {
    String md5UpUserId =
        new HashUtil().md5String(String.format(Locale.ENGLISH, "Chat@%1$d", userId));
    return String.format(Locale.ENGLISH, "Chat_%1$s", md5UpUserId.toUpperCase(Locale.CHINA));
  }

  static String getTableNameOfConversation() {
    return "Conversation";
  }
}
