/*
 * Retrofit endpoints for the user's wallet: balance, withdrawal, binding and unbinding an Alipay
 * account, converting money, Alipay recharge, recharge items, the bill list and a single bill, and
 * order lookup. Request model objects are serialized by the Retrofit converter, while withdraw,
 * the bill paging and the lookups send plain query values. Calls typed Response<Void> have no body
 * to read, so callers can judge the result only from the HTTP status. Convert returns an updated
 * MyWalletResponse, the same type getWallet returns.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.request.BindAlipayRequest
import com.renrorel.german.api.request.ExChangeMoneyRequestModel
import com.renrorel.german.api.request.MyBillListResponse
import com.renrorel.german.api.request.MyWalletResponse
import com.renrorel.german.api.request.RechargeListResponse
import com.renrorel.german.api.request.WxPayRequestModel
import com.renrorel.german.api.response.GetAliPayInfoResponse
import com.renrorel.german.api.response.OrderQueryResponse
import com.renrorel.german.api.response.WithdrawResponse
import com.renrorel.german.model.po.Bill
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Withdraw is a GET that sends the amount as an Int query value. getBillList takes page and
 * per_page as strings with no defaults, so every caller must pass both.
 */
interface WalletApi {
    /**
     * 我的钱包
     */
    @GET("v2/user/wallet")
    fun getWallet(): Observable<Response<MyWalletResponse>>

    /**
     * 提现
     */
    @GET("v2/alipay_payments/withdraw")
    fun withdraw(@Query("amount") amount: Int): Observable<Response<WithdrawResponse>>

    /**
     * 绑定支付宝
     */
    @POST("v2/alipay/account/bind")
    fun bindAlipay(@Body request: BindAlipayRequest): Observable<Response<Void>>

    /**
     * 钱包兑换
     */
    @POST("v2/user/wallet/convert")
    fun convertMoney(@Body request: ExChangeMoneyRequestModel): Observable<Response<MyWalletResponse>>

    /**
     * 充值
     */
    @POST("v2/recharge/alipay")
    fun rechargeAlipay(@Body body: WxPayRequestModel): Observable<Response<GetAliPayInfoResponse>>

    /**
     * 充值列表
     */
    @GET("v2/recharge/recharge_items")
    fun getRechargeItems(@Query("channel") channel: String): Observable<Response<RechargeListResponse>>

    /**
     * 账单列表
     */
    @GET("v2/wallet/fund_flows/list")
    fun getBillList(@Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<MyBillListResponse>>

    /**
     * 解绑支付宝
     */
    @POST("v2/alipay/account/unbind")
    fun unbindAlipay(@Body body: BindAlipayRequest): Observable<Response<Void>>

    /**
     * 查询订单
     */
    @GET("v2/recharge/order/query")
    fun queryOrder(@Query("order_no") orderNo: String): Observable<Response<OrderQueryResponse>>

    /**
     * 账单详情
     */
    @GET("v2/wallet/fund_flows/detail")
    fun getBillDetail(@Query("number") number: String): Observable<Response<Bill>>
}
