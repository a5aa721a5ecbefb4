/*
 * Loads one page of areas for an identifier on the IO scheduler and publishes the result through
 * two LiveData fields that observers read. On success it posts the total count and then a
 * PagedList of that page's items. On failure it posts nothing.
 */
package com.renrorel.german.ui.home.coterie.area.list

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.response.AreaListResponse
import com.renrorel.german.model.Partition
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.AreaRepository
import com.renrorel.german.utils.PagedList
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.renrorel.german.ui.base.meta

class AreaListRepository {

  val partitions: MutableLiveData<PagedList<Partition>> = MutableLiveData()
  val totalCount: MutableLiveData<Int> = MutableLiveData()

  @SuppressLint("CheckResult")
  fun loadAreas(identifier: String, page: Int) {
    AreaRepository.getAreaList(identifier, page.toString())
      .subscribeOn(Schedulers.io())
      .compose(handleResponse())
      .subscribe(Consumer<AreaListResponse> {
        totalCount.postValue(it.total)
        // The stored page is page + 1, so a caller that passes the stored page back requests the
        // next one. For example, loading page 1 stores 2, and the server's more flag says whether
        // that page exists.
        partitions.postValue(PagedList(it.data, page + 1, it.meta.more))
      }, Consumer<Throwable> {
        // load errors are ignored
      })
  }

}
