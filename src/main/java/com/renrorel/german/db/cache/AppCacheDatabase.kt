/*
 * Room database at schema version 2 with the HomeDataCache and FeedDataCache tables, opened lazily
 * as one process-wide instance from the application context. Callers go through getInstance or
 * getDatabase and then use the two DAO accessors. The first build registers the 1-to-2 migration,
 * so existing version-1 files are upgraded in place instead of failing to open.
 */
package com.renrorel.german.db.cache

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.renrorel.german.MyApp
import com.renrorel.german.db.cache.feed.FeedDataCache
import com.renrorel.german.db.cache.feed.FeedDataCacheDao
import com.renrorel.german.db.cache.home.HomeDataCache
import com.renrorel.german.db.cache.home.HomeDataCacheDao

/**
 * 首页 & 动态 缓存数据库
 */

@Database(entities =[HomeDataCache::class, FeedDataCache::class], version = 2)
abstract class AppCacheDatabase : RoomDatabase() {

    companion object {
        fun getInstance() = getDatabase()
        private var instance: AppCacheDatabase? = null
        private var databaseName = "DataCache.db"

        /**
         * Adds a nullable TEXT column, which matches FeedDataCache.punch being declared as
         * String?.
         */
        private val migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE FeedDataCache  ADD punch TEXT")
            }
        }

        fun getDatabase(): AppCacheDatabase {
            if (instance == null) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database.
                synchronized(AppCacheDatabase::class.java) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            MyApp.instance,
                            AppCacheDatabase::class.java,
                            databaseName
                        )
                            .addMigrations(migration)
                            .build()
                    }
                }
            }
            return instance!!
        }
    }

    abstract fun getHomeDataCacheDao(): HomeDataCacheDao
    abstract fun getFeedDataCacheDao(): FeedDataCacheDao
}
