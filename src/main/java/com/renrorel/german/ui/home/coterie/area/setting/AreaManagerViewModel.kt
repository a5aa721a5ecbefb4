/*
 * Exposes the repository's admins LiveData read-only and forwards loadAdmins to it. The nested
 * factory constructs the view model with a new AreaManagerRepository every time.
 */
package com.renrorel.german.ui.home.coterie.area.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.PagedList

class AreaManagerViewModel(private val repository: AreaManagerRepository) : ViewModel() {

  val admins: LiveData<PagedList<UserInfo>> = repository.admins

  fun loadAdmins(identifier: String, partId: String, page: Int) {
    repository.loadAdmins(identifier, partId, page)
  }

  class AreaManagerViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
      // The unchecked cast returns an AreaManagerViewModel whatever modelClass is requested.
      return AreaManagerViewModel(AreaManagerRepository()) as T
    }
  }

}
