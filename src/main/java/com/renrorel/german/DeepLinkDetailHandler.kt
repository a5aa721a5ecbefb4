/*
 * Routes a loaded coterie detail response to a screen, and is used as a plain function. A
 * non-expired me entry opens the detail screen directly. An expired one first fetches the topic
 * and lets TopicExpiryConsumer decide, using this handler's identifier, topicId and activity. With
 * no me entry, the preview screen starts, followed by the detail screen when the space preview
 * equals "all".
 */
package com.renrorel.german

import android.content.Intent

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity

import io.reactivex.functions.Consumer

internal class DeepLinkDetailHandler(
    val identifier: String,
    val topicId: String,
    private val thisApply: Intent,
    val activity: NewHomeActivity
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        handleCoterieDetail(coterieDetail)
    }

    private fun handleCoterieDetail(coterieDetail: CoterieDetailResponse) {
        coterieDetail.me?.apply {
            if (expired) {
                // Fetch errors go to an empty consumer, so a failed request leads to no
                // navigation. The subscription is bound to the activity's lifecycle.
                TopicRequest.getTopics(identifier, topicId)
                    .applyNetSchedulers()
                    .compose(handleResponse(identifier))
                    .subscribe(TopicExpiryConsumer(this, this@DeepLinkDetailHandler, coterieDetail), Consumer<Throwable> {})
                    .bindToActivityLifecycle(activity)
            } else {
                CoterieDetailActivity.launch(activity, identifier, topicId)
            }
        } ?: run {
            thisApply.also {
                NewCoteriePreviewActivity.start(activity, coterieDetail)
                coterieDetail.space?.preview?.takeIf { preview -> preview == "all" }?.let {
                    CoterieDetailActivity.launch(activity, identifier, topicId)
                }
            }
        }
    }
}
