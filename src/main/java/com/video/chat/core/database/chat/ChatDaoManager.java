/*
 * Keeps one account's private chat history in SQLite, in two kinds of table: one message table per
 * friend, named by ChatTables, and one shared recent-conversation table. Most message methods work
 * in the same order. They validate the friend id and confirm the friend's table through
 * hasConversationMessageDataTable, which also adds missing columns and caches its answer in
 * mChatTableCache. They then open a handle, take the base class's read or write lock, and run the
 * SQL. In finally they close the handle before releasing the lock. The update and insert methods
 * run in a transaction that is marked successful only when the row count or insert result is what
 * the method expects. Rows become PrivateAbstractMessage subclasses in buildMessage and go back to
 * rows through buildConversationMessageContentValues. Deleting a message only sets isDeleted,
 * while deleting a conversation can drop the friend's whole table.
 */
package com.video.chat.core.database.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.video.chat.core.database.AbsDAOManager;
import com.video.chat.core.database.SQLSentenceHelper;
import com.video.chat.core.database.SQLiteDatabaseDelegate;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.im.chat.ChatRecentInfo;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.im.message.PrivateTipTextMessage;
import com.video.chat.module.im.message.PrivateVideoCallEndMessage;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.util.CharactersFilter;
import com.video.chat.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import org.json.JSONObject;

/**
 * Serves both the per-friend message DAO and the recent-conversation DAO from one ChatHelper, so
 * both sets of methods use the same inherited openReadableDatabase, openWritableDatabase,
 * closeDatabase, lockRead and lockWrite calls.
 */
public class ChatDaoManager extends AbsDAOManager<ChatHelper> implements PrivateChatConversationMessageDAO, PrivateChatRecentConversationDAO
{
    private static final String TAG = "ChatDaoManager";
    /**
     * The account this manager was built for; it is passed to ChatContext at construction and only
     * read afterwards, through getUserId.
     */
    private final int mUserId;
    // 记录每个用户的聊天表是否存在.
    private final SparseIntArray mChatTableCache = new SparseIntArray(50);
    /**
     * Cache states kept in mChatTableCache. UNKNOWN must stay 0, because
     * getConversationMessageDataTableExistsRecord reads absent keys with a default of 0, so a
     * friend that was never checked reads as UNKNOWN and triggers a real lookup in the database.
     */
    private final int UNKNOWN = 0;
    private final int EXISTS = 1;
    /**
     * NONE is cached when the lookup found no table or failed, and after deleteRecentConversation
     * drops the table. Once cached, hasConversationMessageDataTable answers false without touching
     * the database until createConversationMessageDataTableIfNotExists records EXISTS.
     */
    private final int NONE = 2;

    public ChatDaoManager(Context context, int userId)
    {
        // The helper is built on a ChatContext that carries the same userId kept in mUserId.
        super(new ChatHelper(new ChatContext(context, userId)));
        mUserId = userId;
    }

    public int getUserId()
    {
        return mUserId;
    }

    @Override
    public void destroy()
    {
        // Adds nothing to the base teardown; entries in mChatTableCache are left in place.
        super.destroy();
    }

    @Override
    public int queryLastConversationMessageId(int fromId)
    {
        // Returns 0 for an invalid id, a friend without a table, a handle that cannot be opened or
        // an empty table, so callers cannot tell these cases from each other by the result.
        if (!IMConstant.hasValidUserId(fromId))
        {
            return 0;
        }
        if (!hasConversationMessageDataTable(fromId))
        {
            return 0;
        }
        Cursor cursor = null;
        int result = 0;
        SQLiteDatabaseDelegate db = null;
        Lock readLock = null;
        // There is no catch in this method, so a SQL error reaches the caller after the finally
        // block has closed the cursor and handle and released the lock.
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                // The order by is ascending with limit 1, so the value returned is the smallest ID
                // in the table; for rows with IDs 3, 7 and 9 the result is 3.
                final String sql = String.format(Locale.ENGLISH, "select [%2$s] from [%1$s] order by [%2$s] limit 1;", ChatTables.getTableNameOfChat(fromId), "ID");
                // The lock is taken only once the handle is open, and the finally block skips
                // unlocking when it never got this far, so an unopened database does not unlock a
                // lock it never held.
                readLock = lockRead();
                cursor = db.rawQuery(sql, null);
                if (cursor != null)
                {
                    if (cursor.getCount() == 1 && cursor.moveToFirst())
                    {
                        result = cursor.getInt(0);
                    }
                    // Closed here on the normal path; the isClosed check in finally keeps it from
                    // being closed a second time.
                    cursor.close();
                }
            }
        }
        finally
        {
            if (cursor != null
                && !cursor.isClosed())
            {
                cursor.close();
            }
            if (db != null)
            {
                closeDatabase(db);
            }
            if (readLock != null)
            {
                readLock.unlock();
            }
        }
        return result;
    }

    @Override
    public PrivateAbstractMessage queryLastSpecifiedTypeConversationMessage(final BaseUserEntity friend, final BaseUserEntity self)
    {
        // Finds the newest row that is not soft-deleted and has one of five displayable types, and
        // rebuilds it as a single message. Null users, a missing table, no matching row and any
        // exception all give null; exceptions are only logged.
        if (friend == null || self == null)
        {
            return null;
        }

        int friendId = friend.getUid();
        if (!hasConversationMessageDataTable(friendId))
        {
            return null;
        }
        Cursor cursor = null;
        PrivateAbstractMessage newestMessage = null;
        SQLiteDatabaseDelegate db = null;
        Lock readLock = null;
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                readLock = lockRead();
                // 返回在私信界面所要显示的信息内容.
                StringBuilder sqlBuilder = new StringBuilder("where ");
                {
                    // Builds a clause of the form where isDeleted = 0 and ([Type] = a or [Type] =
                    // b ...) with the content type codes written in as numbers; the closing
                    // parenthesis is appended after this block.
                    sqlBuilder.append("isDeleted").append(" = ").append(0)
                            .append(" and (");
                    sqlBuilder.append("[Type]").append(" = ").append(PrivateAbstractMessage.ContentType.TEXT.Code).append(" or ")
                            .append("[Type]").append(" = ").append(PrivateAbstractMessage.ContentType.VIDEO_CALL_START.Code).append(" or ")
                            .append("[Type]").append(" = ").append(PrivateAbstractMessage.ContentType.VIDEO_CALL_END.Code).append(" or ")
                            .append("[Type]").append(" = ").append(PrivateAbstractMessage.ContentType.TIP_TEXT.Code).append(" or ")
                            .append("[Type]").append(" = ").append(PrivateAbstractMessage.ContentType.BURN_READ_IMAGE.Code);
                }
                sqlBuilder.append(")");
                // The %15$s slot puts the where clause between the table name and the order by,
                // and ordering by ID desc with limit 1 yields the row with the highest ID. The
                // trailing numbers mark cursor indexes; this list has no isDeleted column, so
                // translateLanguage and translateContent sit at 11 and 12, one earlier than in
                // buildMessage's list.
                cursor = db.rawQuery(
                        "" + String.format(
                                Locale.ENGLISH,
                                "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s],[%10$s],[%11$s],[%12$s],[%13$s],[%14$s] from [%1$s] %15$s order by [%2$s] desc limit 1",
                                ChatTables.getTableNameOfChat(friendId),
                                "ID", // 0
                                "MsgID", // 1
                                "CreateTime",// 2
                                "SysTag",// 3
                                "Type",// 4
                                "IconType",// 5
                                "Status",// 6
                                "ReadStatus",// 7
                                "MsgFrom",// 8
                                "Msg",// 9
                                "Ext",// 10
                                "translateLanguage",// 11
                                "translateContent",// 12
                                sqlBuilder.toString()
                        ), null
                );
                if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
                {
                    // Index 4 is the Type column, read as an int and mapped to a ContentType.
                    PrivateAbstractMessage.ContentType type = PrivateAbstractMessage.ContentType.valueOf(cursor.getInt(4));// type

                    // Repeats the SQL type filter in Java; a row whose type maps to none of these
                    // five leaves newestMessage null and it is returned as such.
                    if (type == PrivateAbstractMessage.ContentType.TEXT
                        || type == PrivateAbstractMessage.ContentType.VIDEO_CALL_START || type == PrivateAbstractMessage.ContentType.VIDEO_CALL_END
                        || type == PrivateAbstractMessage.ContentType.TIP_TEXT || type == PrivateAbstractMessage.ContentType.BURN_READ_IMAGE)
                    {
                        // message from. 0 means self.
                        int from = cursor.getInt(8);
                        // message send time.
                        long time = cursor.getLong(2);// cteate time

                        if (type == PrivateAbstractMessage.ContentType.TEXT)
                        {
                            // msg.
                            String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                            // A MsgFrom of 0 makes self the sender and any other value the friend,
                            // matching buildConversationMessageContentValues, which writes "0"
                            // unless the sender's uid equals the friend's. Text goes through
                            // CharactersFilter before it reaches the builder.
                            newestMessage = new PrivateTextMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setSendTime(time).build();
                        }
                        else if (type == PrivateAbstractMessage.ContentType.VIDEO_CALL_START)
                        {
                            // msg.
                            String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                            // Ext.
                            String data = cursor.getString(10);
                            // Video call rows carry both the Msg text and the Ext string, which is
                            // passed to the builder as data.
                            newestMessage = new PrivateVideoCallStartMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setData(data).setSendTime(time).build();
                        }
                        else if (type == PrivateAbstractMessage.ContentType.VIDEO_CALL_END)
                        {
                            // msg.
                            String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                            // Ext.
                            String data = cursor.getString(10);
                            newestMessage = new PrivateVideoCallEndMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setData(data).setSendTime(time).build();
                        }
                        else if (type == PrivateAbstractMessage.ContentType.TIP_TEXT)
                        {
                            // msg.
                            String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                            newestMessage = new PrivateTipTextMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setSendTime(time).build();
                        }
                        else if (type == PrivateAbstractMessage.ContentType.BURN_READ_IMAGE)
                        {
                            // Ext.
                            String data = cursor.getString(10);
                            // Burn-read rows use no text; only the Ext column is passed on, as
                            // data.
                            newestMessage = new PrivateBurnReadMessage.Builder().setSender(from == 0 ? self : friend).setData(data).setSendTime(time).build();
                        }

                        // Fields shared by every type are set after the builder, from the same
                        // fixed cursor indexes; index 7, ReadStatus, is selected but not read.
                        newestMessage.setId(cursor.getInt(0));// id.
                        newestMessage.setMsgId(cursor.getString(1));// msg id.
                        newestMessage.setCreateTime(time);// cteate time
                        newestMessage.setSysTag(PrivateAbstractMessage.SysTag.valueOf(cursor.getInt(3)));// sys tag.
                        newestMessage.setIconType(PrivateAbstractMessage.IconType.valueOf(cursor.getInt(5)));// iconType.
                        newestMessage.setStatus(PrivateAbstractMessage.Status.valueOf(cursor.getInt(6)));// status.
                        // The read status is always set to READ here, whatever is stored, whereas
                        // buildMessage always sets UNREAD.
                        newestMessage.setReadStatus(PrivateAbstractMessage.ReadStatus.READ);// read
                        newestMessage.setTranslateLanguage(cursor.getString(11));
                        newestMessage.setTranslateTextContent(cursor.getString(12));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The exception is only logged; depending on where it was thrown, the returned message
            // may be null or already built with only some of its fields set.
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (cursor != null
                && !cursor.isClosed())
            {
                cursor.close();
            }
            if (db != null)
            {
                closeDatabase(db);
            }
            if (readLock != null)
            {
                readLock.unlock();
            }
        }
        return newestMessage;
    }

    /**
     * 查询最新的消息，未删除的消息不足 minCount 条时继续往前查.
     */
    @Override
    public List<PrivateAbstractMessage> queryNewestMessages(BaseUserEntity friend, BaseUserEntity self, int msgId, final int minCount, boolean textOnly)
    {
        // Returns messages in ascending ID order, oldest first, including soft-deleted ones, which
        // only do not count toward minCount. The result is an empty list, never null, for an
        // invalid friend, a missing table or an error before any row was read.
        List<PrivateAbstractMessage> newestMessages = new ArrayList<>();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return newestMessages;
        }
        int friendId = friend.getUid();
        if (!hasConversationMessageDataTable(friendId))
        {
            return newestMessages;
        }
        SQLiteDatabaseDelegate db = null;
        Lock readLock = null;
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                readLock = lockRead();
                // This column order fixes the indexes buildMessage reads: ID 0, MsgID 1,
                // CreateTime 2, SysTag 3, Type 4, IconType 5, Status 6, ReadStatus 7, MsgFrom 8,
                // Msg 9, Ext 10, isDeleted 11, translateLanguage 12, translateContent 13. The same
                // string is reused as the prefix of the top-up queries below.
                String selectSqlStr = String.format(
                        Locale.ENGLISH,
                        "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s],[%10$s],[%11$s],[%12$s],[%13$s],[%14$s],[%15$s] from [%1$s]",
                        ChatTables.getTableNameOfChat(friendId),
                        "ID",
                        "MsgID",
                        "CreateTime",
                        "SysTag",
                        "Type",
                        "IconType",
                        "Status",
                        "ReadStatus",
                        "MsgFrom",
                        "Msg",
                        "Ext",
                        "isDeleted",
                        "translateLanguage",
                        "translateContent"
                );
                StringBuilder sqlBuilder = new StringBuilder(selectSqlStr);
                // With msgId above 0, every row from that ID upward is selected, and no limit is
                // applied. Otherwise the newest minCount rows are selected. textOnly keeps the
                // TEXT, TIP_TEXT and BURN_READ_IMAGE types; with both conditions set they are
                // joined by AND.
                if (msgId > 0 || textOnly)
                {
                    boolean needWhrereAnd = false;
                    sqlBuilder.append(" where ");
                    if (msgId > 0)
                    {
                        // The bound is inclusive, so the row whose ID equals msgId is part of the
                        // result.
                        sqlBuilder.append(String.format(Locale.ENGLISH, " [%1$s]>=%2$d", "ID", msgId));
                        needWhrereAnd = true;
                    }
                    if (textOnly)
                    {
                        if (needWhrereAnd)
                        {
                            sqlBuilder.append(" AND ");
                        }
                        sqlBuilder.append(String.format(Locale.ENGLISH, " ([%1$s]==%2$d or [%3$s]==%4$d or [%5$s]==%6$d)", "Type", PrivateAbstractMessage.ContentType.TEXT.Code, "Type", PrivateAbstractMessage.ContentType.TIP_TEXT.Code, "Type", PrivateAbstractMessage.ContentType.BURN_READ_IMAGE.Code));
                    }
                }
                sqlBuilder.append(String.format(Locale.ENGLISH, " order by [%1$s] desc", "ID"));
                // The limit applies only when no starting ID was given; with msgId 40 and 100 rows
                // at or above it, all 100 rows are returned.
                if (msgId < 1)
                {
                    sqlBuilder.append(String.format(Locale.ENGLISH, " limit %1$d", minCount));
                }

                LogUtil.d("sqlBuilder:", sqlBuilder.toString());
                // The database returns the rows newest first. They are then read from the last row
                // back, so the list is built oldest first.
                Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
                if (cursor != null)
                {
                    int notDeletedItems = 0;
                    try
                    {
                        // 从最后一行往前读，按从旧到新的顺序加入.
                        if (cursor.getCount() > 0 && cursor.moveToLast())
                        {
                            // In a do-while, continue jumps to the moveToPrevious condition, so a
                            // row that buildMessage cannot map is skipped while the cursor still
                            // moves on to the next row.
                            do
                            {
                                PrivateAbstractMessage message = buildMessage(cursor, friend, self);
                                if (message == null)
                                {
                                    continue;
                                }
                                // Soft-deleted rows stay in the list for the caller but are not
                                // counted, which is what makes the top-up loop below reach further
                                // back.
                                if (!message.isDeleted())
                                {
                                    notDeletedItems++;
                                }
                                newestMessages.add(message);
                            }
                            while (cursor.moveToPrevious());
                        }
                    }
                    finally
                    {
                        if (!cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }

                    // Tops up while fewer than minCount visible messages were found. Each pass
                    // fetches rows older than the current oldest entry, newest first, with a limit
                    // of twice the shortfall. Example: with minCount 20 and 15 visible, the limit
                    // is (20 - 15) << 1 = 10 rows with an ID below newestMessages.get(0).getId().
                    boolean findContinue = true;
                    while (notDeletedItems < minCount && findContinue)
                    {
                        List<PrivateAbstractMessage> overwriteMessages = new ArrayList<>();

                        // 这里有下面循环，如果几乎所有消息都被删了
                        if (newestMessages.size() > 0)
                        {
                            // This query is only the column list plus the ID bound, so rows added
                            // here are not filtered by textOnly type and are not held to the msgId
                            // lower bound.
                            StringBuilder overwriteSqlBuilder = new StringBuilder(selectSqlStr);
                            String findSql = overwriteSqlBuilder.append(String.format(Locale.ENGLISH, " WHERE [%1$s] < %2$d", "ID", newestMessages.get(0).getId())).append(String.format(Locale.ENGLISH, " ORDER BY [%1$s] DESC", "ID")).append(String.format(Locale.ENGLISH, " LIMIT %1$d ", (minCount - notDeletedItems) << 1)).toString();
                            Cursor c = db.rawQuery(findSql, null);
                            if (c != null)
                            {
                                try
                                {
                                    // An empty result means no older rows remain, which ends the
                                    // loop.
                                    if (c.getCount() > 0 && c.moveToFirst())
                                    {
                                        // Rows arrive newest first, and the loop stops as soon as
                                        // the visible count reaches minCount, so a pass takes at
                                        // most the missing visible rows plus any deleted rows met
                                        // before them.
                                        do
                                        {
                                            PrivateAbstractMessage message = buildMessage(c, friend, self);
                                            if (message == null)
                                            {
                                                continue;
                                            }
                                            if (!message.isDeleted())
                                            {
                                                notDeletedItems++;
                                            }
                                            overwriteMessages.add(message);
                                        }
                                        while (c.moveToNext() && notDeletedItems < minCount);
                                    }
                                    else
                                    {
                                        findContinue = false;
                                    }
                                }
                                finally
                                {
                                    if (!c.isClosed())
                                    {
                                        c.close();
                                    }
                                }
                            }
                            if (overwriteMessages.size() > 0)
                            {
                                // overwriteMessages runs newest first, so it is copied in reverse
                                // ahead of the current list to keep the whole result oldest first;
                                // the variable is then pointed at this new list.
                                List<PrivateAbstractMessage> allMessages = new ArrayList<>(newestMessages.size() + overwriteMessages.size());
                                // 这里得反过来，overwriteMessage push old to new.
                                for (int index = overwriteMessages.size() - 1; index >= 0; index -= 1)
                                {
                                    allMessages.add(overwriteMessages.get(index));
                                }
                                allMessages.addAll(newestMessages);
                                newestMessages = allMessages;// a new list here.
                            }
                            else
                            {
                                // A pass that produced no messages, for instance when every
                                // fetched row had an unmapped type, ends the loop; otherwise the
                                // next pass would ask again with the same ID bound and get the
                                // same rows.
                                findContinue = false;
                            }
                        }
                        else
                        {
                            // Reached only when the first query produced nothing, since the list
                            // never shrinks inside this loop.
                            findContinue = false;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The error is logged and whatever was collected up to that point is still returned.
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                closeDatabase(db);
            }
            if (readLock != null)
            {
                readLock.unlock();
            }
        }
        return newestMessages;
    }

    @Override
    public List<PrivateAbstractMessage> queryMoreMessages(BaseUserEntity friend, BaseUserEntity self, long lastMsgTime, final int minCount, boolean textOnly)
    {
        // Loads the page before lastMsgTime for paging back through a conversation. Results are
        // oldest first, include soft-deleted rows, and are an empty list, never null, when nothing
        // can be read.
        final List<PrivateAbstractMessage> moreMessage = new ArrayList<>();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return moreMessage;
        }
        int friendId = friend.getUid();
        if (!hasConversationMessageDataTable(friendId))
        {
            return moreMessage;
        }
        SQLiteDatabaseDelegate db = null;
        Lock readLock = null;
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                readLock = lockRead();
                String selectSqlStr = String.format(
                        Locale.ENGLISH,
                        "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s],[%10$s],[%11$s],[%12$s],[%13$s],[%14$s],[%15$s] from [%1$s]",
                        ChatTables.getTableNameOfChat(friendId),
                        "ID",
                        "MsgID",
                        "CreateTime",
                        "SysTag",
                        "Type",
                        "IconType",
                        "Status",
                        "ReadStatus",
                        "MsgFrom",
                        "Msg",
                        "Ext",
                        "isDeleted",
                        "translateLanguage",
                        "translateContent"
                );
                StringBuilder sqlBuilder = new StringBuilder(selectSqlStr);
                // A positive lastMsgTime keeps rows with CreateTime strictly before it; with 0 or
                // less the page starts from the newest row. textOnly here admits only TEXT and
                // TIP_TEXT, without the BURN_READ_IMAGE type that queryNewestMessages also allows.
                if ((lastMsgTime > 0) || textOnly)
                {
                    boolean needWhrereAnd = false;
                    sqlBuilder.append(" where ");
                    if (lastMsgTime > 0)
                    {
                        sqlBuilder.append(String.format(Locale.ENGLISH, " [%1$s]<%2$d", "CreateTime", lastMsgTime));
                        needWhrereAnd = true;
                    }
                    if (textOnly)
                    {
                        if (needWhrereAnd)
                        {
                            sqlBuilder.append(" AND ");
                        }
                        sqlBuilder.append(String.format(Locale.ENGLISH, " ([%1$s]==%2$d or [%3$s]==%4$d)", "Type", PrivateAbstractMessage.ContentType.TEXT.Code, "Type", PrivateAbstractMessage.ContentType.TIP_TEXT.Code));
                    }
                }
                // Unlike queryNewestMessages, the limit of minCount applies in every case.
                sqlBuilder.append(String.format(Locale.ENGLISH, " order by [%1$s] desc", "ID")).append(String.format(Locale.ENGLISH, " limit %1$d", minCount));
                Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
                if (cursor != null)
                {
                    int notDeletedItems = 0;
                    try
                    {
                        // 从最后一行往前读，按从旧到新的顺序加入.
                        if (cursor.getCount() > 0 && cursor.moveToLast())
                        {
                            do
                            {
                                PrivateAbstractMessage message = buildMessage(cursor, friend, self);
                                if (message == null)
                                {
                                    continue;
                                }
                                if (!message.isDeleted())
                                {
                                    notDeletedItems++;
                                }
                                // The same backward read as in queryNewestMessages builds the list
                                // oldest first, and unmapped rows are skipped while the cursor
                                // still moves on.
                                moreMessage.add(message);
                            }
                            while (cursor.moveToPrevious());
                        }
                    }
                    finally
                    {
                        if (!cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }

                    // Same top-up loop as in queryNewestMessages: each pass asks for twice the
                    // shortfall of rows below the oldest collected ID. The time and type filters
                    // do not apply to these rows.
                    boolean findContinue = true;
                    while (notDeletedItems < minCount && findContinue)
                    {
                        List<PrivateAbstractMessage> overwriteMessages = new ArrayList<>();

                        // 这里有下面循环，如果几乎所有消息都被删了
                        if (moreMessage.size() > 0)
                        {
                            StringBuilder overwriteSqlBuilder = new StringBuilder(selectSqlStr);
                            String findSql = overwriteSqlBuilder.append(String.format(Locale.ENGLISH, " where [%1$s] < %2$d", "ID", moreMessage.get(0).getId())).append(String.format(Locale.ENGLISH, " order by [%1$s] desc", "ID")).append(String.format(Locale.ENGLISH, " limit %1$d ", (minCount - notDeletedItems) << 1)).toString();
                            Cursor c = db.rawQuery(findSql, null);
                            if (c != null)
                            {
                                try
                                {
                                    if (c.getCount() > 0 && c.moveToFirst())
                                    {
                                        do
                                        {
                                            PrivateAbstractMessage message = buildMessage(c, friend, self);
                                            if (message == null)
                                            {
                                                continue;
                                            }
                                            if (!message.isDeleted())
                                            {
                                                notDeletedItems++;
                                            }
                                            overwriteMessages.add(message);
                                        }
                                        while (c.moveToNext() && notDeletedItems < minCount);
                                    }
                                    else
                                    {
                                        findContinue = false;
                                    }
                                }
                                finally
                                {
                                    if (!c.isClosed())
                                    {
                                        c.close();
                                    }
                                }
                            }
                            if (overwriteMessages.size() > 0)
                            {
                                // moreMessage is final, so the merged list is copied back into it
                                // with clear and addAll rather than by reassigning the variable.
                                List<PrivateAbstractMessage> allMessages = new ArrayList<>(moreMessage.size() + overwriteMessages.size());
                                // 这里得反过来，overwriteMessage push old to new.
                                for (int index = overwriteMessages.size() - 1; index >= 0; index -= 1)
                                {
                                    allMessages.add(overwriteMessages.get(index));
                                }
                                allMessages.addAll(moreMessage);
                                moreMessage.clear();
                                moreMessage.addAll(allMessages);
                            }
                            else
                            {
                                // Stopping on a pass that produced no messages keeps the loop from
                                // repeating the same ID bound forever.
                                findContinue = false;
                            }
                        }
                        else
                        {
                            findContinue = false;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Logged only; what was collected so far is returned.
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                closeDatabase(db);
            }
            if (readLock != null)
            {
                readLock.unlock();
            }
        }
        return moreMessage;
    }

    @Override
    public List<PrivateAbstractMessage> queryMessagesBetween(BaseUserEntity friend, BaseUserEntity self, long beginTime, long endTime)
    {
        // Returns every message whose CreateTime lies in the inclusive range, oldest first by ID,
        // with no limit and with soft-deleted rows included. A bound of 0 or less is left open, so
        // both at 0 returns the whole table.
        final List<PrivateAbstractMessage> betweenMessage = new ArrayList<>();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return betweenMessage;
        }
        int friendId = friend.getUid();
        if (!hasConversationMessageDataTable(friendId))
        {
            return betweenMessage;
        }
        SQLiteDatabaseDelegate db = null;
        Lock readLock = null;
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                readLock = lockRead();
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append(String.format(
                        Locale.ENGLISH,
                        "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s],[%10$s],[%11$s],[%12$s],[%13$s],[%14$s],[%15$s] from [%1$s]",
                        ChatTables.getTableNameOfChat(friendId),
                        "ID",
                        "MsgID",
                        "CreateTime",
                        "SysTag",
                        "Type",
                        "IconType",
                        "Status",
                        "ReadStatus",
                        "MsgFrom",
                        "Msg",
                        "Ext",
                        "isDeleted",
                        "translateLanguage",
                        "translateContent"
                ));
                // Example: beginTime 100 with endTime 0 gives where CreateTime>=100; beginTime 0
                // with endTime 500 gives where CreateTime<=500; both set gives both conditions
                // joined by and.
                if (beginTime > 0)
                {
                    sqlBuilder.append(String.format(Locale.ENGLISH, " where [%1$s]>=%2$d", "CreateTime", beginTime));
                    if (endTime > 0)
                    {
                        sqlBuilder.append(String.format(Locale.ENGLISH, " and [%1$s]<=%2$d", "CreateTime", endTime));
                    }
                }
                else if (endTime > 0)
                {
                    sqlBuilder.append(String.format(Locale.ENGLISH, " where [%1$s]<=%2$d", "CreateTime", endTime));
                }
                // Sorted descending, then read from the last row back, which gives ascending ID
                // order as in the other list queries.
                sqlBuilder.append(String.format(Locale.ENGLISH, " order by [%1$s] desc", "ID"));
                Cursor cursor = db.rawQuery(sqlBuilder.toString(), null);
                if (cursor != null)
                {
                    try
                    {
                        if (cursor.getCount() > 0 && cursor.moveToLast())
                        {
                            do
                            {
                                PrivateAbstractMessage message = buildMessage(cursor, friend, self);
                                // buildMessage may return null for unknown types, and such rows
                                // are skipped.
                                if (message != null)
                                {
                                    betweenMessage.add(message);
                                }
                            }
                            while (cursor.moveToPrevious());
                        }
                    }
                    finally
                    {
                        if (!cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                closeDatabase(db);
            }
            if (readLock != null)
            {
                readLock.unlock();
            }
        }
        return betweenMessage;
    }

    @Override
    public boolean insertConversationMessage(int friendUid, PrivateAbstractMessage message, PrivateAbstractMessage messageNeedDelete)
    {
        // Rejects a null message and an invalid friend id. A messageNeedDelete without a positive
        // send time is also rejected, since that time is what selects the row to mark as deleted.
        if (message == null || !IMConstant.hasValidUserId(friendUid) || (messageNeedDelete != null && messageNeedDelete.getSendTime() <= 0))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                // The write lock is held from table creation through the optional soft delete, the
                // reordering and the insert; every step after table creation runs in the
                // transaction begun below.
                writeLock = lockWrite();
                // Creates the friend's table and indexes on first use. If this fails, no
                // transaction is begun and success stays false.
                if (createConversationMessageDataTableIfNotExists(friendUid))
                {
                    final String tableName = ChatTables.getTableNameOfChat(friendUid);
                    db.beginTransaction();
                    // mark starts at 1 so the insert goes ahead when there is nothing to replace.
                    // With messageNeedDelete it becomes the number of rows soft-deleted, and the
                    // insert proceeds only if exactly one row matched that CreateTime and
                    // IconType; otherwise success stays false and the transaction is rolled back.
                    long mark = 1;
                    if (messageNeedDelete != null)
                    {
                        ContentValues values = new ContentValues();
                        values.put("isDeleted", "1");
                        mark = db.update(
                                tableName,
                                values,
                                String.format(Locale.ENGLISH, "%1$s=? and %2$s=?", "CreateTime", "IconType"),
                                new String[]{String.valueOf(messageNeedDelete.getSendTime()), String.valueOf(messageNeedDelete.getIconType().Code)}
                        );
                    }
                    if (mark == 1)
                    {
                        // 已存在相同创建时间和图标类型的消息时，不插入.
                        boolean donotInsert = false;
                        // Looks for an existing row with the new message's CreateTime and
                        // IconType, the same pair the update and delete methods use to identify
                        // one message.
                        Cursor c = db.rawQuery(
                                String.format(Locale.ENGLISH, "SELECT %2$s from %1$s WHERE %2$s = ? and %3$s = ? ORDER BY %2$s DESC LIMIT 1;",
                                              tableName,
                                              "CreateTime",
                                              "IconType"
                                ),
                                new String[]{Long.toString(message.getCreateTime()), Integer.toString(message.getIconType().Code)}
                        );
                        if (c != null)
                        {
                            try
                            {
                                if (c.getCount() > 0 && c.moveToFirst())
                                {
                                    donotInsert = true;
                                }
                            }
                            finally
                            {
                                if (!c.isClosed())
                                {
                                    c.close();
                                }
                            }
                        }

                        if (donotInsert)
                        {
                            // Returning here leaves the transaction unmarked, so endTransaction in
                            // finally also rolls back the soft delete made above.
                            return false;
                        }

                        int rawUnReadItems = 0;// 比当前消息新的消息数.
                        ContentValues[] senderValues = null;
                        {
                            // Copies every row newer than the new message, in ascending CreateTime
                            // order, into ContentValues. ID is not among the copied values, so the
                            // database assigns IDs when these rows are inserted again.
                            Cursor readCursor = db.rawQuery(
                                    String.format(Locale.ENGLISH, "SELECT %2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,%16$s from %1$s WHERE %4$s > ? ORDER BY %4$s ASC;",
                                                  tableName,
                                                  "ID",
                                                  "MsgID",
                                                  "CreateTime",
                                                  "SysTag",
                                                  "Type",
                                                  "IconType",
                                                  "Status",
                                                  "ReadStatus",
                                                  "MsgFrom",
                                                  "Msg",
                                                  "Ext",
                                                  "RawData",
                                                  "isDeleted",
                                                  "translateLanguage",
                                                  "translateContent"
                                    ),
                                    new String[]{Long.toString(message.getCreateTime())}// 找到时间比这个时间戳新的消息.
                            );
                            if (readCursor != null)
                            {
                                try
                                {
                                    if (readCursor.getCount() > 0 && readCursor.moveToFirst())
                                    {
                                        // The array is sized from the cursor count, and the loop
                                        // fills one slot per row, breaking when moveToNext reports
                                        // no further row.
                                        senderValues = new ContentValues[readCursor.getCount()];
                                        rawUnReadItems = senderValues.length;
                                        for (int i = 0; i < rawUnReadItems; i += 1)
                                        {
                                            senderValues[i] = new ContentValues();
                                            senderValues[i].put("MsgID", readCursor.getString(1));// msg id
                                            senderValues[i].put("CreateTime", readCursor.getLong(2));// cteate time
                                            senderValues[i].put("SysTag", readCursor.getInt(3));// sys tag.
                                            senderValues[i].put("Type", readCursor.getString(4));// type
                                            senderValues[i].put("IconType", readCursor.getInt(5));// icon
                                            senderValues[i].put("Status", readCursor.getInt(6));// status
                                            senderValues[i].put("ReadStatus", readCursor.getInt(7));// read
                                            senderValues[i].put("MsgFrom", readCursor.getString(8));// message from.
                                            senderValues[i].put("Msg", readCursor.getString(9));// msg.
                                            senderValues[i].put("Ext", readCursor.getString(10));// Ext.
                                            senderValues[i].put("RawData", readCursor.getString(11));// RawData.
                                            senderValues[i].put("isDeleted", readCursor.getInt(12));// is removed
                                            senderValues[i].put("translateLanguage", readCursor.getString(13));
                                            senderValues[i].put("translateContent", readCursor.getString(14));
                                            if (!readCursor.moveToNext())
                                            {
                                                break;
                                            }
                                        }
                                    }
                                }
                                finally
                                {
                                    if (!readCursor.isClosed())
                                    {
                                        readCursor.close();
                                    }
                                }
                            }
                        }

                        // 先删掉较新的消息，插入当前消息后再按原顺序插回去.
                        if (rawUnReadItems > 0)
                        {
                            // Removes rows whose CreateTime is after the message's send time, so
                            // the new message can be written before them and they follow it.
                            db.delete(
                                    tableName,
                                    String.format(Locale.ENGLISH, "%1$s>?", "CreateTime"),
                                    new String[]{String.valueOf(message.getSendTime())}
                            );
                        }

                        // Builds the row for the new message; see
                        // buildConversationMessageContentValues for how each column is filled.
                        ContentValues values = buildConversationMessageContentValues(friendUid, message);
                        // A failure thrown here reaches the catch below, which returns false; the
                        // transaction is then ended without being marked, so the delete and any
                        // soft delete are discarded.
                        long messageId = db.insertOrThrow(tableName, null, values);
                        if (messageId > 0)
                        {
                            success = true;
                            // The row ID returned by the insert is stored on the message as an
                            // int.
                            message.setId((int) messageId);// 设置ID.
                        }

                        if (success)
                        {
                            // Re-inserts the copied rows in their original ascending CreateTime
                            // order. Example: with rows at times 100, 300 and 400 and a new
                            // message at 200, rows 300 and 400 are copied and deleted, 200 is
                            // inserted, then 300 and 400 are inserted again.
                            for (int i = 0; i < rawUnReadItems; i += 1)
                            {
                                if (senderValues[i] != null)
                                {
                                    db.insertOrThrow(tableName, null, senderValues[i]);
                                }
                            }
                            // Marked successful only when the insert returned a positive ID;
                            // otherwise endTransaction in finally rolls back the soft delete and
                            // the removal of the newer rows.
                            db.setTransactionSuccessful();
                            // Raw data is dropped from the message object only after its row was
                            // written with it.
                            if (message.getRawData() != null)
                            {
                                message.setRawData(null);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any error is logged and false is returned; the unmarked transaction is rolled back
            // in finally.
            LogUtil.d(TAG, ex);
            return false;
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    @Override
    public boolean updateConversationMessageStatus(int fromId, long msgCreateTime, int iconType, PrivateAbstractMessage.Status status)
    {
        // A single message is identified by its IconType and CreateTime pair; iconType must be
        // positive and status non-null.
        if (!IMConstant.hasValidUserId(fromId) || iconType <= 0 || status == null)
        {
            return false;
        }
        if (!hasConversationMessageDataTable(fromId))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                writeLock = lockWrite();
                ContentValues contentValues = new ContentValues();
                contentValues.put("Status", status.Code);
                String[] whereArgs = new String[]{String.valueOf(iconType), String.valueOf(msgCreateTime)};
                String whereSql = String.format(Locale.ENGLISH, "%1$s=? and %2$s=?", "IconType", "CreateTime");
                db.beginTransaction();
                int mark = db.update(ChatTables.getTableNameOfChat(fromId), contentValues, whereSql, whereArgs);
                // Only exactly one matched row counts as success. Zero matches, or several, for
                // example two messages sharing a time and icon type, leave the transaction
                // unmarked, so the change is rolled back and false is returned.
                success = mark == 1;
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
            success = false;
        }
        finally
        {
            if (db != null)
            {
                // setTransactionSuccessful is called in finally so the commit decision uses the
                // final value of success, including false set by the catch.
                if (success)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    @Override
    public boolean updateConversationMessagesReadStatus(int fromId, PrivateAbstractMessage.ReadStatus prev, PrivateAbstractMessage.ReadStatus now)
    {
        if (!IMConstant.hasValidUserId(fromId) || prev == null || now == null)
        {
            return false;
        }
        // As in the other updates: without the friend's table no transaction is begun, so none may be ended.
        if (!hasConversationMessageDataTable(fromId))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                writeLock = lockWrite();
                // Checked again after taking the lock; with the cache set by the check above, this
                // normally answers without a query.
                if (hasConversationMessageDataTable(fromId))
                {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ReadStatus", now.Code);
                    // Every row whose ReadStatus equals prev is switched to now, for example all
                    // unread rows to read. At least one row must change, so a conversation with no
                    // row in the prev state returns false.
                    String[] whereArgs = new String[]{String.valueOf(prev.Code)};
                    String whereSql = String.format(Locale.ENGLISH, "%1$s=?", "ReadStatus");
                    db.beginTransaction();
                    int mark = db.update(ChatTables.getTableNameOfChat(fromId), contentValues, whereSql, whereArgs);
                    success = mark > 0;
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
            success = false;
        }
        finally
        {
            if (db != null)
            {
                if (success)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    @Override
    public boolean updateConversationTranslateMessage(int fromId, long msgCreateTime, int iconType, String translateLanguage, String translateTextContent)
    {
        // Sets both translation columns of the message identified by IconType and CreateTime; null
        // values are stored as given.
        if (!IMConstant.hasValidUserId(fromId) || iconType <= 0)
        {
            return false;
        }
        if (!hasConversationMessageDataTable(fromId))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                writeLock = lockWrite();
                ContentValues contentValues = new ContentValues();
                contentValues.put("translateLanguage", translateLanguage);
                contentValues.put("translateContent", translateTextContent);
                String[] whereArgs = new String[]{String.valueOf(iconType), String.valueOf(msgCreateTime)};
                String whereSql = String.format(Locale.ENGLISH, "%1$s=? and %2$s=?", "IconType", "CreateTime");
                db.beginTransaction();
                int mark = db.update(ChatTables.getTableNameOfChat(fromId), contentValues, whereSql, whereArgs);
                // As with the status update, anything other than exactly one matched row is rolled
                // back.
                success = mark == 1;
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
            success = false;
        }
        finally
        {
            if (db != null)
            {
                if (success)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    @Override
    public boolean updateConversationMessageExt(int fromId, long msgCreateTime, int iconType, String ext)
    {
        // Replaces the Ext column of one message, identified the same way as in the other
        // single-message updates.
        if (!IMConstant.hasValidUserId(fromId) || iconType <= 0)
        {
            return false;
        }
        if (!hasConversationMessageDataTable(fromId))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                writeLock = lockWrite();
                ContentValues contentValues = new ContentValues();
                contentValues.put("Ext", ext);
                String[] whereArgs = new String[]{String.valueOf(iconType), String.valueOf(msgCreateTime)};
                String whereSql = String.format(Locale.ENGLISH, "%1$s=? and %2$s=?", "IconType", "CreateTime");
                db.beginTransaction();
                int mark = db.update(ChatTables.getTableNameOfChat(fromId), contentValues, whereSql, whereArgs);
                success = mark == 1;
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
            success = false;
        }
        finally
        {
            if (db != null)
            {
                if (success)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    @Override
    public boolean deleteConversationMessage(int fromId, int iconType, long sendTime)
    {
        // Only sets isDeleted to 1 and keeps the row. The list queries still return it, flagged as
        // deleted, while queryLastSpecifiedTypeConversationMessage skips it.
        if (!IMConstant.hasValidUserId(fromId) || sendTime <= 0)
        {
            return false;
        }
        if (!hasConversationMessageDataTable(fromId))
        {
            return false;
        }
        boolean success = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                writeLock = lockWrite();
                ContentValues contentValues = new ContentValues();
                contentValues.put("isDeleted", "1");
                String[] whereArgs = new String[]{String.valueOf(iconType), String.valueOf(sendTime)};
                String whereSql = String.format(Locale.ENGLISH, "%1$s=? AND %2$s=?", "IconType", "CreateTime");
                db.beginTransaction();
                int mark = db.update(ChatTables.getTableNameOfChat(fromId), contentValues, whereSql, whereArgs);
                // Any positive count commits, so every row sharing this IconType and CreateTime
                // pair is marked.
                success = mark > 0;
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
            success = false;
        }
        finally
        {
            if (db != null)
            {
                if (success)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return success;
    }

    // 检查聊天表是否存在，存在时补齐缺少的字段，结果记入缓存.
    private boolean hasConversationMessageDataTable(int friendUid)
    {
        if (!IMConstant.hasValidUserId(friendUid))
        {
            return false;
        }
        boolean exists = false;
        // Only an UNKNOWN cache entry reaches the database; EXISTS and NONE answer at once, so a
        // table created or dropped elsewhere is not noticed until this entry changes.
        int record = getConversationMessageDataTableExistsRecord(friendUid);
        if (record == UNKNOWN)
        {
            SQLiteDatabaseDelegate writable = null;
            Lock writeLock = null;
            try
            {
                String tableName = ChatTables.getTableNameOfChat(friendUid);
                // A writable handle and the write lock are taken even for this lookup, because
                // missing columns are added with ALTER TABLE in the same pass.
                writable = openWritableDatabase();
                if (writable != null)
                {
                    writeLock = lockWrite();
                    // The table name is formatted into the query as a string literal.
                    // sqlite_master entries of type table with that exact name are counted, and a
                    // single row whose count is 1 means the table exists.
                    Cursor c = writable.rawQuery(String.format(
                            Locale.ENGLISH,
                            "select count(*) as c from sqlite_master where type ='table' and name ='%1$s';",
                            tableName
                    ), null);
                    if (c != null)
                    {
                        try
                        {
                            try
                            {
                                if (c.getCount() == 1 && c.moveToFirst() && c.getInt(0) == 1)
                                {
                                    // 表存在，检测表的字段是否需要更新.
                                    exists = checkColumnExists(writable, tableName, "translateLanguage");
                                    // Each of the three columns is checked and added in turn.
                                    // Every branch sets exists to true, so it ends true once all
                                    // checks and additions have run without an exception.
                                    if (!exists)
                                    {
                                        // 增加 Translate Language 字段.
                                        writable.execSQL("ALTER TABLE " + tableName + " ADD COLUMN translateLanguage TEXT");
                                        exists = true;
                                    }
                                    exists = checkColumnExists(writable, tableName, "translateContent");
                                    if (!exists)
                                    {
                                        // 增加 Translate TextContent 字段.
                                        writable.execSQL("ALTER TABLE " + tableName + " ADD COLUMN translateContent TEXT");
                                        exists = true;
                                    }
                                    exists = checkColumnExists(writable, tableName, "isDeleted");
                                    if (!exists)
                                    {
                                        // 增加 IsDeleted 字段，缺省值是0 false.
                                        writable.execSQL("ALTER TABLE " + tableName + " ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0;");
                                        // Adding isDeleted with NOT NULL DEFAULT 0 makes every
                                        // existing row read as not deleted.
                                        exists = true;

                                        // 重写索引.
                                        {
                                            // After isDeleted is added, the six indexes are
                                            // dropped and created again, with the same names and
                                            // columns that createConversationMessagesDataTable
                                            // uses.
                                            final String indexMsgId = tableName + "_Index_MsgID";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexMsgId));
                                            writable.execSQL(SQLSentenceHelper.createIndexSqlStr(indexMsgId, tableName, new String[]{"MsgID"}, new String[]{"DESC"}));
                                        }
                                        {
                                            final String indexCreateTime = tableName + "_Index_CreateTime";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexCreateTime));
                                            writable.execSQL(
                                                    SQLSentenceHelper.createIndexSqlStr(
                                                            indexCreateTime,
                                                            tableName,
                                                            new String[]{"CreateTime"},
                                                            new String[]{"DESC"}
                                                    )
                                            );
                                        }
                                        {
                                            final String indexSysTag = tableName + "_Index_SysTag";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexSysTag));
                                            writable.execSQL(
                                                    SQLSentenceHelper.createIndexSqlStr(
                                                            indexSysTag,
                                                            tableName,
                                                            new String[]{"SysTag"},
                                                            null
                                                    )
                                            );
                                        }
                                        {
                                            final String indexType = tableName + "_Index_Type";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexType));
                                            writable.execSQL(
                                                    SQLSentenceHelper.createIndexSqlStr(
                                                            indexType,
                                                            tableName,
                                                            new String[]{"Type"},
                                                            null
                                                    )
                                            );
                                        }
                                        {
                                            final String indexMsgFrom = tableName + "_Index_MsgFrom";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexMsgFrom));
                                            writable.execSQL(
                                                    SQLSentenceHelper.createIndexSqlStr(
                                                            indexMsgFrom,
                                                            tableName,
                                                            new String[]{"MsgFrom"},
                                                            null
                                                    )
                                            );
                                        }
                                        {
                                            final String indexMsg = tableName + "_Index_Msg";
                                            writable.execSQL(SQLSentenceHelper.createDropIndexSqlStr(indexMsg));
                                            writable.execSQL(
                                                    SQLSentenceHelper.createIndexSqlStr(
                                                            indexMsg,
                                                            tableName,
                                                            new String[]{"Msg"},
                                                            null
                                                    )
                                            );
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // An upgrade failure is only logged, and exists keeps the value it
                                // had when the exception was thrown; a failure in the first column
                                // check, for example, leaves it false, so NONE is cached.
                                LogUtil.e("ChatDao", "upgrade chat table failed .");
                            }
                        }
                        finally
                        {
                            if (c != null
                                && !c.isClosed())
                            {
                                c.close();
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // 查询失败时按表不存在处理.
            }
            finally
            {
                if (writable != null)
                {
                    closeDatabase(writable);
                }
                if (writeLock != null)
                {
                    writeLock.unlock();
                }
            }

            // 记录一下.
            if (exists)
            {
                // The outcome is cached either way, so later calls for this friend skip the
                // database.
                recordConversationMessageDataTableExists(friendUid);
            }
            else
            {
                recordConversationMessageDataTableNotExists(friendUid);
            }
        }
        else
        {
            exists = (record != NONE);
        }
        return exists;
    }

    private boolean createConversationMessageDataTableIfNotExists(int friendUid)
    {
        if (!IMConstant.hasValidUserId(friendUid))
        {
            return false;
        }
        boolean success = hasConversationMessageDataTable(friendUid);
        if (!success)
        {
            // 表不存在，需要创建.
            String tableName = ChatTables.getTableNameOfChat(friendUid);
            SQLiteDatabaseDelegate writable = null;
            Lock writeLock = null;
            try
            {
                writable = openWritableDatabase();
                if (writable != null)
                {
                    writeLock = lockWrite();
                    createConversationMessagesDataTable(writable, tableName);
                    // The cache is set to EXISTS right after creation, replacing any NONE recorded
                    // earlier.
                    recordConversationMessageDataTableExists(friendUid);
                    success = true;
                }
            }
            catch (Exception ex)
            {
                // 创建失败时返回 false.
            }
            finally
            {
                if (writable != null)
                {
                    closeDatabase(writable);
                }
                if (writeLock != null)
                {
                    writeLock.unlock();
                }
            }
        }
        return success;
    }

    private void createConversationMessagesDataTable(SQLiteDatabaseDelegate writable, String tableName)
    {
        // Creates the table from ChatTables.FIELDS_CHAT and six indexes, each named as the table
        // name plus a suffix. MsgID and CreateTime are indexed descending and the other four
        // columns in the default order.
        writable.execSQL(SQLSentenceHelper.createTableSqlStr(tableName, ChatTables.FIELDS_CHAT));
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_MsgID",
                        tableName,
                        new String[]{"MsgID"},
                        new String[]{"DESC"}
                )
        );
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_CreateTime",
                        tableName,
                        new String[]{"CreateTime"},
                        new String[]{"DESC"}
                )
        );
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_SysTag",
                        tableName,
                        new String[]{"SysTag"},
                        null
                )
        );
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_Type",
                        tableName,
                        new String[]{"Type"},
                        null
                )
        );
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_MsgFrom",
                        tableName,
                        new String[]{"MsgFrom"},
                        null
                )
        );
        writable.execSQL(
                SQLSentenceHelper.createIndexSqlStr(
                        tableName + "_Index_Msg",
                        tableName,
                        new String[]{"Msg"},
                        null
                )
        );
    }

    private int getConversationMessageDataTableExistsRecord(int chatFriendUserId)
    {
        // Absent keys read as 0, which is UNKNOWN.
        int mark = mChatTableCache.get(chatFriendUserId, 0);

        return mark;
    }

    private void recordConversationMessageDataTableExists(int userId)
    {
        // SparseIntArray.append replaces the value when the key is already present, so a friend
        // can switch between EXISTS and NONE without a removal first.
        mChatTableCache.append(userId, EXISTS);
    }

    private void recordConversationMessageDataTableNotExists(int userId)
    {
        mChatTableCache.append(userId, NONE);
    }

    private PrivateAbstractMessage buildMessage(Cursor cursor, BaseUserEntity friend, BaseUserEntity self)
    {
        // Expects a cursor on a row of the 14-column list used by the list queries, with Type at
        // 4, CreateTime at 2, MsgFrom at 8 and isDeleted at 11.
        PrivateAbstractMessage.ContentType type = PrivateAbstractMessage.ContentType.valueOf(cursor.getInt(4));// type
        // message from. 0 means self.
        int from = cursor.getInt(8);
        // message send time.
        long time = cursor.getLong(2);// cteate time
        PrivateAbstractMessage message = null;
        // Types other than these five leave message null, which the callers skip.
        switch (type)
        {
            case TEXT:
            {
                // msg.
                String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                // Text goes through CharactersFilter before reaching the builder, so the message
                // holds the filtered text rather than the stored one. MsgFrom 0 selects self as
                // sender.
                message = new PrivateTextMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setSendTime(time).build();
            }
            break;
            case VIDEO_CALL_START:
            {
                // msg.
                String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                // Ext.
                String data = cursor.getString(10);

                message = new PrivateVideoCallStartMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setData(data).setSendTime(time).build();
            }

            break;
            case VIDEO_CALL_END:
            {
                // msg.
                String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                // Ext.
                String data = cursor.getString(10);
                message = new PrivateVideoCallEndMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setData(data).setSendTime(time).build();
            }
            break;
            case TIP_TEXT:
            {
                // msg.
                String text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(cursor.getString(9));
                message = new PrivateTipTextMessage.Builder().setSender(from == 0 ? self : friend).setText(text).setSendTime(time).build();
            }
            break;
            case BURN_READ_IMAGE:
            {
                // Ext.
                String data = cursor.getString(10);
                message = new PrivateBurnReadMessage.Builder().setSender(from == 0 ? self : friend).setData(data).setSendTime(time).build();
            }
            break;
        }
        if (message == null)
        {
            return null;
        }
        // The stored CreateTime serves both as send time in the builder and as create time here.
        message.setId(cursor.getInt(0));// id.
        message.setMsgId(cursor.getString(1));// msg id.
        message.setCreateTime(time);// cteate time
        message.setSysTag(PrivateAbstractMessage.SysTag.valueOf(cursor.getInt(3)));// sys tag.
        message.setIconType(PrivateAbstractMessage.IconType.valueOf(cursor.getInt(5)));// iconType.
        message.setStatus(PrivateAbstractMessage.Status.valueOf(cursor.getInt(6)));// status.
        // Messages built here are always marked UNREAD, whatever ReadStatus value is stored at
        // index 7.
        message.setReadStatus(PrivateAbstractMessage.ReadStatus.UNREAD);// read
        // Only a stored value of exactly 1 counts as deleted.
        message.setDeleted(cursor.getInt(11) == 1); // deleted
        message.setTranslateLanguage(cursor.getString(12));
        message.setTranslateTextContent(cursor.getString(13));
        return message;
    }

    private ContentValues buildConversationMessageContentValues(int friendUid, PrivateAbstractMessage message)
    {
        // Maps a message to a row of the friend's table. Any exception, such as a null SysTag,
        // Status, ContentType or IconType failing on .Code, makes it return null.
        ContentValues values = null;
        try
        {
            BaseUserEntity sender = message.getSender();
            values = new ContentValues();
            // MsgID is written as the create time in text form, not taken from the message's own
            // MsgID.
            values.put("MsgID", String.valueOf(message.getCreateTime()));// MsgID
            values.put("CreateTime", message.getCreateTime());// CreateTime
            values.put("SysTag", message.getSysTag().Code);// 通知.
            values.put("Type", message.getContentType().Code);// Type
            values.put("IconType", message.getIconType().Code);// IconType
            values.put("Status", message.getStatus().Code);// Status
            values.put("ReadStatus", message.getReadStatus().Code);// 已读未读.
            // Any sender other than the friend, including a null sender, is stored as "0", which
            // the read side maps back to self.
            values.put("MsgFrom", sender != null && sender.getUid() == friendUid ? Integer.toString(friendUid) : "0");// 来自. 0 是自己发的，否则为对方的uid.
            values.put("isDeleted", message.isDeleted() ? 1 : 0);

            // Text goes to Msg and structured content to Ext as JSON text. Burn-read messages use
            // getSubContentJsonDb, and a message of any other class falls back to
            // getSubContentJson; Msg stays unset for both.
            if (message instanceof PrivateTextMessage)
            {
                PrivateTextMessage textMessage = (PrivateTextMessage) message;
                values.put("Msg", textMessage.getText());// 内容.
            }
            else if (message instanceof PrivateVideoCallStartMessage)
            {
                PrivateVideoCallStartMessage videoCallMessage = ((PrivateVideoCallStartMessage) message);
                values.put("Msg", videoCallMessage.getText());// 内容.

                JSONObject jsonData = videoCallMessage.getSubContentJson();
                if (jsonData != null)
                {
                    values.put("Ext", jsonData.toString());
                }
            }
            else if (message instanceof PrivateVideoCallEndMessage)
            {
                PrivateVideoCallEndMessage videoCallMessage = (PrivateVideoCallEndMessage) message;
                values.put("Msg", videoCallMessage.getText());// 内容.

                JSONObject jsonData = videoCallMessage.getSubContentJson();
                if (jsonData != null)
                {
                    values.put("Ext", jsonData.toString());
                }
            }
            else if (message instanceof PrivateTipTextMessage)
            {
                PrivateTipTextMessage tipTextMessage = (PrivateTipTextMessage) message;
                values.put("Msg", tipTextMessage.getText());// 内容.
            }
            else if (message instanceof PrivateBurnReadMessage)
            {
                PrivateBurnReadMessage burnReadMessage = (PrivateBurnReadMessage) message;
                JSONObject jsonData = burnReadMessage.getSubContentJsonDb();
                if (jsonData != null)
                {
                    values.put("Ext", jsonData.toString());
                }
            }
            else
            {
                JSONObject subContentJson = message.getSubContentJson();
                if (subContentJson != null)
                {
                    values.put("Ext", subContentJson.toString());// ext
                }
            }

            // RawData is written only when present; insertConversationMessage clears it on the
            // message after a successful write.
            if (message.getRawData() != null)
            {
                values.put("RawData", message.getRawData());
            }
        }
        catch (Exception ex)
        {
            values = null;
        }
        return values;
    }

    @Override
    public List<ChatRecentInfo> queryRecentConversations()
    {
        // Returns null when the database cannot be opened or the cursor is null, and an empty list
        // when the table has no rows. There is no catch, so SQL errors reach the caller.
        List<ChatRecentInfo> sessions = null;
        Cursor cursor = null;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openReadableDatabase();
            if (db != null)
            {
                String sql = String.format(
                        Locale.ENGLISH,
                        "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s],[%10$s],[%11$s] from [%1$s];",
                        ChatTables.getTableNameOfConversation(),
                        "UserId",
                        "Nickname",
                        "Avatar",
                        "LastMsgId",
                        "LastMsgTime",
                        "LastMsg",
                        "LastMsgState",
                        "LastMsgSysTag",
                        "Ext",
                        "UnreadCount"
                );
                // This read takes lockWrite, not the lockRead used by the message queries.
                writeLock = lockWrite();
                cursor = db.rawQuery(sql, null);
                if (cursor != null)
                {
                    sessions = new ArrayList<>();
                    if (cursor.getCount() > 0 && cursor.moveToFirst())
                    {
                        do
                        {
                            // Only uid, nickname and avatar come from the table; the remaining
                            // constructor arguments are filled with zeros and empty strings.
                            BaseUserEntity friend = new BaseUserEntity(cursor.getInt(0), cursor.getString(1), cursor.getString(2), 0, 0, "", "", "");// userId,nickname,avatar.

                            ChatRecentInfo session = new ChatRecentInfo();
                            session.setLastMsgId(cursor.getInt(3));// id
                            session.setLastMsgTime(cursor.getLong(4));// date
                            session.setLastMsg(cursor.getString(5));// .
                            session.setLastMsgStatus(PrivateAbstractMessage.Status.valueOf(cursor.getInt(6)));
                            if (session.getLastMsgStatus() == PrivateAbstractMessage.Status.SEND_ING)
                            {
                                // 正在发送的状态按发送失败处理.
                                session.setLastMsgStatus(PrivateAbstractMessage.Status.SEND_FAIL);
                            }
                            session.setLastMsgSysTag(PrivateAbstractMessage.SysTag.valueOf(cursor.getInt(7)));// 系统相关.
                            // String.valueOf turns a null Ext into the text "null".
                            session.setExtra(String.valueOf(cursor.getString(8)));// extra
                            session.setUser(friend);// user
                            session.setUnreadCount(cursor.getInt(9));// unread count

                            // 只保留有效的用户id.
                            if (IMConstant.hasValidUserId(friend.getUid()))
                            {
                                sessions.add(session);
                            }
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }
        finally
        {
            if (cursor != null
                && !cursor.isClosed())
            {
                cursor.close();
            }
            if (db != null)
            {
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return sessions;
    }

    @Override
    public void updateOrInsertRecentConversation(ChatRecentInfo chatRecentInfo)
    {
        if (chatRecentInfo == null)
        {
            return;
        }
        BaseUserEntity friend = chatRecentInfo.getUser();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return;
        }
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                String tableName = ChatTables.getTableNameOfConversation();
                writeLock = lockWrite();
                db.beginTransaction();

                // The count runs inside the transaction and under the write lock, so choosing
                // between insert and update and the write itself happen as one unit.
                Cursor cursor = db.rawQuery(
                        String.format(
                                Locale.ENGLISH,
                                "SELECT COUNT(*) FROM %1$s WHERE %2$s = ?;",
                                tableName,
                                "UserId"
                        ),
                        new String[]{friend.getUidString()}
                );
                boolean insert = false;
                if (cursor != null)
                {
                    try
                    {
                        // A count of 0, or a cursor without a row, leads to an insert; a null
                        // cursor leaves insert false, so an update is attempted instead.
                        if (!(cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0))
                        {
                            insert = true;
                        }
                    }
                    finally
                    {
                        if (!cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                }

                ContentValues values = new ContentValues();
                if (insert)
                {
                    // UserId is set only for an insert; for an update it serves as the key in the
                    // where clause.
                    values.put("UserId", friend.getUid());
                }
                // CreateTime is overwritten with the current time on every call, updates included.
                values.put("CreateTime", System.currentTimeMillis());// CreateTime
                values.put("Nickname", friend.getNickname());
                values.put("Avatar", friend.getAvatar());
                values.put("LastMsgId", chatRecentInfo.getLastMsgId());
                values.put("LastMsgTime", chatRecentInfo.getLastMsgTime());
                // getLastMsgSysTag and getLastMsgStatus must not be null; otherwise the exception
                // is logged below and the transaction is not committed.
                values.put("LastMsgSysTag", chatRecentInfo.getLastMsgSysTag().Code);
                values.put("LastMsgState", chatRecentInfo.getLastMsgStatus().Code);
                values.put("LastMsg", chatRecentInfo.getLastMsg());
                values.put("Ext", chatRecentInfo.getExtra());
                values.put("UnreadCount", chatRecentInfo.getUnreadCount());

                long success = 0;
                String[] whereArgs = new String[]{friend.getUidString()};
                boolean isSuccess = false;
                if (insert)
                {
                    success = db.insertOrThrow(tableName, null, values);
                    if (success > 0)
                    {
                        isSuccess = true;
                    }
                }
                else
                {
                    success = db.update(
                            tableName,
                            values,
                            String.format(Locale.ENGLISH, "%1$s=?", "UserId"),
                            whereArgs
                    );
                    if (success > 0)
                    {
                        isSuccess = true;
                    }
                }
                // Commits only when the insert returned a positive row ID or the update changed at
                // least one row.
                if (isSuccess)
                {
                    db.setTransactionSuccessful();
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
    }

    @Override
    public void updateRecentConversation(ChatRecentInfo chatRecentInfo)
    {
        // Update only: when no row exists for the friend nothing is written. Unlike
        // updateOrInsertRecentConversation, it leaves CreateTime unchanged.
        if (chatRecentInfo == null)
        {
            return;
        }
        BaseUserEntity friend = chatRecentInfo.getUser();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return;
        }
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put("Nickname", friend.getNickname());
                values.put("Avatar", friend.getAvatar());
                values.put("LastMsgId", chatRecentInfo.getLastMsgId());
                values.put("LastMsgTime", chatRecentInfo.getLastMsgTime());
                values.put("LastMsgSysTag", chatRecentInfo.getLastMsgSysTag().Code);
                values.put("LastMsgState", chatRecentInfo.getLastMsgStatus().Code);
                values.put("LastMsg", chatRecentInfo.getLastMsg());
                values.put("Ext", chatRecentInfo.getExtra());
                values.put("UnreadCount", chatRecentInfo.getUnreadCount());

                long success = 0;
                String whereSql = String.format(Locale.ENGLISH, "%1$s=?", "UserId");
                String[] whereArgs = new String[]{String.valueOf(friend.getUid())};
                boolean isSuccess = false;
                writeLock = lockWrite();
                db.beginTransaction();

                success = db.update(ChatTables.getTableNameOfConversation(), values, whereSql, whereArgs);
                // Exactly one changed row is required to commit.
                if (success == 1)
                {
                    isSuccess = true;
                }
                if (isSuccess)
                {
                    db.setTransactionSuccessful();
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
    }

    @Override
    public boolean updateRecentConversationUserInformation(ChatRecentInfo chatRecentInfo)
    {
        // Rewrites only nickname and avatar, storing null as an empty string. There is no catch,
        // so a SQL error reaches the caller after finally has ended the unmarked transaction.
        if (chatRecentInfo == null)
        {
            return false;
        }
        BaseUserEntity friend = chatRecentInfo.getUser();
        if (friend == null)
        {
            return false;
        }

        boolean isSuccess = false;
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                ContentValues values = new ContentValues();
                values.put("Nickname", friend.getNickname() == null ? "" : friend.getNickname());
                values.put("Avatar", friend.getAvatar() == null ? "" : friend.getAvatar());

                long success = 0;
                String whereSql = String.format(Locale.ENGLISH, "%1$s=?", "UserId");
                String[] whereArgs = new String[]{String.valueOf(friend.getUid())};
                writeLock = lockWrite();
                db.beginTransaction();

                success = db.update(ChatTables.getTableNameOfConversation(), values, whereSql, whereArgs);
                // True when any row with this uid was updated.
                if (success > 0)
                {
                    isSuccess = true;
                }
                if (isSuccess)
                {
                    db.setTransactionSuccessful();
                }
            }
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
        return isSuccess;
    }

    @Override
    public void deleteRecentConversation(ChatRecentInfo chatRecentInfo)
    {
        // Removes the friend's row from the recent-conversation table. When a row was removed, it
        // also drops the friend's message table while the same transaction is still open.
        if (chatRecentInfo == null)
        {
            return;
        }
        BaseUserEntity friend = chatRecentInfo.getUser();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return;
        }
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                long success = 0;
                String[] whereArgs = new String[]{String.valueOf(friend.getUid())};
                writeLock = lockWrite();
                db.beginTransaction();

                success = db.delete(
                        ChatTables.getTableNameOfConversation(),
                        String.format(Locale.ENGLISH, "%1$s=?", "UserId"),
                        whereArgs
                );
                if (success > 0)
                {
                    // The message table is dropped only when a conversation row was actually
                    // deleted; without such a row the table and its cache entry stay as they were.
                    db.setTransactionSuccessful();
                    // 同时删除本地缓存的消息记录.
                    if (hasConversationMessageDataTable(friend.getUid()))
                    {
                        db.execSQL("DROP TABLE " + ChatTables.getTableNameOfChat(friend.getUid()));
                    }
                    // The cache is set to NONE, so later message queries return empty without a
                    // lookup until an insert creates the table again.
                    recordConversationMessageDataTableNotExists(friend.getUid());
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
    }

    @Override
    public void deleteRecentConversationButKeepChatDetail(ChatRecentInfo chatRecentInfo)
    {
        // Same as deleteRecentConversation, except that the friend's message table and its cache
        // entry are kept, so the message queries still find the old rows.
        if (chatRecentInfo == null)
        {
            return;
        }
        BaseUserEntity friend = chatRecentInfo.getUser();
        if (friend == null || !IMConstant.hasValidUserId(friend.getUid()))
        {
            return;
        }
        SQLiteDatabaseDelegate db = null;
        Lock writeLock = null;
        try
        {
            db = openWritableDatabase();
            if (db != null)
            {
                long success = 0;
                String[] whereArgs = new String[]{String.valueOf(friend.getUid())};
                writeLock = lockWrite();
                db.beginTransaction();

                success = db.delete(
                        ChatTables.getTableNameOfConversation(),
                        String.format(Locale.ENGLISH, "%1$s=?", "UserId"),
                        whereArgs
                );
                if (success > 0)
                {
                    db.setTransactionSuccessful();
                    // 保留本地缓存的消息记录.
                }
            }
        }
        catch (Exception ex)
        {
            LogUtil.d(TAG, ex);
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction();
                closeDatabase(db);
            }
            if (writeLock != null)
            {
                writeLock.unlock();
            }
        }
    }
}
