/*
 * Separate Room database file, FeedCache.db, holding the topic, coterie and punch-activity cache
 * tables, created once per process through double-checked locking on a volatile field. Only one
 * DAO accessor is declared, typed FeedsCoterieCacheDao.
 */
package com.renrorel.german.db.cache.feed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.german.MyApp

@Database(entities = [FeedsTopicsCache::class, FeedsCoterieCache::class, FeedsPunchActivityCache::class], version = 1)
abstract class FeedCacheDatabase : RoomDatabase() {

    abstract fun getFeedCacheDao(): FeedsCoterieCacheDao

    companion object {
        @Volatile
        private var instance: FeedCacheDatabase? = null

        fun getDatabase(): FeedCacheDatabase {
            // The fast path returns an existing instance without locking, and the field is read
            // again inside the lock before building.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    MyApp.instance.applicationContext,
                    FeedCacheDatabase::class.java,
                    "FeedCache.db"
                ).build().also {
                    instance = it
                }
            }
        }
    }
}
