/*
 * Forwards each CoterieState to the fragment inside the fragment's own coroutine scope. A
 * me-update action refreshes the member data, and a sync action re-syncs the coterie with the flag
 * set to true. Every other action is ignored.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.CoterieAction
import com.renrorel.german.CoterieState
import io.reactivex.functions.Consumer
import kotlinx.coroutines.launch

class StateConsumer(private val fragment: CoterieFragment) : Consumer<CoterieState> {
    override fun accept(t: CoterieState) {
        fragment.launch {
            when (t.coterieAction) {
                is CoterieAction.CoterieMeUpdate -> {
                    fragment.updateMe(t.coterieDetailResponse)
                }
                is CoterieAction.CoterieSync -> {
                    fragment.syncCoterie(t.coterieDetailResponse, true)
                }
                else -> {}
            }
        }
    }
}
