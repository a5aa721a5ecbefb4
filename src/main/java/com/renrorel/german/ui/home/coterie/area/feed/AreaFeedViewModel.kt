/*
 * Hands the repository's LiveData to the area screen and starts its loads. Each Disposable the
 * repository returns is passed with this view model to RxTransformers.bindToViewModel. The
 * properties and the JvmName getters return the same objects. The factory builds a fresh
 * repository for each view model, so no LiveData is shared between view models.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel

class AreaFeedViewModel(private val areaFeedRepository: AreaFeedRepository) : RxViewModel() {
    /**
     * These are the repository's MutableLiveData instances, typed here as read-only LiveData.
     */
    val detail: LiveData<AreaDetail> = areaFeedRepository.detail
    val activity: LiveData<SpaceActivity> = areaFeedRepository.activity
    val noPermission: LiveData<Boolean> = areaFeedRepository.noPermission

    /* The live data under the names the area screen calls. */
    @JvmName("activityLiveData")
    fun getActivity(): LiveData<SpaceActivity> = activity

    @JvmName("detailLiveData")
    fun getDetail(): LiveData<AreaDetail> = detail

    @JvmName("noPermissionLiveData")
    fun getNoPermission(): LiveData<Boolean> = noPermission
    /**
     * Detail and activity loads run independently, and either can be called without the other.
     */
    fun loadAreaDetail(identifier: String, partitionId: String) {
        RxTransformers.bindToViewModel(areaFeedRepository.loadAreaDetail(identifier, partitionId), this)
    }

    fun loadAreaActivity(identifier: String, partitionId: String) {
        RxTransformers.bindToViewModel(areaFeedRepository.loadAreaActivity(identifier, partitionId), this)
    }

    /**
     * modelClass is ignored, and every call returns a new AreaFeedViewModel.
     */
    class ViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AreaFeedViewModel(AreaFeedRepository()) as T
        }
    }
}
