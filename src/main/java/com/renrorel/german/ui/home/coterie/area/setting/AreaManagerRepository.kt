package com.renrorel.german.ui.home.coterie.area.setting

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.PagedList

/**
 * Serves a partition's admin list from AreaDetailStore rather than the network, posting it as one
 * page with more set to false. Nothing is posted when the partition or its admins are missing, and
 * identifier is not used.
 */
class AreaManagerRepository {

  val admins = MutableLiveData<PagedList<UserInfo>>()

  fun loadAdmins(identifier: String, partId: String, page: Int) {
    AreaDetailStore[partId]?.let { areaDetail ->
      areaDetail.admins?.let {
        admins.postValue(PagedList(it, page, false))
      }
    }
  }

}
