/*
 * Base for DAO classes that share one SQLiteOpenHelper. Subclasses open a single reference-counted
 * database delegate, do their work under the read-write lock, then close the delegate. The
 * underlying connection closes only when the last open is released. The open, close and destroy
 * methods are synchronized on this manager, while the lock methods return a lock that the caller
 * must unlock. After destroy, both open methods return null, so callers must check for null.
 */
package com.video.chat.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 其他所有数据库实现类的基类
 * <p>
 * 建立数据库引用的管理，提供统一的数据库访问接口 目前任支持连接数据库，不支持链接多个
 *
 */
public class AbsDAOManager<T extends SQLiteOpenHelper> {

    /**
     * 数据库连接的计数
     */
    private int mDatabaseOpenCount;
    /**
     * 数据库引用的帮助类
     */
    private T mHelper;
    /**
     * 当前连接打开的数据库引用
     */
    private SQLiteDatabaseDelegate mDatabase;
    /**
     * 试图避免反复执行，将标志置于变量内，false为继续执行，true，不在继续执行
     */
    private boolean isDestroyed;
    /**
     * 数据库操作锁
     */
    private final ReentrantReadWriteLock mRWLock;

    /**
     * 子类初始化自动的调用
     *
     * @param helper 数据库实现帮助类
     */
    public AbsDAOManager(T helper) {
        mHelper = helper;
        mDatabaseOpenCount = 0;
        mRWLock = new ReentrantReadWriteLock();
    }

    /**
     * 获取可读的数据库
     *
     * @return 可读的数据库
     */
    protected final synchronized SQLiteDatabaseDelegate openReadableDatabase() {
        if (isDestroyed) {
            return null;
        }
        // Both open methods share this one delegate and both get it from getWritableDatabase, so a
        // readable open still receives the writable connection.
        if (mDatabase == null) {
            mDatabase = new SQLiteDatabaseDelegate(mHelper.getWritableDatabase());
        }
        // Each successful open must be paired with exactly one closeDatabase call; the count
        // tracks how many opens are still outstanding.
        mDatabaseOpenCount++;
        return mDatabase;
    }

    /**
     * 获取可读写的数据库
     *
     * @return 可读写的数据库
     */
    protected final synchronized SQLiteDatabaseDelegate openWritableDatabase() {
        if (isDestroyed) {
            return null;
        }
        if (mDatabase == null) {
            mDatabase = new SQLiteDatabaseDelegate(mHelper.getWritableDatabase());
        }
        mDatabaseOpenCount++;
        return mDatabase;
    }

    /**
     * 关闭数据库 如果有多个地方，同时打开直接连接，只能等全部使用结束之后才会被真实的关闭
     *
     * @param database 关闭的数据库
     */
    protected final synchronized void closeDatabase(SQLiteDatabaseDelegate database) {
        // The count drops only for the current delegate. For example, two opens give 2, the first
        // close leaves 1, and the second reaches 0 and closes the connection; a stale or null
        // argument changes nothing.
        boolean isClosed = (database == mDatabase) && (--mDatabaseOpenCount == 0);
        if (isClosed) {
            mDatabase.mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * 查询指定表中的某个字段是否存在
     *
     * @param tableName  表的名称
     * @param columnName 该表中的字段名
     * @return 存在/不存在
     */
    protected final boolean checkColumnExists(final SQLiteDatabaseDelegate db, final String tableName, final String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // Matches when the table's stored CREATE statement contains the column name anywhere
            // as a substring; any exception yields false.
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
     * 进入数据库读锁
     *
     * @return 读锁
     */
    protected final Lock lockRead() {
        final ReentrantReadWriteLock.ReadLock readLock = mRWLock.readLock();
        readLock.lock();
        return readLock;
    }

    /**
     * 进入数据库写锁
     *
     * @return 写锁
     */
    protected final Lock lockWrite() {
        // Blocks until no reader or writer holds the lock; the caller owns the returned lock and
        // must unlock it, typically in a finally block.
        final ReentrantReadWriteLock.WriteLock writeLock = mRWLock.writeLock();
        writeLock.lock();
        return writeLock;
    }

    /**
     * 关闭整个数据库
     */
    public synchronized void destroy() {
        if (!isDestroyed) {
            mHelper = null;
            mDatabase = null;
            isDestroyed = true;
        }
    }
}
