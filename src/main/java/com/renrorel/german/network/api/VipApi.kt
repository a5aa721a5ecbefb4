/*
 * Fetches membership detail and prices through query parameters, and posts purchase, gift and
 * refund requests as bodies the caller builds.
 */
package com.renrorel.german.network.api

import com.google.gson.JsonObject
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.model.VipPrices
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface VipApi {

    @GET("v3/member/vipDetail")
    fun getVipDetail(@Query("identifier")identifier: String): Observable<Response<VipDetail>>

    @GET("v3/vip/vipPrices")
    fun getVipPrices(@Query("identifier")identifier: String, @Query("vipId")id: String): Observable<Response<VipPrices>>

  /**
   * These three POSTs decode the reply as a raw Gson JsonObject, so callers read whichever fields
   * they need by key.
   */
  @POST("v3/vip/purchase")
  fun purchaseVip(@Body body: RequestBody): Observable<Response<JsonObject>>


  @POST("v3/vip/donateVip")
  fun donateVip(@Body body: RequestBody): Observable<Response<JsonObject>>

  @POST("v3/vip/newRefund")
  fun refundVip(@Body body: RequestBody): Observable<Response<JsonObject>>


}
