/*
 * Issues VIP requests for a coterie and publishes their results through four LiveData fields,
 * which VipViewModel exposes directly. Each public method starts one VipApi call, sends success
 * and error to a consumer, and returns the Disposable for the caller to manage. The consumers are
 * inner classes, so they write to the LiveData of the repository that made the call. The detail
 * path also writes the received VIP data back into the coterie cache.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.VipCoterie
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.model.VipPrices
import com.renrorel.german.network.api.VipApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.loadingTransformer as delayedLoadingTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.logDebug
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import okhttp3.RequestBody
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class VipRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)

    private val vipApi: VipApi by instance()

    /**
     * Set by VipPricesSuccessConsumer on success; an error leaves its value unchanged.
     */
    val vipPricesLiveData = MutableLiveData<VipPrices>()
    /**
     * Posted by VipDetailSuccessConsumer; postValue allows the write from any thread.
     */
    val vipDetailLiveData = MutableLiveData<VipDetail>()
    /**
     * True after a successful purchase, false after a failed one.
     */
    val buyResultLiveData = MutableLiveData<Boolean>()
    /**
     * True or false after the number request succeeds or fails.
     */
    val numberResultLiveData = MutableLiveData<Boolean>()

    /**
     * The identifier also goes to the success consumer, which uses it to find the cached coterie.
     */
    fun vipDetail(identifier: String): Disposable {
        return vipApi.getVipDetail(identifier)
            .applyNetSchedulers()
            .compose(handleResponse())
            .subscribe(VipDetailSuccessConsumer(identifier), VipDetailErrorConsumer.instance)
    }

    /**
     * Unlike vipDetail, this call passes the identifier to handleResponse.
     */
    fun getVipPrices(identifier: String, vipId: String): Disposable {
        return vipApi.getVipPrices(identifier, vipId)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe(VipPricesSuccessConsumer(), VipPricesErrorConsumer.instance)
    }

    /**
     * Key names are sent exactly as written and must match what the server reads.
     */
    fun buyVip(identifier: String, vip_id: String, pirce_id: String, currency: String): Disposable {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("vip_id", vip_id)
        json.addProperty("pirce_id", pirce_id)
        json.addProperty("currency", currency)

        // Uses the loading transformer instead of applyNetSchedulers, unlike vipDetail and
        // getVipPrices.
        return vipApi.purchaseVip(RequestBody.create(AppUrlConfig.jsonMediaType, json.toString()))
            .compose(delayedLoadingTransformer())
            .compose(handleResponse(identifier))
            .subscribe(BuySuccessConsumer(), BuyErrorConsumer())
    }

    fun sendVerifyNumber(number: String): Disposable {

        // Sends the number as a one-field JSON body, built by the json2RequestBody lambda, to the
        // refundVip endpoint.
        return vipApi.refundVip(JsonObject().jsonToRequestBodyApplied(){
            addProperty("number", number)
        }).compose(delayedLoadingTransformer())
            .compose(handleResponse())
            .subscribe(NumberSuccessConsumer(), NumberErrorConsumer())
    }

    /**
     * The cast throws ClassCastException if the stream emits anything other than VipPrices.
     */
    inner class VipPricesSuccessConsumer() : Consumer<Any> {

        override fun accept(t: Any) {
            handleVipPrices(t as VipPrices)
        }

        private fun handleVipPrices(vipPrices: VipPrices) {
            vipPricesLiveData.value = vipPrices
        }
    }

    /**
     * Keeps the identifier given to vipDetail so the response can be matched to its cached
     * coterie.
     */
    inner class VipDetailSuccessConsumer: Consumer<Any> {

        private var identifier: String? = null
        constructor(identifier: String) {
            this.identifier = identifier
        }

        override fun accept(t: Any) {
            handleVipDetail(t as VipDetail)
        }
        private fun handleVipDetail(vipDetail: VipDetail) {
            // postValue queues the update for the main thread, so observers may see it after the
            // cache write below.
            vipDetailLiveData.postValue(vipDetail)

            val coterieIdentifier = identifier
            // The only constructor always sets the identifier, so this non-null assertion holds.
            var coterieDetail = SingleCoterieCache.instance.getCoterie(coterieIdentifier!!)

            // Only a coterie that is already cached gets the new VIP data written back
            FeedCoterieCacheWriter.saveCoterieDetail(identifier!!, coterieDetail?.also {
                // Changes the object returned by getCoterie before saving it: vip is rebuilt from
                // the detail and vipDetail holds the raw response.
                it.vip = VipCoterie.convert(vipDetail)
                it.vipDetail = vipDetail
            } ?: return)
        }
    }

    /**
     * Logs the raw response and sets buyResultLiveData to true; setValue must run on the main
     * thread.
     */
    inner class BuySuccessConsumer : Consumer<Any> {

        override fun accept(t: Any) {
            handleBuyResponse(t as JsonObject)
        }

        private fun handleBuyResponse(json: JsonObject) {
            logDebug("buyVip", "succeed " + json)
            buyResultLiveData.value = true
        }
    }

    /**
     * Sets numberResultLiveData to true; the response is cast but not read.
     */
    inner class NumberSuccessConsumer : Consumer<Any> {

        override fun accept(t: Any) {
            handleNumberResponse(t as JsonObject)
        }

        private fun handleNumberResponse(json: JsonObject) {
            numberResultLiveData.value = true
        }
    }

    /**
     * Any error sets numberResultLiveData to false, so observers see only a pass or fail flag.
     */
    inner class NumberErrorConsumer : Consumer<Any> {

        override fun accept(t: Any) {
            handleNumberError(t as Throwable)
        }

        private fun handleNumberError(e: Throwable) {
            numberResultLiveData.value = false
        }
    }

    /**
     * Logs a fixed failure message without the error details and sets buyResultLiveData to false.
     */
    inner class BuyErrorConsumer : Consumer<Any> {

        override fun accept(t: Any) {
            handleBuyError(t as Throwable)
        }

        private fun handleBuyError(e: Throwable) {
            logDebug("buyVip", "failed")
            buyResultLiveData.value = false
        }
    }
}
