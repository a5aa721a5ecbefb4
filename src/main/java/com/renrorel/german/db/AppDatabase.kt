/*
 * Room database holding the ImDraft entity at schema version 1, shared as one lazily built
 * instance. getInstance and getDatabase return the same object; the first call builds it under a
 * class lock in the file ImDraft.db.
 */
package com.renrorel.german.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renrorel.german.MyApp

@Database(
        entities = [ImDraft::class], //表实体类
        version = 1
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Dao
     */
    abstract fun getDraftNoteDao(): ImDraftDao

    companion object {
        fun getInstance() = getDatabase()
        private var instance: AppDatabase? = null
        private var databaseName: String = "ImDraft.db"

        /**
         * 构造单例对象
         */
        fun getDatabase(): AppDatabase {
            if (instance == null) {
                synchronized(AppDatabase::class.java) {
                    // Checked again inside the lock so two threads that both saw null do not build
                    // two databases.
                    if (instance == null) {
                        instance = Room.databaseBuilder(MyApp.instance, AppDatabase::class.java, databaseName).build()
                    }
                }
            }

            return instance!!
        }
    }
}
