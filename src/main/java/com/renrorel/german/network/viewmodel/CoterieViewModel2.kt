/*
 * Loads the space list from a repository and hands each successful result to a caller callback,
 * while errors are dropped. The subscription is passed, together with this view model, to the
 * imported autoDispose helper.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository

class CoterieViewModel2 : RxViewModel() {
    private val repository = CoterieRepository()

    fun loadRecommendations(block: (SpaceListResponse) -> Unit) {
        repository.getSpaceList()
            .subscribe(
                RecommendConsumer(block),
                RecommendErrorIgnorer
            ).bindToViewModel(this)
    }
}
