package com.renrorel.german

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieUiAction
import kotlinx.coroutines.launch

class NewHomeActivity {

    object TopicObserver : Observer<Topic> {

        override fun onChanged(topic: Topic?) {
            handleTopic(topic)
        }

        private fun handleTopic(topic: Topic?) = Unit
    }

    /**
     * Inner class so that it can reach the activity instance for starting screens, finishing and
     * the lifecycle scope.
     */
    inner class CoterieActionObserver : Observer<Pair<CoterieUiAction, CoterieDetailResponse>> {
        override fun onChanged(it: Pair<CoterieUiAction, CoterieDetailResponse>?) {
            handleCoterieAction(it)
        }

        private fun handleCoterieAction(it: Pair<CoterieUiAction, CoterieDetailResponse>?) {
            // A null pair is ignored.
            if (it == null) return
            // Only homeSingleCoterie is acted on; every other action is ignored.
            when (it.first) {
                CoterieUiAction.homeSingleCoterie -> {
                    val response = it.second
                    // Not a member yet: show the preview screen instead of the home screen
                    if (response.me == null) {
                        NewCoteriePreviewActivity.start(this@NewHomeActivity, response)
                        // Finishing leaves the preview as the only screen, and the return skips
                        // selection and notice routing.
                        finish()
                        return
                    }

                    val selectCoterie = response.space
                    // With no space, selection and tabs are skipped, but notice routing below
                    // still runs.
                    if (selectCoterie != null) {
                        selectCoterie.selected = true
                        newHomeViewModel.selectCoterie(
                            selectCoterie,
                            isSingleCoterieShow,
                        )
                        showCoterieTabs()
                    }

                    // Tied to the activity lifecycle, so this work is cancelled when the activity
                    // is destroyed.
                    lifecycleScope.launch {
                        NoticeRouteCoroutine(response, null, this@CoterieActionObserver, it)
                    }
                }
                else -> Unit
            }
        }
    }

}
