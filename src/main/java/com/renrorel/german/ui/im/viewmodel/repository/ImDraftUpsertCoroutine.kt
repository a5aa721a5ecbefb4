/*
 * Inserts or updates a draft in one Room transaction: it looks up a draft by conversationId,
 * updates when one exists and inserts otherwise, so the lookup and write cannot interleave with
 * other transactions.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.AppDatabase
import com.renrorel.german.db.ImDraft

internal class ImDraftUpsertCoroutine(private val database: RoomDatabase, private val imDraft: ImDraft) {
    suspend fun execute() {
        database.runInTransaction(Runnable {
            val appDatabase = database as AppDatabase
            if (appDatabase.getDraftNoteDao().findByConversationId(imDraft.conversationId) != null) {
                appDatabase.getDraftNoteDao().update(imDraft)
            } else {
                appDatabase.getDraftNoteDao().insert(imDraft)
            }
        })
    }
}
