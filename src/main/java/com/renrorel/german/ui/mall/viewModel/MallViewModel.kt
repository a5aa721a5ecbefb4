/*
 * Wraps GoodsRepository's reactive calls for the mall screen, tying each subscription to this view
 * model through bindToViewModel. Goods from loadGoods reach observers through goodsInfo, while the
 * other calls pass their results straight to a caller-supplied callback. Only loadGoods reports
 * failures, by posting null.
 */
package com.renrorel.german.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.JudgeText
import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.german.ui.mall.viewModel.repository.requestUrl

class MallViewModel : RxViewModel() {

    private val repository = GoodsRepository()
    /**
     * Holds the latest parse result; null means nothing has loaded yet or the last loadGoods call
     * failed.
     */
    private val goodsLiveData = MutableLiveData<GoodsInfo?>()
    val goodsInfo
        get() = goodsLiveData

    fun loadGoods(identifier: String, taoCommand: String, refresh: Boolean = true) {
        repository.parseGoods(identifier, taoCommand, refresh).subscribe({
            // postValue accepts values from any thread and delivers them to observers on the main
            // thread.
            goodsLiveData.postValue(it)
        }, {
            goodsLiveData.postValue(null)
        }).bindToViewModel(this);
    }

    fun judgeText(text: String, result: (JudgeText) -> Unit) {
        repository.judgeText(text).subscribe({
            result.invoke(it)
        }, {

        }).bindToViewModel(this)
    }

    fun requestUrl(url: String, result: (String) -> Unit) {
        repository.requestUrl(url).subscribe({
            result.invoke(it)
        }, {

        }).bindToViewModel(this)
    }

    fun parseJson(identifier: String, json: String, result: (GoodsInfo) -> Unit) {
        repository.analysisJson(identifier, json).subscribe({
            result.invoke(it)
        }, {

        }).bindToViewModel(this)
    }

    fun switchMall(identifier: String, switchStatus: String, result: () -> Unit) {
        repository.switchMall(identifier, switchStatus).subscribe({

        }, {

        }, {
            // This lambda is the completion handler, so a failed switch never invokes result.
            result.invoke()
        }).bindToViewModel(this)
    }
}
