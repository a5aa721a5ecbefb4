/*
 * flatMap step that turns a notice response into a follow-up update request. The request runs on
 * the IO scheduler and is unwrapped by handleResponse.
 */
package com.renrorel.german.api.repository

import com.renrorel.german.model.po.UpdateNoticeResponse
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.UpdateReq
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object UpdateNoticeMapper : Function<UpdateNoticeResponse, Observable<UpdateNoticeResponse>> {
    override fun apply(t: UpdateNoticeResponse): Observable<UpdateNoticeResponse> {
        return toUpdateRequest(t)
    }

    /**
     * Always issues getUpdate(false, "30638") whatever response arrives, whereas
     * UpdateRepository.fetchUpdate passes true with the same value.
     */
    fun toUpdateRequest(it: UpdateNoticeResponse): Observable<UpdateNoticeResponse> {
        return UpdateReq.getUpdate(false, 30638.toString())
            .subscribeOn(Schedulers.io())
            .compose(handleResponse<UpdateNoticeResponse>())
    }

}
