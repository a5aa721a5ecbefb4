/*
 * Loads notification pages and marks notifications read through the network layer. Results reach
 * observers only through two LiveData fields: loaded pages go to notificationLiveData, and
 * failures post true to loadStatus. Disposing the returned Disposable is left to the caller.
 */
package com.renrorel.german.ui.notify

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.NotificationResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.NotificationApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.req.NotificationRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class NotifyRepository : KodeinAware {

    /**
     * notificationApi is resolved lazily from this container on first use.
     */
    override val kodein by closestKodein(MyApp.instance)
    private val notificationApi : NotificationApi by instance()
    val notificationLiveData = MutableLiveData<NotificationResponse>()
    var loadStatus = MutableLiveData<Boolean>()
        private set


    fun loadNotifications(spaceId: String?, type: String, page: String): Disposable {
        // Page size is fixed at 20, and page is forwarded as a string.
        return NotificationRepository.getProducerNotifications(
            spaceId,
            type,
            page,
            20
        )
            .compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse())
            .subscribe({
                // postValue allows delivery from any thread; if several values are posted before
                // the main thread runs, observers get only the last.
                notificationLiveData.postValue(it)
            }, {
                // loadStatus is only ever set to true here and nothing resets it, so it only
                // records that some load failed.
                loadStatus.postValue(true)
            })
    }

    /**
     * Sends a JSON body holding only {"id": notifyID} to deleteNotification on the network
     * schedulers.
     */
    fun markRead(notifyID: String): Observable<Void> {
        return RxTransformers.applyNetSchedulers(
            notificationApi
                .deleteNotification(
                    JsonObject().jsonToRequestBodyApplied() {
                        addProperty("id", notifyID)
                    }
                )
        )
            .compose(RxTransformers.handleResponse())
    }
}
