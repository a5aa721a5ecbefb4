/*
 * Connects the topic screens to TopicRepository. Feed, notice and list queries are passed through
 * with screen defaults. Toggling a like posts a TopicAction on the default EventBus and subscribes
 * to the request, and each subscription is registered through autoDispose with this view model. A
 * successful like shows either showExpAndLevelDialog or a score toast, while the other consumers
 * take results and errors without acting. Both nested factories build the view model around a new
 * TopicRepository.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import com.renrorel.german.getTopActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.extension.showExpAndLevelDialog
import com.renrorel.german.model.LikeOrUnlikeResponse
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as addDisposable
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.SpanUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.punch2.PunchToast

import android.text.Spanned

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus

import retrofit2.Response

class TopicViewModel(private val topicsRepository: TopicRepository) : RxViewModel() {
    /**
     * This is the same LiveData object the repository holds, so a value set through either one
     * reaches observers of both.
     */
    val loadingState: MutableLiveData<Boolean> = topicsRepository.loadingState
    val resultState = MutableLiveData<Boolean>()

    /** Set to true to scroll the feed lists of the screen back to their first row. */
    val scrollToTopState = MutableLiveData<Boolean>()

    /** A page of [limit] feed topics of the space for the label, partition, sort key and tab. */
    fun feeds(
        spaceIdentifier: String,
        page: Int,
        label: String?,
        limit: Int = 25,
        partitionId: String? = null,
        sort_key: String?,
        tab: String?
    ): Observable<Response<SpaceTopicResponse>> =
        topicsRepository.feeds(spaceIdentifier, page, label, limit, partitionId, sort_key, tab)

    /** A page of the notice topics of the space, or of the partition [partitionId]. */
    fun fetchNotices(page: Int, spaceIdentifier: String, partitionId: String? = null): Single<SpaceTopicResponse> =
        topicsRepository.fetchNotices(page, spaceIdentifier, partitionId)

    /**
     * When omitted, category and type default to null and lastTime to 25. order and tag must
     * always be passed, though either may be null.
     */
    fun fetchSpaceTopics(
        identifier: String,
        page: Int,
        category: String? = null,
        type: String? = null,
        lastTime: Int = 25,
        order: String?,
        tag: String?
    ): Observable<Response<SpaceTopicResponse>> {
        return topicsRepository.fetchSpaceTopics(identifier, page, category, type, lastTime, order, tag)
    }

    fun fetchSpaceTopicsPaged(page: Int, identifier: String, pageAction: String? = null): Observable<Response<SpaceTopicResponse>> {
        return topicsRepository.fetchSpaceTopicsPaged(page, identifier, pageAction)
    }

    /**
     * lastDate defaults to 25 when the caller omits it.
     */
    fun fetchTopicList(page: Int, lastDate: Int = 25, tag: String?): Observable<SpaceTopicResponse> {
        return topicsRepository.fetchTopicList(page, lastDate, tag)
    }

    /**
     * firstDate defaults to 25 when the caller omits it.
     */
    fun fetchTopicListLatest(lastDate: Int, firstDate: Int = 25, tag: String?): Observable<SpaceTopicResponse> {
        return topicsRepository.fetchTopicListLatest(lastDate, firstDate, tag)
    }

    /** [toggleLike] under the topic screen's name. */
    fun likeTopic(identifier: String, topic: Topic, willLike: Boolean) = toggleLike(identifier, topic, willLike)

    /**
     * Both branches post the EventBus action without waiting for the request's outcome, so
     * listeners update at once. A failed request reaches an error consumer that does nothing, so
     * the posted action stands.
     */
    fun toggleLike(identifier: String, topic: Topic, willLike: Boolean) {
        when (willLike) {
            true -> {
                // For a like, the event is posted before the request is subscribed.
                EventBus.getDefault().post(
                    TopicAction(
                        topic,
                        TopicOperation.LIKE
                    )
                )
                // LikeSuccessConsumer gets the identifier so it can pass it to the dialog or the
                // toast highlight.
                topicsRepository.topicLike(identifier, topic.id)
                    .subscribe(LikeSuccessConsumer(identifier), LikeErrorConsumer)
                    .addDisposable(this)
            }
            else -> topicsRepository.topicUnlike(identifier, topic.id)
                .subscribe(UnlikeSuccessConsumer, UnlikeErrorConsumer)
                .addDisposable(this)
                .also {
                    // For an unlike, the event is posted only after subscribing, from also on the
                    // returned Disposable.
                    EventBus.getDefault().post(
                        TopicAction(
                            topic,
                            TopicOperation.UN_LIKE
                        )
                    )
                }
        }
    }

    override fun onCleared() {
        logDebug("TopicsViewModel", "onCleared")
        super.onCleared()
    }

    /**
     * modelClass is ignored and the result is cast unchecked, so this factory may only be asked
     * for TopicViewModel. Each call builds a new TopicRepository, so two view models made this way
     * do not share loadingState.
     */
    class TopicViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return TopicViewModel(TopicRepository()) as T
        }
    }

    /** The factory under the name the detail and label screens use. */
    class Factory : ViewModelProvider.NewInstanceFactory() {
        /**
         * Builds the view model the same way as TopicViewModelFactory, under the same unchecked
         * cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = TopicViewModel(TopicRepository()) as T
    }

    /**
     * coterie is the space identifier given by toggleLike; it is passed to showExpAndLevelDialog
     * and to the toast highlight.
     */
    internal class LikeSuccessConsumer(private val coterie: String) :
        Consumer<LikeOrUnlikeResponse> {
        override fun accept(response: LikeOrUnlikeResponse) {
            showLikeToast(response)
        }

        private fun showLikeToast(response: LikeOrUnlikeResponse) {
            // also returns the non-null toast itself, so the run branch runs only when toast is
            // null. This holds even when the top activity is gone or is not an AppCompatActivity
            // and no dialog is shown.
            response.toast?.also {
                (MyApp.instance.getTopActivity().get() as? AppCompatActivity)?.let { activity ->
                    activity.showExpAndLevelDialog(coterie, it)
                }
            } ?: run {
                val likeSucceedToastTemplate =
                    MyApp.instance.getStringRes(R.string.punch_like_succeed)
                // If receiveScoreNotice is null, no toast is shown. With a value such as "5", the
                // template is formatted with it, and its length 1 is passed to the highlight.
                val delta = response.receiveScoreNotice
                delta?.let {
                    val content = String.format(
                        likeSucceedToastTemplate,
                        delta
                    )
                    PunchToast.show(
                        SpanUtils.highlight(this.coterie, content, delta.length) as Spanned
                    )
                }
            }
        }
    }


    /**
     * Passing any error consumer keeps RxJava from sending the failure to its global handler as
     * OnErrorNotImplementedException; this one does nothing further.
     */
    internal object LikeErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }


    /**
     * The unlike result is accepted without showing anything.
     */
    internal object UnlikeSuccessConsumer : Consumer<LikeOrUnlikeResponse> {
        override fun accept(response: LikeOrUnlikeResponse) {
        }
    }

    internal object UnlikeErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }


}
