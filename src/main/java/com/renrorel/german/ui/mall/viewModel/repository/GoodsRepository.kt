/*
 * Wraps the injected mall API so that goods can be parsed, recognised from text, added, edited,
 * listed, put on or off the shelf, reordered, loaded in detail, tracked for analytics and shared.
 * Most methods pack their arguments into a JsonObject turned into a request body, call the
 * matching API method, then apply netWork() and lift(liftHandleResult(...)) so callers receive an
 * Observable of the typed result. fetchJson is the exception: it bypasses the API and bridges a
 * raw OkHttp callback into an Observable through a captured emitter.
 */
package com.renrorel.german.ui.mall.viewModel.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.network.api.MallApi as GoodsApi
import com.renrorel.german.network.liftHandleResult
import com.renrorel.german.network.netWorkSchedulers as netWork
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.mall.model.GoodsDesc
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsListResponse
import com.renrorel.german.ui.mall.model.JudgeText
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.json2RequestBody as buildJsonRequestBody
import com.renrorel.german.utils.logErrorDefaultTag
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein
import org.kodein.di.generic.instance

class GoodsRepository : KodeinAware {

    /**
     * The Kodein container comes from the application instance, and api is resolved through it by
     * delegation the first time a method uses it.
     */
    override val kodein by kodein(MyApp.instance)
    private val api by instance<GoodsApi>()


    //解析商品信息
    fun parseGoods(identifier: String, taoCommand: String, userWarning: Boolean): Observable<GoodsInfo> {
        // userWarning is passed straight through as liftHandleResult's userWaning flag, with
        // dealErrorWithSelf set to true; the other parse-style calls keep liftHandleResult's
        // defaults.
        return api.parseGoods(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            addProperty("taoCommand", taoCommand)
        })
            .netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true, userWaning = userWarning))
    }

    //商品描述 自动识别
    fun judgeText(text: String): Observable<JudgeText> {
        return api.judgeText(JsonObject().buildJsonRequestBody {
            addProperty("text", text)
        }).netWork()
            .lift(liftHandleResult())
    }

    //直接通过网络请求到json
    fun fetchJson(url: String): Observable<String> {
        // The emitter is shared between the OkHttp callback and the Observable.create lambda. It
        // stays null until someone subscribes, and each new subscription replaces it, so only the
        // latest subscriber receives the callback's result.
        var emitter: ObservableEmitter<String>? = null
        // The request is enqueued as soon as fetchJson is called, not on subscription. Its
        // callbacks run on OkHttp's dispatcher thread, so the result reaches a subscriber only if
        // one subscribed before the response or failure arrived.
        OkHttpClient().newCall(Request.Builder()
            .url(url)
            .build()
        ).enqueue(object : Callback {
            // Failures are passed to the current subscriber as an error, if one is subscribed.
            override fun onFailure(call: Call, e: IOException) {
                emitter?.let { if (!it.isDisposed) it.onError(e) }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body's content is read and emitted as it is; onComplete is never sent after it.
                val json = response.body()!!.string()
                "json = $json".logErrorDefaultTag()
                emitter?.onNext(json)
            }
        })
        // The create lambda does no work of its own; it only stores the emitter for the callback
        // to use later.
        return Observable.create {
            emitter = it
        }
    }

    //把解析好的json提交给后台
    fun analysisJson(identifier: String, json: String): Observable<GoodsInfo> {
        return api.analysisJson(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            addProperty("json", json)
        })
            .netWork()
            .lift(liftHandleResult())
    }

    /**
     * switchStatus is sent exactly as the caller gives it, and the Void result only signals that
     * the call finished.
     */
    fun switchMall(identifier: String, switchStatus: String) : Observable<Void> {
        return api.switchMall(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            addProperty("switchStatus", switchStatus)
        })
            .netWork()
            .lift(liftHandleResult())
    }

    //添加商品
    fun addGoods(goodsInfo: GoodsInfo): Observable<GoodsInfo> {
        return api.addGoods(goodsInfo)
            .netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    //编辑商品
    fun editGoods(goodsInfo: GoodsInfo): Observable<GoodsInfo> {
        return api.editGoods(goodsInfo)
            .netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    //商品列表
    fun goodsList(identifier: String): Observable<GoodsListResponse> {
        return api.goodGoodsList(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            // openPage is fixed to false, so every list request sends the same paging flag
            // whatever the caller passes.
            addProperty("openPage", false)
        }).netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    /**上下架**/
    fun upDownShelfGoods(identifier: String, goodsInfoIds: List<String>): Observable<Void> {
        return api.upDownShelfGoods(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            // The id list is encoded as a JSON string nested inside the body. For example, ids a
            // and b become the string property ["a","b"], not a JSON array. upDownStatus is always
            // 0 here.
            addProperty("ids", AppConfig.gson.toJson(goodsInfoIds))
            addProperty("upDownStatus", 0)
        }).netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * 编辑商品排序顺序
     * **/
    fun editGoodsSort(identifier: String, goodsInfoIds: List<GoodsInfo>): Observable<Void> {
        return api.editGoodsSort(JsonObject().buildJsonRequestBody {
            addProperty("identifier", identifier)
            // Only goodsInfoId is taken from each item, in list order, so the order of
            // goodsInfoIds is the sort order the server receives; it is encoded as a string in the
            // same way as upDownShelfGoods.
            addProperty("ids", AppConfig.gson.toJson(goodsInfoIds.map { it.goodsInfoId }))
        }).netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    //获取商品详情
    fun goodsDetail(goodsInfoId: String): Observable<GoodsInfo> {
        return api.goodsDetail(JsonObject().buildJsonRequestBody {
            addProperty("goodsInfoId", goodsInfoId)
        }).netWork()
            .lift(liftHandleResult())
    }

    //获取商回显详情
    fun goodsEchoDetail(goodsInfoId: String, identifier: String): Observable<GoodsInfo> {
        return api.goodsEchoDetail(JsonObject().buildJsonRequestBody {
            addProperty("goodsInfoId", goodsInfoId)
            addProperty("identifier", identifier)
        }).netWork()
            .lift(liftHandleResult())
    }

    //商品分析点击浏览记录
    fun mallAnalysis(identifier: String, goodsInfoId: String): Observable<Void>{
        return api.mallAnalysis(JsonObject().buildJsonRequestBody {
            addProperty("goodsInfoId", goodsInfoId)
            addProperty("identifier", identifier)
            // mallAnalysis and mallClickAnalysis call the same endpoint and differ only in
            // buriedPointType: 0 here, 1 for clicks. Both pass userWaning as false.
            addProperty("buriedPointType", 0)
        }).netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true, userWaning = false))
    }

    //商品分析点击商品记录
    fun mallClickAnalysis(identifier: String, goodsInfoId: String): Observable<Void>{
        return api.mallAnalysis(JsonObject().buildJsonRequestBody {
            addProperty("goodsInfoId", goodsInfoId)
            addProperty("identifier", identifier)
            addProperty("buriedPointType", 1)
        }).netWork()
            .lift(liftHandleResult(dealErrorWithSelf = true, userWaning = false))
    }

    //获取商品描述
    fun goodsDesc(url: String) : Observable<GoodsDesc>{
        // The url is handed to the API as a plain argument rather than wrapped in a JSON body.
        return api.goodsDesc(url)
            .netWork()
            .lift(liftHandleResult())
    }

    fun getShareInfo(identifier: String, id: String): Observable<ShareInfo> {
        // identifier and id go to the API as separate arguments rather than as a JSON body.
        return api.shareGoods(identifier, id)
            .netWork()
            .lift(liftHandleResult())
    }

}
