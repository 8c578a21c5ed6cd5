/*
 * Stores and reads a per-user list of anchor records in one table, relying on the shared DAO
 * manager for connection counting and locking. Each of the three data methods opens the database,
 * then takes the write lock. In its finally block it closes the database before releasing the
 * lock, so within one manager these operations run one at a time. Each upsert writes the current
 * time, and the query uses it to return the most recently saved anchors first.
 */
package com.video.chat.core.database.anchor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.video.chat.core.database.AbsDAOManager;
import com.video.chat.core.database.SQLiteDatabaseDelegate;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.user.entity.AnchorInfo;
import com.video.chat.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * 获取精彩公播的操作实现类
 */
public class AnchorDaoManager extends AbsDAOManager<AnchorHelper> implements AnchorInfoDAO {

    private final int mUserId;

    public AnchorDaoManager(final Context context, int userId) {
        // The user id feeds the helper's context and its database file name, so each user gets a
        // separate database.
        super(new AnchorHelper(new AnchorContext(context, userId)));
        mUserId = userId;
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public List<AnchorInfo> queryALLAnchorInfo(int row) {
        List<AnchorInfo> anchorInfos = null;
        Cursor cursor = null;
        SQLiteDatabaseDelegate db = null;
        Lock lock = null;
        try {
            db = openReadableDatabase();
            if (db != null) {
                // The result stays null when the manager is destroyed or the query returns no
                // cursor; callers must tell that apart from an empty list.
                anchorInfos = null;
                // %1$s is the table, %2$s through %9$s are the selected columns and %10$s is the
                // sort column. For example, a row of 20 returns at most the 20 newest entries by
                // time.
                final String sql = String.format(
                        Locale.ENGLISH,
                        "select [%2$s],[%3$s],[%4$s],[%5$s],[%6$s],[%7$s],[%8$s],[%9$s] from [%1$s] order by [%10$s] desc limit " + row + ";",
                        AnchorTables.INSTANCE.getTableNameOfAnchorSeen(), "status",
                        "uid", "role", "nickname", "avatar", "gender", "country",
                        "age", "time");
                // The query runs under the write lock, not the read lock, so it excludes
                // concurrent writers and other readers alike.
                lock = lockWrite();
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    anchorInfos = new ArrayList<>();
                    if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                        do {
                            BaseUserEntity userEntity = new BaseUserEntity(
                                    cursor.getInt(cursor.getColumnIndex("uid")),
                                    cursor.getString(cursor.getColumnIndex("nickname")),
                                    cursor.getString(cursor.getColumnIndex("avatar")),
                                    cursor.getInt(cursor.getColumnIndex("gender")),
                                    cursor.getInt(cursor.getColumnIndex("age")),
                                    cursor.getString(cursor.getColumnIndex("country")),
                                    cursor.getString(cursor.getColumnIndex("role")),
                                    ""
                            );
                            AnchorInfo anchorInfo = new AnchorInfo();
                            anchorInfo.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                            anchorInfo.setUser(userEntity);
                            // Rows whose stored uid fails the validity check are skipped, so the
                            // list can be shorter than row.
                            if (IMConstant.hasValidUserId(anchorInfo.getUser().getUid())) {
                                anchorInfos.add(anchorInfo);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            }
         } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                // Runs even if reading the cursor threw, so this method's open is always released;
                // the connection is closed before the lock is released.
                closeDatabase(db);
            }
            if (lock != null) {
                lock.unlock();
            }
        }
        return anchorInfos;
    }

    @Override
    public void updateOrInsertRecentAnchorInfo(AnchorInfo anchorInfo) {
        if (anchorInfo == null) {
            return;
        }
        BaseUserEntity user = anchorInfo.getUser();
        // Null records, null users and invalid uids are ignored without touching the database.
        if (user == null || !IMConstant.hasValidUserId(user.getUid())) {
            return;
        }
        Lock lock = null;
        Cursor cursor;
        boolean isNeedInsert = false;
        SQLiteDatabaseDelegate db = null;
        final ContentValues contentValues = new ContentValues();

        try {
            db = openWritableDatabase();
            if (db != null) {
                final String tableName =AnchorTables.INSTANCE.getTableNameOfAnchorSeen();
                lock = lockWrite();
                // The existence check and the write run in one transaction, which commits only if
                // setTransactionSuccessful is reached below.
                db.beginTransaction();
                cursor = db.rawQuery(
                        String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %1$s WHERE %2$s = ?;", tableName,
                                "uid"),
                        new String[]{user.getUidString()});
                if (cursor != null) {
                    try {
                        // An insert is needed only when COUNT(*) is zero or unreadable. A count of
                        // 1 or more turns this into an update of every row with that uid.
                        isNeedInsert = !((cursor.getCount() > 0) && cursor.moveToFirst() && cursor.getInt(0) > 0);
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                if (isNeedInsert) {
                    // uid is written only on insert; on update it is the match key and stays
                    // unchanged.
                    contentValues.put("uid", user.getUid());
                }
                contentValues.put("role", user.getRole());
                contentValues.put("role", user.getRole());
                contentValues.put("nickname", user.getNickname());
                contentValues.put("avatar", user.getAvatar());
                contentValues.put("gender", user.getGender());
                contentValues.put("country", user.getCountry());
                contentValues.put("age", user.getAge());
                // Refreshing the time on every upsert moves this anchor to the top of
                // queryALLAnchorInfo's ordering.
                contentValues.put("time", System.currentTimeMillis());
                contentValues.put("status",anchorInfo.getStatus());

                if (isNeedInsert) {
                    // insertOrThrow raises on failure; the catch below logs it, and endTransaction
                    // then rolls back because no success was marked.
                    final long rowId = db.insertOrThrow(tableName, null, contentValues);
                    if (rowId > 0) {
                        db.setTransactionSuccessful();
                    }
                } else {
                    final long rows = db.update(tableName, contentValues,
                            String.format(Locale.ENGLISH, "%1$s=?", "uid"),
                            new String[]{user.getUidString()});
                    if (rows > 0) {
                        db.setTransactionSuccessful();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d("AnchorDaoManager",e);
        } finally {
            if (db != null) {
                // Ending the transaction without a prior setTransactionSuccessful rolls it back,
                // for example when the update matched zero rows.
                db.endTransaction();
                closeDatabase(db);
            }
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    @Override
    public boolean deleteAnchorInfo(int toUid) {
        // Non-positive uids are rejected before the database is opened.
        if (toUid <= 0) {
            return false;
        }
        SQLiteDatabaseDelegate db = null;
        Lock lock = null;
        boolean isSuccess = false;

        try {
            db = openWritableDatabase();
            if (db != null) {
                lock = lockWrite();
                final String tableName = AnchorTables.INSTANCE.getTableNameOfAnchorSeen();
                db.delete(tableName, String.format(Locale.ENGLISH, "%1$s=?", "uid"),
                        new String[]{String.valueOf(toUid)});
                // Reports true once delete returns without throwing, even if no row matched. False
                // means rejected input, a destroyed manager or an exception.
                isSuccess = true;

            }
        } catch (Exception e) {
            LogUtil.d("ChatDaoManager",e);
        } finally {
            if (db != null) {
                closeDatabase(db);
            }
            if (lock != null) {
                lock.unlock();
            }
        }
        return isSuccess;
    }
}
