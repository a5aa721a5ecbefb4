/*
 * Builds and sends the request that gives VIP status to a member. giveVip packs the identifier,
 * the member id and a JSON-serialized GiveVipRequest into one JSON body and posts it through
 * VipApi. The result goes to the shared success and error consumer singletons. The caller receives
 * the Disposable and manages its lifetime.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.network.api.VipApi
import com.renrorel.german.network.loadingTransformer as delayedLoadingTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.disposables.Disposable
import okhttp3.RequestBody
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class GiveVipRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val vipApi: VipApi by instance()

    fun giveVip(identifier: String, userId: String, giveVipRequest: GiveVipRequest): Disposable {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("given_member_id", userId)
        val vipJson = Gson().toJson(giveVipRequest)
        // given_vip is added as a string holding JSON, not as a nested object, so the body carries
        // it escaped inside the outer object.
        json.addProperty("given_vip", vipJson)

        return vipApi.donateVip(RequestBody.create(AppUrlConfig.jsonMediaType, json.toString()))
            .compose(delayedLoadingTransformer())
            .compose(handleResponse())
            .subscribe(GiveVipSuccessConsumer.instance, GiveVipErrorConsumer.instance)
    }

}
