/*
 * Wraps LiveApi calls for entering, running and moderating a live session, and returns each one as
 * an Observable. Every method follows one path: it builds a request, either as plain arguments or
 * as a JSON body through buildRequestBody, calls the matching LiveApi method, then passes the
 * result through netWorkSchedulers and handleNullableResponse, which are imported under shorter
 * aliases. The only state is the injected api, so nothing in the class ties one call to another.
 */
package com.renrorel.german.ui.home.coterie.live.data

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.network.api.LiveApi
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.ui.home.coterie.live.data.handleNullableResponse as handleResponse
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import okhttp3.RequestBody
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class LiveAccessRepository : KodeinAware {
    /**
     * The DI container is resolved from the MyApp instance rather than from a passed Context,
     * which lets the class be built with no constructor arguments.
     */
    override val kodein by closestKodein(MyApp.instance)

    /**
     * Kodein's delegate resolves this on first use, not when the repository is constructed.
     */
    private val api: LiveApi by instance()

    fun accessLive(accessLiveBody: AccessLiveBody): Observable<AccessLiveResponse> {
        return api.pullInLiveBroadcast(accessLiveBody)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun liveCardRedirectTo(accessLiveBody: AccessLiveBody): Observable<LiveCardRedirectTo> {
        return api.liveRedirect(accessLiveBody)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun liveStatus(liveId: String): Observable<AccessLiveResponse> {
        return api.getLiveStatus(liveId)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun startLive(identifier: String, liveId: String): Observable<SuccessResponse> {
        // Gson writes properties in insertion order, so startLive("a", "b") sends
        // {"identifier":"a","liveId":"b"}. endLive and closeLive build the identical body and
        // differ only in the endpoint they call.
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("liveId", liveId)
        return api.startLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun endLive(identifier: String, liveId: String): Observable<SuccessResponse> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("liveId", liveId)
        return api.endLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun closeLive(identifier: String, liveId: String): Observable<SuccessResponse> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("liveId", liveId)
        return api.closeLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    /**
     * This body is keyed by liveId and memberId instead of identifier. resumeLive builds the same
     * body but sends it to playLive.
     */
    fun pauseLive(liveId: String, memberId: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        json.addProperty("memberId", memberId)
        return api.pauseLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun resumeLive(liveId: String, memberId: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        json.addProperty("memberId", memberId)
        return api.playLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun kickOutUser(identifier: String, liveId: String, userId: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        // This endpoint takes the snake_case key user_id, while sighUpLive sends userId. Keep each
        // key exactly as written.
        json.addProperty("user_id", userId)
        json.addProperty("identifier", identifier)
        return api.kickOutViewer(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun forbiddenWords(identifier: String, liveId: String, userId: String, forbidden: Boolean): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        json.addProperty("user_id", userId)
        // The Boolean is sent as a number: forbidden = true sends type 1, and false sends type 2.
        json.addProperty("type", if (forbidden) 1 else 2)
        json.addProperty("identifier", identifier)
        return api.forbidViewer(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun getLiveReplay(identifier: String, liveId: String): Observable<LiveReplayResponse> {

        // identifier and liveId go to getPlaybackUrl as plain arguments, not as a JSON body.
        // liveStatus, shareLiveInfo and getLiveSignInfo likewise pass liveId directly.
        return api.getPlaybackUrl(identifier, liveId)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun shareLiveInfo(liveId: String): Observable<ShareLiveResponse> {
        return api.getShareLiveInfo(liveId)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun sighUpLive(
        liveId: String,
        memberId: String,
        userId: String,
        identifier: String,
        isFree: Int
    ): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        // type is fixed at 0 whatever the arguments are. isFree is passed through as the caller's
        // Int.
        json.addProperty("type", 0)
        json.addProperty("memberId", memberId)
        json.addProperty("userId", userId)
        json.addProperty("identifier", identifier)
        json.addProperty("isFree", isFree)
        return api.signUpLive(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse(showToast = true))
    }

    /**
     * 获取报名信息
     * */
    fun getLiveSignInfo(liveId: String): Observable<LiveSignInfo> {
        return api.getEnrollInfo(liveId)
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    /**
     * Every JSON-body method uses this helper. The serialized text is sent with
     * AppUrlConfig.jsonMediaType as its content type.
     */
    private fun buildRequestBody(json: JsonObject): RequestBody {
        return RequestBody.create(AppUrlConfig.jsonMediaType, json.toString())
    }
}
