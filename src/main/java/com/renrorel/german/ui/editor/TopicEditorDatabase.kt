/*
 * Provides the app's single Room database for topic drafts, uploads and notes, stored in draft.db
 * at schema version 4. getDatabase builds the instance once, under a class-level lock, with three
 * migrations that bring older installs from version 1 up to 4 one step at a time. Each migration
 * runs its SQL in a transaction; an exception is logged and not rethrown, and the transaction ends
 * without being marked successful. TopicDao holds all reads, inserts and deletes, keyed by group
 * id or activity id.
 */
package com.renrorel.german.ui.editor

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.renrorel.german.MyApp
import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.utils.logDebug
import io.reactivex.Single

/**
 * Topic的持久化数据库
 */
@Database(
    entities = [UploadTopic::class, DraftTopic::class, DraftNote::class],
    version = 4
)
abstract class TopicEditorDatabase : RoomDatabase() {

    /**
     * The single DAO for all three entities, generated by Room.
     */
    abstract fun draftDao(): TopicDao

    companion object {

        private const val databaseName = "draft.db"

        /**
         * Stays null until the first getDatabase call and is then reused for the life of the
         * process.
         */
        private var instance: TopicEditorDatabase? = null

        fun getDatabase(): TopicEditorDatabase {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two databases.
            if (instance == null) {
                synchronized(TopicEditorDatabase::class.java) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(MyApp.instance, TopicEditorDatabase::class.java, databaseName)
                            .addMigrations(migration1To2, migration2To3, migration3To4)
                            .build()
                    }
                }
            }
            // The instance was assigned within the lock above, so it is non-null by the time this
            // line runs.
            return instance!!
        }

        /**
         * Alias for getDatabase; both return the same instance.
         */
        fun getInstance(): TopicEditorDatabase = getDatabase()

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                logDebug("TopicEditorDatabase", "MIGRATION_1_2 migrate start")
                // If any statement throws, setTransactionSuccessful is skipped, so endTransaction
                // rolls back every statement in this step.
                database.beginTransaction()
                try {
                    // Existing draft rows get type '0', so after upgrading they are returned by
                    // getDraftTopicsByGroup and not by the special query.
                    database.execSQL("ALTER TABLE DRAFT_TOPIC ADD COLUMN type TEXT NOT NULL default '0' ")
                    // Dropping before creating means any rows in TOPIC_BACK_UPLOAD from version 1
                    // are discarded, and the table is rebuilt with the new type column.
                    database.execSQL("DROP TABLE IF EXISTS `TOPIC_BACK_UPLOAD`")
                    database.execSQL("CREATE TABLE IF NOT EXISTS `TOPIC_BACK_UPLOAD` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `partitionId` TEXT NOT NULL, `topicId` TEXT NOT NULL, `content` TEXT NOT NULL, `tags` TEXT NOT NULL, `fileList` TEXT NOT NULL, `isUpload` INTEGER NOT NULL,`type` TEXT NOT NULL)")
                    database.setTransactionSuccessful()
                    logDebug("TopicEditorDatabase", "MIGRATION_1_2 succeed")
                } catch (e: Exception) {
                    e.printStackTrace()
                    logDebug("TopicEditorDatabase", "MIGRATION_1_2 error ${e.message}")
                } finally {
                    database.endTransaction()
                }

            }
        }

        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                logDebug("TopicEditorDatabase", "MIGRATION_2_3 migrate start")
                database.beginTransaction()
                try {
                    // The empty-string defaults let the NOT NULL columns be added to tables that
                    // already have rows.
                    database.execSQL("ALTER TABLE DRAFT_TOPIC ADD COLUMN vote TEXT NOT NULL default '' ")
                    database.execSQL("ALTER TABLE DRAFT_TOPIC ADD COLUMN uid TEXT NOT NULL default '' ")
                    database.execSQL("ALTER TABLE TOPIC_BACK_UPLOAD ADD COLUMN vote TEXT NOT NULL default '' ")
                    database.setTransactionSuccessful()
                    logDebug("TopicEditorDatabase", "MIGRATION_2_3 succeed")
                } catch (e: Exception) {
                    e.printStackTrace()
                    logDebug("TopicEditorDatabase", "MIGRATION_2_3 error ${e.message}")
                } finally {
                    database.endTransaction()
                }
            }
        }

        private val migration3To4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                logDebug("TopicEditorDatabase", "MIGRATION_3_4 migrate start")
                database.beginTransaction()
                try {
                    // Adds title to both tables in one transaction, so either both tables gain the
                    // column or neither does.
                    database.execSQL("ALTER TABLE DRAFT_TOPIC ADD COLUMN title TEXT NOT NULL default '' ")
                    database.execSQL("ALTER TABLE TOPIC_BACK_UPLOAD ADD COLUMN title TEXT NOT NULL default '' ")
                    database.setTransactionSuccessful()
                    logDebug("TopicEditorDatabase", "MIGRATION_3_4 succeed")
                } catch (e: Exception) {
                    e.printStackTrace()
                    logDebug("TopicEditorDatabase", "MIGRATION_3_4 error ${e.message}")
                } finally {
                    database.endTransaction()
                }
            }
        }

        @Dao
        interface TopicDao {

            /**
             * REPLACE means an insert whose primary key already exists overwrites the stored row
             * instead of failing.
             */
            @Insert(onConflict = OnConflictStrategy.REPLACE)
            fun insertUploadTopic(uploadTopic: UploadTopic)

            @Insert(onConflict = OnConflictStrategy.REPLACE)
            fun insertDraftTopic(draftTopic: DraftTopic)

            @Insert(onConflict = OnConflictStrategy.REPLACE)
            fun insertDraftNote(draftNote: DraftNote)

            /**
             * Returns a Single of one row; with Room, a Single whose query matches no row emits an
             * error instead of a value.
             */
            @Query("select * from TOPIC_BACK_UPLOAD where groupId = :groupId")
            fun getUploadTopicsByGroup(groupId: String): Single<UploadTopic>

            @Query("DELETE FROM TOPIC_BACK_UPLOAD WHERE groupId = :groupId")
            fun deleteUploadTopicsByGroup(groupId: String)

            /**
             * Drafts whose type is not '1' are the ordinary ones; the query below returns only
             * type '1'.
             */
            @Query("select * from DRAFT_TOPIC where groupId = :groupId and type != '1'")
            fun getDraftTopicsByGroup(groupId: String): Single<DraftTopic>

            @Query("select * from DRAFT_TOPIC where groupId = :groupId and type = '1'")
            fun getSpecialDraftTopicsByGroup(groupId: String): Single<DraftTopic>

            /**
             * Removes every draft in the group, both ordinary and type '1'; the next query removes
             * only type '1' drafts.
             */
            @Query("DELETE FROM DRAFT_TOPIC WHERE groupId = :groupId")
            fun deleteDraftTopicsByGroup(groupId: String)

            @Query("DELETE FROM DRAFT_TOPIC WHERE groupId = :groupId and type = '1'")
            fun deleteSpecialDraftTopicsByGroup(groupId: String)

            /**
             * DraftNote rows are read from and deleted in DRAFT_PUNCH, keyed by activityId rather
             * than groupId.
             */
            @Query("select * from DRAFT_PUNCH where activityId = :activityId")
            fun getDraftNotesByActivity(activityId: String): Single<DraftNote>

            @Query("DELETE FROM DRAFT_PUNCH where activityId = :activityId")
            fun deleteDraftNotesByActivity(activityId: String)
        }
    }

}
