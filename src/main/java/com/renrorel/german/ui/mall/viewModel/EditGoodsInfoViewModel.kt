/*
 * Loads one goods item for editing and saves it back, choosing between the edit and add endpoints
 * of GoodsRepository. Results reach the screen only through the LiveData fields, because no method
 * returns a value.
 */
package com.renrorel.german.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

class EditGoodsInfoViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()

    val goodsInfoLiveData = MutableLiveData<GoodsInfo>()
    val editLiveData = MutableLiveData<GoodsInfo>()
    val addLiveData = MutableLiveData<GoodsInfo>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val successLiveData = MutableLiveData<Boolean>()

    /**
     * Errors go to EditErrorIgnoringConsumer, which discards them, so goodsInfoLiveData is simply
     * never posted when the request fails.
     */
    fun fetchGoodsInfo(goodsInfoId: String, identifier: String) {
        autoDispose(goodsRepository.goodsEchoDetail(goodsInfoId, identifier).subscribe({
            goodsInfoLiveData.postValue(it)
        }, EditErrorIgnoringConsumer))
    }

    fun saveGoodsInfo(goodsInfo: GoodsInfo) {
        // A non-null goodsInfoId marks an existing item, which goes to editGoods; otherwise
        // addGoods runs. On either path a failure posts true to loadingLiveData.
        if (goodsInfo.goodsInfoId != null) {
            autoDispose(goodsRepository.editGoods(goodsInfo)
                .subscribe({
                    editLiveData.postValue(it)
                }, {
                    loadingLiveData.postValue(true)
                }))
        } else {
            autoDispose(goodsRepository.addGoods(goodsInfo)
                .subscribe({
                    // The add result's existStatus picks the outcome. A value of 0 or null posts
                    // to editLiveData, as an edit would. A value of 1 shows the already-exists
                    // toast and posts true to loadingLiveData. A value of 2 posts to addLiveData
                    // and then posts true to successLiveData.
                    when (it.existStatus) {
                        0 -> editLiveData.postValue(it)
                        1 -> {
                            ToastUtils.show(R.string.goods_edit_exist.getString())
                            loadingLiveData.postValue(true)
                        }
                        2 -> {
                            addLiveData.postValue(it)
                            successLiveData.postValue(true)
                        }
                        null -> editLiveData.postValue(it)
                    }
                }, {
                    loadingLiveData.postValue(true)
                }))
        }

    }

    /**
     * 错误处理
     */
    private object EditErrorIgnoringConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {

        }
    }
}
