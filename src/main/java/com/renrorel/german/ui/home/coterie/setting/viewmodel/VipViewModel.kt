/*
 * Forwards VIP requests to a VipRepository and exposes that repository's own LiveData objects, so
 * a value a consumer writes shows up here directly. loadVipDetail, loadVipPrices and buyVip each
 * bind the returned Disposable to the ViewModel through autoDispose.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.model.VipPrices
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import io.reactivex.disposables.Disposable

class VipViewModel : RxViewModel() {

    private val vipRepository = VipRepository()
    /**
     * Only vipDetailData is narrowed to read-only LiveData; the other three stay mutable.
     */
    val vipDetailData: LiveData<VipDetail> = vipRepository.vipDetailLiveData
    val vipPricesData: MutableLiveData<VipPrices> = vipRepository.vipPricesLiveData
    val buyResultData: MutableLiveData<Boolean> = vipRepository.buyResultLiveData
    val numberResultData: MutableLiveData<Boolean> = vipRepository.numberResultLiveData

    fun loadVipDetail(identifier: String) {
        val disposable = this.vipRepository.vipDetail(identifier)
        disposable.bindToViewModel(this)
    }

    fun loadVipPrices(identifier: String, vipId: String) {
        val disposable = this.vipRepository.getVipPrices(identifier, vipId)
        disposable.bindToViewModel(this)
    }

    fun buyVip(identifier: String, vip_id: String, pirce_id: String, currency: String) {
        val disposable = this.vipRepository.buyVip(identifier, vip_id, pirce_id, currency)
        disposable.bindToViewModel(this)
    }

    /**
     * Returns the Disposable instead of binding it, so the caller decides when to dispose it.
     */
    fun sendVerifyNumber(number: String): Disposable {
        return this.vipRepository.sendVerifyNumber(number)
    }
}
