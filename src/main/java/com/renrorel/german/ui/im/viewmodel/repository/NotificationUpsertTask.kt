/*
 * Resets a stored notification counter for one identifier. On run it treats the database as
 * UvwNotificationDatabase, looks up the owner's overview row for params.identifier, and inserts a
 * copy with the count for params.type reset. If no row exists, nothing is written.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.utils.logDebug

class NotificationUpsertTask(private val roomDatabase: RoomDatabase,
                                     private val ownerId: String,
                                     private val params: ReadNotificationParams) : Runnable {
    override fun run() {
        (roomDatabase as UvwNotificationDatabase).apply {
            notificationDao.findOverview(ownerId, params.identifier)?.let {
                logDebug("MyNotification", "数据库中已存在该记录  NewHomeActivity insertOrUpdate 准备更新数据库")
                notificationDao.insert(ChatListRepository.resetNotificationCount(params.type, it))
            }
        }
    }
}
