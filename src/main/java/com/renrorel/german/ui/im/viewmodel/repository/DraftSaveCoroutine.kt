/*
 * Deletes the given ImDraft through the AppDatabase draft DAO inside one Room transaction; the
 * database passed in must be an AppDatabase, or the cast throws ClassCastException.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.AppDatabase
import com.renrorel.german.db.ImDraft

internal class DraftSaveCoroutine(
    private val database: RoomDatabase,
    private val draft: ImDraft
) {

    suspend fun execute() {
        database.runInTransaction(Runnable {
            val appDatabase = database as AppDatabase
            appDatabase.getDraftNoteDao().delete(draft)
        })
    }
}
