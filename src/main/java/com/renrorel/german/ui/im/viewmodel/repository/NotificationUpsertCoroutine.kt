/*
 * Inserts or updates one notification record in a single Room transaction, keyed by the user id
 * and the notification's identifier. The lookup result picks the branch: an existing row is
 * updated, otherwise a new one is inserted, and each path logs which one it took.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.utils.logDebug

internal class NotificationUpsertCoroutine(
    private val database: RoomDatabase,
    private val userId: String,
    private val uvwNotification: UvwNotification
) {

    suspend fun execute() {
        database.runInTransaction(Runnable {
            // The database passed in must be a UvwNotificationDatabase, or this cast throws
            // ClassCastException.
            val uvwDatabase = database as UvwNotificationDatabase
            if (uvwDatabase.getNotificationDao()
                    .findByUserAndIdentifier(userId, uvwNotification.identifier) != null
            ) {
                logDebug("MyNotification",
                    "数据库中已存在该记录  NewHomeActivity insertOrUpdate 准备更新数据库")
                uvwDatabase.getNotificationDao().update(uvwNotification)
            } else {
                logDebug("MyNotification",
                    "数据库中不存在该记录  NewHomeActivity insertOrUpdate 准备插入数据库")
                uvwDatabase.getNotificationDao().insert(uvwNotification)
            }
        })
    }
}
