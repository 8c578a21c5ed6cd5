package com.video.chat.core.database.cache;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.video.chat.AbsApp;

import java.sql.SQLException;

/**
 * The ORMLite cache database behind {@link CacheDaoManger}. There is no fixed list of entities, so
 * the table of an entity class is created the first time its DAO is asked for.
 */
class CacheOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "cache.db";
    /**
     * Both callbacks are empty because tables are made on demand in getDao; raising VERSION
     * changes no existing table.
     */
    private static final int VERSION = 1;

    CacheOpenHelper() {
        super(AbsApp.getContext(), DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        // Each call creates the entity's table if it is missing, so the first use of any entity
        // works. A table that already exists is left as it is, even if its entity has changed.
        TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
        return super.getDao(clazz);
    }
}
