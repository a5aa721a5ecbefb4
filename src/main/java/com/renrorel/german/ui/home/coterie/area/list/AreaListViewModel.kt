/*
 * Exposes the repository's LiveData as read-only views and forwards each load request to it
 * unchanged. The nested factory builds every view model with a fresh AreaListRepository.
 */
package com.renrorel.german.ui.home.coterie.area.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.model.Partition
import com.renrorel.german.utils.PagedList

class AreaListViewModel(private val repository: AreaListRepository) : ViewModel() {

  /**
   * These are the same objects the repository posts to, typed as LiveData so that only the
   * repository can set them.
   */
  val partitions: LiveData<PagedList<Partition>> = repository.partitions
  val totalCount: LiveData<Int> = repository.totalCount

  fun loadAreas(identifier: String, page: Int) {
    repository.loadAreas(identifier, page)
  }

  class AreaListViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
      // The unchecked cast returns an AreaListViewModel whatever modelClass is requested.
      return AreaListViewModel(AreaListRepository()) as T
    }
  }

}
