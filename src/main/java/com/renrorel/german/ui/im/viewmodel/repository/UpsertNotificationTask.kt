/*
 * Upserts one notification row per user and notification identifier in the notification Room
 * database. run looks the row up. If it is found, the incoming notice is applied to it through
 * ChatListRepository.applyNewNotice and the row is updated. Otherwise a fresh UvwNotification with
 * the key filled in gets the notice applied and is inserted. All work runs synchronously on
 * whichever thread executes the task.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.im.presentation.event.NewNotice
import com.renrorel.german.ui.home.coterie.notices.AMNotification
import com.renrorel.german.utils.logDebug

@Suppress("SpellCheckingInspection")
class UpsertNotificationTask(
    private val roomDatabase: RoomDatabase,
    private val userId: String,
    private val notification: AMNotification,
    private val notice: NewNotice
) : Runnable {
    override fun run() {
        // Throws ClassCastException unless the given database is a UvwNotificationDatabase.
        with(roomDatabase as UvwNotificationDatabase) {
            // A null identifier is looked up as an empty string, the same key written on insert,
            // so such notices share one row per user.
            val uvwNotification =
                notificationDao.findNotification(
                    userId = userId,
                    identifier = notification.identifier ?: ""
                )
            if (uvwNotification != null) {
                // 数据库中已经存在这条数据
                logDebug("MyNotification","数据库中已存在该记录  NewHomeActivity insertOrUpdate 准备更新数据库")
                notificationDao.update(
                    ChatListRepository.applyNewNotice(
                        notice,
                        uvwNotification
                    )
                )
            } else {
                // 数据库中不存在这条数据
                logDebug("MyNotification","数据库中不存在该记录  NewHomeActivity insertOrUpdate 准备插入数据库")
                notificationDao.insert(
                    ChatListRepository.applyNewNotice(
                        notice,
                        UvwNotification().apply {
                            // The key uses the same values as the lookup, so a later notice for
                            // this identifier finds this row and takes the update path.
                            this.userId = this@UpsertNotificationTask.userId
                            this.identifier = this@UpsertNotificationTask.notification.identifier ?: ""
                        }
                    )
                )
            }
        }
    }
}
