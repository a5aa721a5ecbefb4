/*
 * Drives a live-stream screen: list and entry loads fill two LiveData fields, while the preview,
 * replay, close, end, pause and resume requests report back only by posting SuccessParamsHolder
 * events on the default EventBus. Each request comes from LiveRepository or LiveAccessRepository
 * and is subscribed at once, with its handlers kept in private singleton objects. Every
 * subscription except fetchReplay goes through bindViewModel(this), and fetchReplay returns its
 * Disposable to the caller instead. Errors never reach the UI: most error handlers do nothing and
 * the entry one only logs.
 */
package com.renrorel.german.ui.home.coterie.live

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindViewModel
import com.renrorel.german.ui.browser.SuccessParams
import com.renrorel.german.ui.home.coterie.live.data.LiveAccessRepository
import com.renrorel.german.ui.home.coterie.live.data.LiveEntryResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveReplayResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveRepository
import com.renrorel.german.ui.home.coterie.live.data.SuccessResponse
import com.renrorel.german.utils.logDebug
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

class LiveViewModel : RxViewModel() {
    /**
     * Serves the list, entry, preview and replay-opening requests.
     */
    private val repo = LiveRepository()
    /**
     * Serves the close, end, pause, resume and replay-fetch requests.
     */
    private val liveRepo = LiveAccessRepository()

    /**
     * Set with postValue, so it can be filled from any thread, but if several responses arrive
     * before the main thread runs, observers see only the latest.
     */
    val liveListData = MutableLiveData<LiveListResponse>()
    val liveEntryData = MutableLiveData<LiveEntryResponse>()

    /**
     * A new call does not cancel an earlier one, so overlapping searches can finish out of order
     * and the last to finish wins.
     */
    fun loadLiveList(identifier: String, keyword: String) {
        repo.liveList(identifier = identifier, keyword = keyword)
            .subscribe({
                liveListData.postValue(it)
            }, LiveListErrorConsumer)
            .bindViewModel(this)
    }

    /**
     * Runs the same request as loadLiveList but passes the response to result instead of
     * liveListData, so observers of that field are not told; result runs on whatever thread the
     * repository's stream delivers on.
     */
    fun loadLiveListAsync(
        identifier: String,
        keyword: String,
        result: (LiveListResponse) -> Unit
    ) {
        repo.liveList(identifier = identifier, keyword = keyword)
            .subscribe({
                result(it)
            }, LiveListCallbackErrorConsumer)
            .bindViewModel(this)
    }

    fun loadLiveEntry(identifier: String) {
        repo.liveEntry(identifier)
            .subscribe({
                liveEntryData.postValue(it)
            }, LiveEntryErrorConsumer)
            .bindViewModel(this)
    }

    /**
     * The event is posted only when the stream completes, not from the success handler; for
     * example, status 2 builds SuccessParams(true) and any other status builds
     * SuccessParams(false).
     */
    fun openPreview(liveId: String, operateMemberId: String, status: Int) {
        repo.openLivePreView(liveId, operateMemberId, status)
            .subscribe(OpenPreviewSuccessConsumer, OpenPreviewErrorConsumer, Action {
                EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder(SuccessParams(status == 2)))
            })
            .bindViewModel(this)
    }

    /**
     * Unlike openPreview, completion here posts a holder built without SuccessParams.
     */
    fun openReplay(liveId: String, operateMemberId: String, type: Int) {
        repo.openLiveReplay(liveId, operateMemberId, type)
            .subscribe(OpenReplaySuccessConsumer, OpenReplayErrorConsumer, OpenReplayCompleteAction)
            .bindViewModel(this)
    }

    /**
     * The event comes from the success handler, as in endLive, because these streams are
     * subscribed without a completion action.
     */
    fun closeLive(identifier: String, liveId: String) {
        liveRepo.closeLive(identifier, liveId)
            .subscribe(
                CloseLiveSuccessConsumer,
                CloseLiveErrorConsumer
            )
            .bindViewModel(this)
    }

    fun endLive(identifier: String, liveId: String) {
        liveRepo.endLive(identifier, liveId)
            .subscribe(
                EndLiveSuccessConsumer,
                EndLiveErrorConsumer
            )
            .bindViewModel(this)
    }

    /**
     * Pause and resume post their event on completion, as openReplay does.
     */
    fun pauseLive(liveId: String, memberId: String) {
        liveRepo.pauseLive(liveId, memberId)
            .subscribe(PauseLiveSuccessConsumer, PauseLiveErrorConsumer, PauseLiveCompleteAction)
            .bindViewModel(this)
    }

    fun resumeLive(liveId: String, memberId: String) {
        liveRepo.resumeLive(liveId, memberId)
            .subscribe(ResumeLiveSuccessConsumer, ResumeLiveErrorConsumer, ResumeLiveCompleteAction)
            .bindViewModel(this)
    }

    /**
     * Nothing ties this subscription to the view model, so the caller must dispose the returned
     * Disposable to stop the request or the callback.
     */
    fun fetchReplay(identifier: String, liveId: String, result: (LiveReplayResponse) -> Unit): Disposable {
        return liveRepo.getLiveReplay(identifier, liveId)
            .subscribe({
                result(it)
            }, ReplayErrorConsumer)
    }

    // Errors of these requests are ignored unless handled below.
    private object LiveListErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object ReplayErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object LiveListCallbackErrorConsumer  : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object LiveEntryErrorConsumer  : Consumer<Throwable> {
        /**
         * Unlike the other error handlers, it takes a non-null Throwable and logs only the
         * exception's simple class name, not its message.
         */
        override fun accept(t: Throwable) {
            logDebug("fuck", t.javaClass.simpleName)
        }
    }

    /**
     * Handlers typed Void do nothing here, so for these requests only the completion action, if
     * there is one, has an effect.
     */
    private object OpenPreviewSuccessConsumer  : Consumer<Void> {
        override fun accept(t: Void?) {}
    }

    private object OpenPreviewErrorConsumer  : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object OpenReplaySuccessConsumer  : Consumer<Void> {
        override fun accept(t: Void?) {}
    }

    private object OpenReplayErrorConsumer  : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    /**
     * Runs only when the replay stream completes, never on error.
     */
    private object OpenReplayCompleteAction : Action {
        override fun run() {
            EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder())
        }
    }

    /**
     * Posts the same holder without arguments that the end, pause, resume and replay paths also
     * post.
     */
    private object CloseLiveSuccessConsumer : Consumer<SuccessResponse> {
        override fun accept(t: SuccessResponse?) {
            EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder())
        }
    }

    private object CloseLiveErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object EndLiveSuccessConsumer : Consumer<SuccessResponse> {
        override fun accept(t: SuccessResponse?) {
            EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder())
        }
    }

    private object EndLiveErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object PauseLiveSuccessConsumer : Consumer<Void> {
        override fun accept(t: Void?) {}
    }

    private object PauseLiveErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object PauseLiveCompleteAction : Action {
        override fun run() {
            EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder())
        }
    }

    private object ResumeLiveSuccessConsumer : Consumer<Void> {
        override fun accept(t: Void?) {}
    }

    private object ResumeLiveErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object ResumeLiveCompleteAction : Action {
        override fun run() {
            EventBus.getDefault().post(LiveListFragment.Companion.SuccessParamsHolder())
        }
    }
}
