/*
 * Loads a topic as an Observable with schedulers and coterie error handling applied. Loads a
 * coterie's detail, caches it, then branches on whether the detail carries a me. A separate
 * process-wide singleton remembers the identifier of the feed on screen.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import io.reactivex.Observable

/**
 * The feed data DeepLinkRouter.processUrl reads: a topic by id, and a coterie's detail, which opens
 * the coterie's preview (on the top activity) for a non-member when asked to, or runs the route's
 * block for a member.
 */
class CoterieFeedViewModel : RxViewModel() {

    /**
     * One repository per view model, used only for the coterie detail request.
     */
    private val repository = CoterieRepository()

    /**
     * applySchedulers wraps the request first and handleCoterieError is composed on after it.
     * Nothing runs until the caller subscribes.
     */
    fun getTopicFromId(identifier: String, topicId: String): Observable<Topic> =
        RxTransformers.applySchedulers(TopicReq.topicDetail(identifier, topicId))
            .compose(RxTransformers.handleCoterieError<Topic>(identifier))

    /** [afterDeeplinkGoDo] runs once the detail has loaded, whichever branch was taken. */
    fun getCoterieFromCoterieDetail(
        identifier: String,
        openPreview: Boolean,
        afterDeeplinkGoDo: (() -> Unit)?,
        memberBlock: (CoterieDetailResponse) -> Unit
    ) {
        // Errors go to an empty handler, so a failed load caches nothing and calls neither
        // callback, not even afterDeeplinkGoDo. bindToViewModel ties the subscription's disposal
        // to this view model.
        repository.getCoterieDetail(identifier)
            .subscribe({ detail ->
                FeedCoterieCacheWriter.saveCoterieDetail(identifier, detail)
                // A null me takes the preview branch; any non-null me goes to memberBlock.
                if (detail.me == null) {
                    // Only an Activity can start the preview; when the top activity is missing or
                    // not an Activity, nothing opens.
                    val activity = MyApp.instance.topActivity.get() as? Activity
                    // With openPreview false the preview branch does nothing at all.
                    if (openPreview && activity != null) NewCoteriePreviewActivity.start(activity, detail)
                } else {
                    // memberBlock runs on the subscriber's thread with the detail that has just
                    // been cached.
                    memberBlock(detail)
                }
                // Runs after either branch, even when no preview was opened.
                afterDeeplinkGoDo?.invoke()
            }, {})
            .bindToViewModel(this)
    }
}

/** The coterie the feed shows, kept by the screen showing it; null when no feed is open. */
class CoterieFeedCache private constructor() {

    /**
     * Null until setIdentifier is called with a value.
     */
    private var identifier: String? = null

    /** The identifier, "" when no feed is open. */
    fun getIdentifier(): String = identifier ?: ""

    /**
     * Passing null clears it, after which getIdentifier answers "".
     */
    fun setIdentifier(identifier: String?) {
        this.identifier = identifier
    }

    companion object {
        /**
         * Created once with the companion, so getInstance always returns this same object.
         */
        private val instance = CoterieFeedCache()

        fun getInstance(): CoterieFeedCache = instance
    }
}
