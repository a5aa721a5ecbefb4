/*
 * Wraps the LiveApi calls for listing lives, calling visitCircle and toggling the annunciate and
 * replay settings, in the same shape as LiveAccessRepository. Each method builds a JSON body,
 * calls LiveApi, then composes netWorkSchedulers with handleNullableResponse. Its only state is
 * the injected api.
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

class LiveRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)

    private val api: LiveApi by instance()

    fun liveList(identifier: String, keyword: String): Observable<LiveListResponse> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("keyword", keyword)
        // keyword is sent exactly as given, including when it is empty. No filtering happens on
        // the client.
        return api.listLives(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun liveEntry(identifier: String): Observable<LiveEntryResponse> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        return api.visitCircle(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun openLivePreView(liveId: String, operateMemberId: String, annunciateStatus: Int): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        json.addProperty("operateMemberId", operateMemberId)
        // The status Int is passed through unchanged under the snake_case key annunciate_status,
        // next to the camelCase keys.
        json.addProperty("annunciate_status", annunciateStatus)
        return api.operateAnnunciate(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun openLiveReplay(liveId: String, operateMemberId: String, replayStatus: Int): Observable<Void> {
        val json = JsonObject()
        json.addProperty("liveId", liveId)
        json.addProperty("operateMemberId", operateMemberId)
        // The body has the same shape as in openLivePreView, with replay_status in place of
        // annunciate_status, and it goes to operateReplay.
        json.addProperty("replay_status", replayStatus)
        return api.operateReplay(buildRequestBody(json))
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    /**
     * This duplicates the helper in LiveAccessRepository, so a change to body encoding or media
     * type has to be made in both places.
     */
    private fun buildRequestBody(json: JsonObject): RequestBody {
        return RequestBody.create(AppUrlConfig.jsonMediaType, json.toString())
    }
}
