/*
 * Exposes the two share endpoints of ShareApi as Rx Observables that emit a ShareInfo. Each call
 * resolves the API from the Kodein container, applies the applyNetSchedulers transformer and lifts
 * the stream through liftHandleResult, so both methods deliver the same handled result type.
 */
package com.renrorel.german.share

import android.content.Context
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.liftHandleResult
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.utils.json2RequestBody as buildJsonRequestBody
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class ShareApiRepository : KodeinAware {

    /**
     * The container comes from the application object, so MyApp.instance must be set before api is
     * first used.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance as Context)
    private val api: ShareApi by instance()

    fun fetchSubjectShare(id: String): Observable<ShareInfo> {
        return api.getShareSubject(id).applyNetSchedulers()
                .lift(liftHandleResult())
    }

    fun fetchTopicShare(identifier: String, id: String, shareType: String): Observable<ShareInfo> {
        // The request body is a JSON object with exactly three string properties, turned into a
        // request body by buildJsonRequestBody.
        return api.postShareContent(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            addProperty("id", id)
            addProperty("shareType", shareType)
        }).applyNetSchedulers()
                .lift(liftHandleResult())
    }
}
