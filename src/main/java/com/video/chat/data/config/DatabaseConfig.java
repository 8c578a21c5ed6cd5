/*
 * Lists the app's databases as enum constants, each with a file name and a schema version; CACHE
 * is the only one.
 */
package com.video.chat.data.config;

public class DatabaseConfig {

    protected static String CACHE_NAME = "cache.db";
    protected static int CACHE_VERSION = 1;

    public enum DatabaseEnum {

        /**
         * CACHE copies CACHE_NAME and CACHE_VERSION when DatabaseEnum is first initialized; those
         * fields aren't final, so later changes never reach it.
         */
        CACHE(CACHE_NAME, CACHE_VERSION);

        private final String databaseName;
        private final int version;

        DatabaseEnum(String databaseName, int version) {
            this.databaseName = databaseName;
            this.version = version;
        }

        public String getDatabaseName() {
            return this.databaseName;
        }

        public int getDatabaseVersion() {
            return this.version;
        }

    }
}
