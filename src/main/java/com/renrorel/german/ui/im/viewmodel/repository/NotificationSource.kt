/*
 * Reactive Streams Publisher that emits the cached notifications of the signed-in user, once per
 * subscription. Each subscribe hands the subscriber a BooleanSubscription, then reads the
 * notification DAO on the IO dispatcher and calls onNext with the result.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.logDebug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

internal object NotificationSource : Publisher<List<UvwNotification>> {

    override fun subscribe(source: Subscriber<in List<UvwNotification>>) {
        source.onSubscribe(io.reactivex.internal.subscriptions.BooleanSubscription())
        GlobalScope.launch(Dispatchers.IO) {
            logDebug("pianrong", "getCachedNotification")
            val id: String? = SessionStore.user?.id
            var notifications: List<UvwNotification>? = null
            // With no signed-in user the query is skipped and the subscriber gets an empty list;
            // only onNext is sent here, once per subscribe.
            if (id != null) {
                notifications = UvwNotificationDatabase.getDatabase().getNotificationDao().findAllByUserId(id)
            }
            source.onNext(if (notifications != null) {
                notifications
            } else {
                mutableListOf<UvwNotification>()
            })
        }
    }
}
