/*
 * Posts the user's unread count to the repository LiveData: it reads one notification record for
 * userId from the notification database and posts its ownNotificationCount, or 0 when no record
 * exists.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDatabase

internal class NotificationCountLoader(private val userId: String) {

    suspend fun execute() {
        val notification: UvwNotification? = UvwNotificationDatabase.getDatabase().getNotificationDao()
            .findByUserAndIdentifier(userId, "")
        if (notification != null) {
            ChatListRepository.getUnreadCountLiveData().postValue(notification.ownNotificationCount)
        } else {
            ChatListRepository.getUnreadCountLiveData().postValue(0)
        }
    }
}
