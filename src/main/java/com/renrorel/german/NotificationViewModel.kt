/*
 * Loads notifications through NotifyRepository and re-exposes its result and load-status LiveData;
 * it also marks single notifications as read. loadNotifications binds its Disposable to this view
 * model, while markAsRead returns its Disposable to the caller.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.response.NotificationResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.ui.notify.NotifyRepository
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class NotificationViewModel : RxViewModel() {
    private val notifyRepository = NotifyRepository()
    val notifications: MutableLiveData<NotificationResponse> = notifyRepository.notificationLiveData
    var loading: MutableLiveData<Boolean> = notifyRepository.loadStatus

    fun loadNotifications(identifier: String?, type: String, page: String) {
        val disposable = notifyRepository.loadNotifications(identifier, type, page)
        RxTransformers.bindToViewModel(disposable, this)
    }

    object IgnoreVoidConsumer : Consumer<Void> {
        override fun accept(t: Void) {
            ignore(t)
        }

        fun ignore(v: Void) {
            // do nothing
        }
    }

    object IgnoreThrowableConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignore(t)
        }

        fun ignore(e: Throwable) {
            // ignore the error
        }

    }

    class InvokeFunctionAction(private val function: () -> Unit) : Action {
        override fun run() {
            function.invoke()
        }
    }


    /**
     * Emitted values and errors are both discarded, and succeed runs only when the call completes,
     * so it is never called after an error. This subscription is not bound to the view model.
     */
    fun markAsRead(notifyID: String, succeed: () -> Unit) = notifyRepository.markRead(notifyID).subscribe(IgnoreVoidConsumer, IgnoreThrowableConsumer, InvokeFunctionAction(succeed))

}
