/*
 * Builds the notification database once and hands out the same instance for the whole process.
 */
package com.renrorel.german.db.notification

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.german.MyApp

@Database(entities = [UvwNotification::class], version = 3)
abstract class UvwNotificationDatabase : RoomDatabase() {

    companion object {
        private var instance: UvwNotificationDatabase? = null
        private var databaseName = "UvwNotification.db"

        /**
         * The second null check runs inside the lock, so concurrent first calls build only one
         * database. MyApp.instance must already be set before the first call.
         */
        fun getDatabase(): UvwNotificationDatabase {
            if (instance == null) {
                synchronized(UvwNotificationDatabase::class.java) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(MyApp.instance, UvwNotificationDatabase::class.java, databaseName)
                            .fallbackToDestructiveMigration()
                            .build()
                    }
                }
            }
            return instance!!
        }
    }

    abstract fun getNotificationDao(): UvwNotificationDao
}
