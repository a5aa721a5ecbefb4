/*
 * Looks up playback info for a video. It builds a JSON body with Action set to GetPlayInfo and the
 * given VideoId, then sends it through VideoAuthApi, imported here as AttachmentApi. The call runs
 * on the network schedulers and passes through handleResponse.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.model.PlayAddressResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.VideoAuthApi as AttachmentApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import io.reactivex.Observable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class PlayRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)

    private val attachmentApi: AttachmentApi by instance()

    /**
     * handleResponse is called without an identifier here, unlike in the other repositories.
     */
    fun fetchPlayAddress(id: String): Observable<PlayAddressResponse> {
        return RxTransformers.applyNetSchedulers(attachmentApi.getPlayAddress(JsonObject().apply {
            addProperty("Action", "GetPlayInfo")
            addProperty("VideoId", id)
        }.jsonToRequestBody()))
            .compose(RxTransformers.handleResponse())
    }
}
