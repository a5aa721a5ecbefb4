/*
 * Fetches one page of joined spaces through NotificationRepository and publishes the outcome on
 * two LiveData fields: the response on success, or true in joinFailed on any error. Using
 * postValue lets these callbacks run off the main thread, and observers still receive the values
 * on it.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.NotificationRepository
import io.reactivex.disposables.Disposable
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class JoinSpaceRepository : KodeinAware {
    override val kodein by kodein(MyApp.instance)
    val joinResult = MutableLiveData<JoinSpaceResponse>()
    var joinFailed = MutableLiveData<Boolean>()

    fun getResponse(identifier: String, page: String, per_page: String): Disposable {
        return NotificationRepository.getJoinSpaces(identifier, page, per_page).compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse())
            .subscribe({
                joinResult.postValue(it)
            }, {
                joinFailed.postValue(true)
            })
    }
}
