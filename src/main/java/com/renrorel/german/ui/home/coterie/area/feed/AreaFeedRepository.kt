/*
 * Fetches an area's detail and its activity over the network and publishes the results to LiveData
 * fields that a view model exposes. Each load returns its Disposable, so the caller owns the
 * subscription. A successful detail is first put in AreaDetailStore under the identifier, then
 * posted. Detail errors are sorted by server code here. Activity errors go to a shared handler
 * that never touches LiveData.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.AppContext
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.AreaRepository as AreaReq
import com.renrorel.german.utils.ToastUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

@SuppressLint("CheckResult")
class AreaFeedRepository {
    /**
     * postValue lets the subscribers below publish from any thread; the value reaches observers on
     * the main thread.
     */
    val detail = MutableLiveData<AreaDetail>()
    val noPermission = MutableLiveData<Boolean>()
    val activity = MutableLiveData<SpaceActivity>()

    fun loadAreaDetail(identifier: String, partitionId: String): Disposable {
        return RxTransformers.applyNetSchedulers(
            AreaReq.getAreaDetail(identifier, partitionId)
        )
            .compose(RxTransformers.handleResponse(identifier, true, false))
            .subscribe({ res ->
                AreaDetailStore.put(identifier, res)
                detail.postValue(res)
            }, {
                // Errors that are not ServerThrowable fall through this lambda and produce no
                // toast and no LiveData change.
                if (it is ServerThrowable) {
                    when (it.error.error.code) {
                        "no_permission" -> {
                            // NoPermissionMsg is posted only when a message detail exists, but the
                            // noPermission flag is set either way.
                            it.error.error.message_detail?.also {
                                AppContext.post(NoPermissionMsg(it))
                            }
                            noPermission.postValue(true)
                            return@subscribe
                        }
                        "not_found_partition" -> {
                            ToastUtils.toast(it.error.error.message)
                            // Observers of detail must accept null, which here means the partition
                            // was not found.
                            detail.postValue(null)
                            return@subscribe
                        }
                    }
                    // Any other server code only shows the server's message and leaves detail
                    // unchanged.
                    ToastUtils.toast(it.error.error.message)
                }
            })
    }

    fun loadAreaActivity(identifier: String, partitionId: String): Disposable {
        return RxTransformers.applyNetSchedulers(
            AreaReq.getAreaActivity(identifier, partitionId)
        )
            .compose(RxTransformers.handleResponse(identifier, true, false))
            .subscribe({ res ->
                activity.postValue(res)
            },ServerErrorHandler)
    }

    /**
     * Unlike the detail handler, this handler only decides whether to toast.
     */
    private object ServerErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            if (e !is ServerThrowable) return
            // These codes are not shown to the user
            when (e.error.error.code) {
                "-1",
                "no_permission" -> {
                    return
                }
            }
            ToastUtils.toast(e.error.error.message)
        }
    }
}
