/*
 * Fetches the bill list and single bill details from the injected wallet API. Each call goes
 * through the shared network schedulers and then handleResponse.
 */
package com.renrorel.german.network.repository

import android.content.Context
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.MyBillListResponse
import com.renrorel.german.model.po.Bill
import com.renrorel.german.network.api.WalletApi
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class WalletRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance as Context)

    /**
     * Resolved lazily from the Kodein container that is found through the application instance.
     */
    private val walletApi: WalletApi by instance()

    /**
     * Pages are requested as text, with a fixed size of 20 per page.
     */
    fun getBillList( page:Int):Observable<MyBillListResponse> = (walletApi.getBillList(page.toString(), "20")).applyNetSchedulers().compose(handleResponse())

    fun getBill(id:String): Observable<Bill> = walletApi.getBillDetail(id).applyNetSchedulers().compose(handleResponse())
}
