/*
 * Room queries on notification rows, keyed by user and identifier.
 */
package com.renrorel.german.db.notification

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface UvwNotificationDao {

    /**
     * Inserting a user and identifier pair that already exists throws, so that row has to go
     * through update instead.
     */
    @Insert
    fun insert(notification: UvwNotification)

    @Update
    fun update(notification: UvwNotification)

    @Query("SELECT * FROM notification WHERE user_id=(:userId)")
    fun findNotificationsByUserId(userId: String): MutableList<UvwNotification>

    @Query("SELECT * FROM notification WHERE user_id=(:userId)" +
            " and identifier=(:identifier)")
    fun findNotification(userId: String, identifier: String): UvwNotification?

    @Query("DELETE FROM notification WHERE user_id=(:userId) and identifier not in (:identifiers)" +
            " and identifier != \"\"")
    /**
     * Example: with identifiers a and b, and rows a, c and an empty identifier, only row c is
     * deleted.
     */
    fun deleteByUserIdExcept(userId: String, identifiers: List<String>)

}
