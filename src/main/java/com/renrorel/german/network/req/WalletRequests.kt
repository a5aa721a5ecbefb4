/*
 * Forwards wallet, recharge, order and payout calls to one Retrofit service. Arguments are wrapped
 * in request models where the endpoint takes a body. Each method returns the raw Retrofit Response
 * in an Observable, so HTTP errors arrive as emitted values rather than as stream errors.
 */
package com.renrorel.german.network.req

import com.renrorel.german.api.request.BindAlipayRequest
import com.renrorel.german.api.request.ExChangeMoneyRequestModel
import com.renrorel.german.api.request.MyWalletResponse
import com.renrorel.german.api.request.RechargeListResponse
import com.renrorel.german.api.request.WxPayRequestModel
import com.renrorel.german.api.response.GetAliPayInfoResponse
import com.renrorel.german.api.response.OrderQueryResponse
import com.renrorel.german.api.response.WithdrawResponse
import com.renrorel.german.network.api.WalletApi
import com.renrorel.german.network.ApiClient
import com.renrorel.german.utils.AppUrlConfig

import io.reactivex.Observable

import retrofit2.Response

object WalletRequests {
    /**
     * Built once, on first use of the object, and shared by every method here.
     */
    private val walletApi = ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(WalletApi::class.java)

    /**
     * Sends a WxPayRequestModel through the service's rechargeAlipay call with the platform fixed
     * to "android". amount may be null and is passed on as given.
     */
    fun createWxPayOrder(type: Int, amount: Double?): Observable<Response<GetAliPayInfoResponse>> {
        return walletApi.rechargeAlipay(WxPayRequestModel(type, "android", amount))
    }

    fun exchangeMoney(amount: Double): Observable<Response<MyWalletResponse>> {
        return walletApi.convertMoney(ExChangeMoneyRequestModel(amount))
    }

    fun getRechargeList(): Observable<Response<RechargeListResponse>> {
        // The platform string is fixed to "android", matching the order request above.
        return walletApi.getRechargeItems("android")
    }

    fun getMyWallet(): Observable<Response<MyWalletResponse>> {
        return walletApi.getWallet()
    }

    fun queryOrder(no: String): Observable<Response<OrderQueryResponse>> {
        return walletApi.queryOrder(no)
    }

    /**
     * Bind and unbind take the same request model and return no body.
     */
    fun bindAlipay(body: BindAlipayRequest): Observable<Response<Void>> {
        return walletApi.bindAlipay(body)
    }

    fun unbindAlipay(body: BindAlipayRequest): Observable<Response<Void>> {
        return walletApi.unbindAlipay(body)
    }

    /**
     * amount is an Int here, while exchangeMoney takes a Double.
     */
    fun requestWithdraw(amount: Int): Observable<Response<WithdrawResponse>> {
        return walletApi.withdraw(amount)
    }

}
