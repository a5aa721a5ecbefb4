/*
 * Re-exposes JoinSpaceRepository's two LiveData objects unchanged and binds each join request's
 * Disposable to this view model through RxTransformers.bindToViewModel.
 */
package com.renrorel.german

import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel

class JoinSpaceViewModel : RxViewModel() {
    private val repository = JoinSpaceRepository()

    val joinResult = repository.joinResult
    var joinFailed = repository.joinFailed

    fun joinSpace(identifier: String, page: String, per_page: String) {
        val disposable = repository.getResponse(identifier, page, per_page)
        RxTransformers.bindToViewModel(disposable, this)
    }
}
