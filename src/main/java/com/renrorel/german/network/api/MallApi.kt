/*
 * Declares the Retrofit endpoints for mall goods: adding, editing, sorting, parsing, listing,
 * shelving, click counting and sharing. addGoods and editGoods send a GoodsInfo serialized by the
 * converter and receive one back, while most other calls take a caller-built RequestBody. Each
 * result is wrapped in Response, so HTTP error statuses must be checked on the value.
 */
package com.renrorel.german.network.api

import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.mall.model.GoodsDesc
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.GoodsListResponse
import com.renrorel.german.ui.mall.model.JudgeText
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface MallApi {


    // 上架商品
    @POST("v3/mall/addGoods")
    fun addGoods(@Body goodsInfo: GoodsInfo): Observable<Response<GoodsInfo>>

    /**
     * Same body and result type as addGoods, sent to the edit path.
     */
    @POST("v3/mall/editGoods")
    fun editGoods(@Body goodsInfo: GoodsInfo): Observable<Response<GoodsInfo>>

    @POST("v3/mall/editGoodsSort")
    fun editGoodsSort(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 获取商品描述信息
     */
    @GET()
    fun getGoodsDesc(
        @Url url: String
    ): Observable<Response<GoodsDesc>>

    /**
     * 解析html
     */
    @POST("v3/mall/analysisJson")
    fun analysisJson(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    /**
     * 开关好物
     */
    @POST("v3/mall/openCloseHaoWu")
    fun toggleHaoWu(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 获取好物的列表
     */
    @POST("v3/mall/haowuList")
    fun getHaoWuList(@Body body: RequestBody): Observable<Response<GoodsListResponse>>

    @POST("v3/mall/taoCommand")
    fun createTaoCommand(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    @POST("v3/mall/judgeText")
    fun judgeText(@Body body: RequestBody): Observable<Response<JudgeText>>

    /**
     * getDetail and getEchoDetail both return GoodsInfo from a caller-built body; only the path
     * differs.
     */
    @POST("v3/mall/getDetail")
    fun getDetail(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    /**
     * 上下架商品
     */
    @POST("v3/mall/upDownShelfGoods")
    fun upDownShelfGoods(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 浏览次数
     */
    @POST("v3/mall/browseClicksAnalysis")
    fun recordBrowseClicks(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/mall/getEchoDetail")
    fun getEchoDetail(@Body body: RequestBody): Observable<Response<GoodsInfo>>

    /**
     * The only call here using query parameters. Both values are percent-encoded by Retrofit, and
     * the result is a ShareInfo.
     */
    @GET("v3/mall/shareGoods")
    fun shareGoods(@Query("identifier") identifier: String, @Query("goodsInfoId") goodsInfoId: String): Observable<Response<ShareInfo>>
}
