/*
 * Fetches notice and update data and publishes it through three LiveData fields. checkNotice first
 * requests the notice and posts any toast in it to forcedNotice, marked as a notice. It then
 * chains UpdateNoticeMapper's update request and posts that toast to notice, together with the
 * new-version flag. fetchUpdate makes only the update request. Both methods return the Disposable
 * so the caller can cancel them. Both send errors to an ignoring consumer, so a failure leaves
 * every LiveData unchanged.
 */
package com.renrorel.german.api.repository

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.model.po.UpdateNoticeResponse
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.UpdateReq
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UpdateRepository {

    val notice: MutableLiveData<UpdateNotice?> = MutableLiveData()
    val forcedNotice: MutableLiveData<UpdateNotice?> = MutableLiveData()
    val newVersionFlag = MutableLiveData<Boolean>().apply { value = false }


    fun checkNotice(): Disposable {
        return UpdateReq.getNotice()
            .subscribeOn(Schedulers.io())
            .compose(handleResponse<UpdateNoticeResponse>())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(Consumer {
                // A response without a toast skips forcedNotice but still goes on to the update
                // request.
                it.toast?.let { toast ->
                    toast.isNotice = true
                    forcedNotice.postValue(toast)
                }
            })
            .observeOn(Schedulers.io())
            .flatMap(UpdateNoticeMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                notice.postValue(it.toast.apply {
                    isNotice = false
                })
                newVersionFlag.postValue(it.toast.hasNewVersion())
            }, NoticeErrorIgnorer)
    }

    fun fetchUpdate(isForce: Boolean): Disposable {
        return UpdateReq.getUpdate(true, 30638.toString())
            .subscribeOn(Schedulers.io())
            .compose(handleResponse<UpdateNoticeResponse>())
            .subscribe(Consumer {
                // postValue is needed here because, with no observeOn, this subscriber runs on the
                // IO thread.
                notice.postValue(it.toast.apply {
                    isNotice = false
                })
                newVersionFlag.postValue(it.toast.hasNewVersion())
            }, UpdateErrorIgnorer)
    }
}
