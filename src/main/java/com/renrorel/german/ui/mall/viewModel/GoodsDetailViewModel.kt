/*
 * Loads a goods detail, then loads its description from the URL that the detail carries, and
 * fetches share info when asked. The detail and the description arrive through separate LiveData,
 * so observers may see the detail before the description, or without it.
 */
package com.renrorel.german.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.mall.model.GoodsDesc
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository
import io.reactivex.functions.Consumer

class GoodsDetailViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()

    val goodsInfoLiveData = MutableLiveData<GoodsInfo>()
    val goodsDescLiveData = MutableLiveData<GoodsDesc>()
    val loadingLiveData = MutableLiveData<Boolean>()


    fun loadGoodsDetail(goodsInfoId: String) {
        autoDispose(goodsRepository.goodsDetail(goodsInfoId).subscribe({
            goodsInfoLiveData.postValue(it)
            // The description request starts only when descRequestUrl is non-null. A failure of
            // the detail request posts true to loadingLiveData, and the description is never
            // requested.
            it.descRequestUrl?.let { loadGoodsDesc(it) }
        }, {
            loadingLiveData.postValue(true)
        }))
    }

    private fun loadGoodsDesc(url: String) {
        // Errors from the description request are discarded by DetailErrorIgnoringConsumer.
        autoDispose(goodsRepository.goodsDesc(url).subscribe({
            goodsDescLiveData.postValue(it)
        }, DetailErrorIgnoringConsumer))
    }

    /**
     * 获取分享信息
     */
    fun getShareInfo(identifier: String, id: String, result: (ShareInfo) -> Unit) {
        // The result callback runs only on success. On failure, ShareErrorIgnoringConsumer drops
        // the error and the callback is never called.
        autoDispose(goodsRepository.goodsShareInfo(identifier, id).subscribe({
            result(it)
        }, ShareErrorIgnoringConsumer))
    }


    /**
     * 错误处理
     */
    private object DetailErrorIgnoringConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {

        }
    }

    /**
     * 错误处理
     */
    private object ShareErrorIgnoringConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {

        }
    }

}
