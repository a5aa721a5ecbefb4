/*
 * Holds the good-goods list for one identifier in goodsListLiveData and keeps it in step with
 * delete, reorder, add and update calls. Delete and save go to the server through GoodsRepository;
 * they ignore any emitted items and act only on completion, when they change or replace the cached
 * list and post it again. Local add and update change the cached list in place without calling the
 * server.
 */
package com.renrorel.german.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class GoodGoodsListViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()

    val goodsListLiveData = MutableLiveData<MutableList<GoodsInfo>>()
    val successLiveData = MutableLiveData<Boolean>()
    val deleteLiveData = MutableLiveData<Boolean>()
    val saveLiveData = MutableLiveData<Boolean>()
    val loadingLiveData = MutableLiveData<Boolean>()


    fun loadGoodsList(identifier: String) {
        autoDispose(goodsRepository.goodGoodsList(identifier).subscribe({ response ->
            goodsListLiveData.postValue(response.items)
            successLiveData.postValue(true)
        }, {
            // If a list is already shown, a failure only posts false to successLiveData. If no
            // list has been loaded yet, it posts an empty list so that observers still receive a
            // value.
            val data = goodsListLiveData.value
            if (data != null) successLiveData.postValue(false)
            else goodsListLiveData.postValue(arrayListOf())
        }))

    }

    fun deleteGoods(identifier: String, goodsInfoIds: List<String>) {
        autoDispose(goodsRepository.deleteGoods(identifier, goodsInfoIds)
                .subscribe(DeleteResultConsumer, {
                    deleteLiveData.postValue(false)
                }, Action {
                    // On completion, every cached item whose goodsInfoId is in goodsInfoIds is
                    // removed; for example, ids [a, b] applied to [a, c, b] leave [c]. The same
                    // list object is then posted again. If no list was loaded, neither the list
                    // nor deleteLiveData is posted.
                    val data = goodsListLiveData.value
                    if (data != null) {
                        val deleteData = arrayListOf<GoodsInfo>()
                        goodsInfoIds.forEach {
                            deleteData.addAll(data.filter { info -> info.goodsInfoId == it })
                        }
                        data.removeAll(deleteData)
                        goodsListLiveData.postValue(data)
                        deleteLiveData.postValue(true)
                        ToastUtils.showSuccess(R.string.delete_topic_succeed.getString())
                    }
                }))
    }


    fun saveGoods(identifier: String, goodsInfos: MutableList<GoodsInfo>) {
        autoDispose(goodsRepository.editGoodsSort(identifier, goodsInfos)
                .subscribe(SaveResultConsumer, {
                    saveLiveData.postValue(false)
                }, Action {
                    // After the sort is saved, goodsInfos itself becomes the cached list, in the
                    // order it was passed in.
                    goodsListLiveData.postValue(goodsInfos)
                    saveLiveData.postValue(true)
                    ToastUtils.showSuccess(R.string.save_success.getString())
                })
        )

    }

    /**
     * 手动加入
     */
    fun addGoodsInfo(goodsInfo: GoodsInfo) {
        val data = goodsListLiveData.value
        // The item is inserted at the front of the existing list in place, so it appears first. If
        // there is no list yet, a new one-element list is created.
        data?.let {
            it.add(0, goodsInfo)
            goodsListLiveData.postValue(it)
        } ?: run {
            goodsListLiveData.postValue(arrayListOf(goodsInfo))
        }
    }

    /**
     * 手动更新
     */
    fun updateGoodsInfo(goodsInfo: GoodsInfo) {
        val data = goodsListLiveData.value
        data?.let {
            // Only the first item with the same goodsInfoId is replaced, and it keeps its old
            // index: updating b in [a, b, c] gives [a, b', c]. If there is no matching item or no
            // list, nothing is posted.
            val updateData = it.filter { info -> info.goodsInfoId == goodsInfo.goodsInfoId }
            updateData.firstOrNull()?.let { info ->
                val index = it.indexOf(info)
                it.remove(info)
                it.add(index, goodsInfo)
                goodsListLiveData.postValue(it)
            }
        }
    }

    /**
     *忽略返回结果
     */
    private object DeleteResultConsumer : Consumer<Void> {
        private fun consumeResult(t: Void?) {

        }

        override fun accept(t: Void?) {
            consumeResult(t)
        }
    }

    /**
     *忽略返回结果
     */
    private object SaveResultConsumer : Consumer<Void> {
        private fun consumeResult(t: Void?) {

        }

        override fun accept(t: Void?) {
            consumeResult(t)
        }
    }
}
