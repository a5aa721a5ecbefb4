/*
 * Hands the repository's own LiveData objects straight to observers, so whatever the repository
 * posts appears here. loadAssistants starts a request and passes its Disposable to autoDispose
 * with this view model.
 */
package com.renrorel.german

import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel

class ChatAssistantViewModel : RxViewModel() {

    private val repository = ChatAssistantRepository()

    private val assistantsLiveData = repository.getAssistants()

    private var loadingLiveData = repository.getLoading()

    fun getAssistants() = assistantsLiveData

    fun getLoading() = loadingLiveData


    fun loadAssistants(identifier: String, page: String, per_page: String){
        repository.getResponse(identifier, page, per_page).bindToViewModel(this)
    }

}
