/*
 * Declares Room operations on ImDraft rows: lookup by conversation id, update, single delete and
 * clearing the whole table.
 */
package com.renrorel.german.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ImDraftDao {

    @Insert
    fun insert(imDraft: ImDraft)

    @Update
    fun update(imDraft: ImDraft)

    /**
     * Returns null when no draft is stored for the id.
     */
    @Query("SELECT * FROM imdraft WHERE id=(:conversationId)")
    fun findByConversationId(conversationId: String): ImDraft?

    @Query("DELETE FROM imdraft")
    fun deleteAll()

    @Delete
    fun delete(imDraft: ImDraft)

}
