/*
 * Turns group tips and login or room events from LiveMessageHub into LiveData, and sends
 * live-control requests through LiveAccessRepository. All hub subscriptions are made at
 * construction and tied to the view model's lifetime through the aliased autoDispose. Tip streams
 * are filtered by currentIdentifier, so the screen must set it before the relevant tips arrive, or
 * they are ignored. Request methods hand their results to singleton handler objects. Only
 * fetchLiveStatus and fetchShareLiveInfo pass data back, through caller callbacks.
 */
package com.renrorel.german.ui.home.coterie.live

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.LiveAccessRepository
import com.renrorel.german.ui.home.coterie.live.data.ShareLiveResponse
import com.renrorel.german.ui.home.coterie.live.LiveMessageHub as TencentImObserver

class LiveViewModel2 : RxViewModel() {

    /**
     * Every live-control request below goes through this repository. Each returned stream is
     * subscribed here and disposed along with the view model.
     */
    private val repo = LiveAccessRepository()

    /**
     * This class only reads it. The joined-tips handler changes the held object in place and posts
     * it again to memberAccess.
     */
    val liveAccess = MutableLiveData<AccessLiveResponse>()
    /**
     * Compared with the first element of every tip pair. Only tips whose identifier equals it
     * reach the LiveData fields below.
     */
    var currentIdentifier: String = ""

    val memberAccess = MutableLiveData<AccessLiveResponse>()
    val shareAccess = MutableLiveData<AccessLiveResponse>()
    /**
     * Replaced in full on each access-list batch, even with an empty list.
     */
    val accessList = MutableLiveData<List<AccessLiveResponse>>()
    val joinedFlag = MutableLiveData<Boolean>()

    /**
     * These and the room fields relay hub values unchanged. postValue lets the hub emit from any
     * thread.
     */
    val loginSuccess = MutableLiveData<String>()
    val loginFailure = MutableLiveData<String>()

    val joinRoomSuccess = MutableLiveData<Int>()
    val joinRoomFailure = MutableLiveData<Int>()

    init {
        // Subscribing at construction means hub tips are observed for the whole life of the view
        // model.
        bindTipsDataOnly()
    }

    private fun bindTipsDataOnly() {
        // Each emission is a batch of (identifier, response) pairs, and only the last pair for
        // currentIdentifier is posted. For example, the batch [(A,r1),(B,r2),(A,r3)] with
        // identifier A posts r3, while a batch with no A posts nothing.
        var dis = TencentImObserver.subscribeTypedGroupTips(TencentImCustomType.memberAccessType()).subscribe({
            it.filter { it.first == currentIdentifier }.lastOrNull()?.let { pair ->
                memberAccess.postValue(pair.second)
            }
        }, AccessTipsErrorLogger)
        // Bind each subscription before dis is reassigned, or the earlier one would outlive the
        // view model.
        dis.bindToViewModel(this)

        // Uses the same last-match rule as above, but feeds shareAccess.
        dis = TencentImObserver.subscribeTypedGroupTips(TencentImCustomType.shareAccessType()).subscribe({
            it.filter { it.first == currentIdentifier }.lastOrNull()?.let { pair ->
                shareAccess.postValue(pair.second)
            }
        }, MemberTipsErrorLogger)
        dis.bindToViewModel(this)

        // Subscribes by the joined type's key. Any matching pair counts as joined, and its payload
        // is not read.
        dis = TencentImObserver.subscribeGroupTipsOfType(TencentImCustomType.joinedType().key).subscribe({
            val joined = it.filter { it.first == currentIdentifier }.lastOrNull()
            if (joined != null) {
                this.joinedFlag.postValue(true)
                //更新状态
                this.liveAccess.value?.also {
                    // This changes the object in place, so liveAccess observers are not notified.
                    // Only memberAccess receives the updated object, and it receives null if
                    // liveAccess holds nothing.
                    it.broadcastStatus = 2
                }
                //更新访问信息
                memberAccess.postValue(liveAccess.value)
            }
        }, JoinTipsErrorLogger)
        dis.bindToViewModel(this)

        dis = TencentImObserver.subscribeTypedGroupTips(TencentImCustomType.accessListType()).subscribe({
            val list = mutableListOf<AccessLiveResponse>()
            // Keeps every matching pair in arrival order. For example, the batch
            // [(A,r1),(B,r2),(A,r3)] with identifier A gives [r1,r3].
            it.filter { it.first == currentIdentifier }.forEach {
                list.add(it.second)
            }
            accessList.postValue(list)
        }, ListTipsErrorLogger)
        dis.bindToViewModel(this)

        dis = TencentImObserver.loginSuccess.subscribe {
            loginSuccess.postValue(it)
        }
        dis.bindToViewModel(this)

        dis = TencentImObserver.loginFailure.subscribe {
            loginFailure.postValue(it)
        }
        dis.bindToViewModel(this)

        dis = TencentImObserver.joinRoomSuccess.subscribe {
            joinRoomSuccess.postValue(it)
        }
        dis.bindToViewModel(this)

        dis = TencentImObserver.joinRoomFailure.subscribe {
            joinRoomFailure.postValue(it)
        }
        dis.bindToViewModel(this)

    }

    /**
     * result runs only on success, through LiveStatusHandler. Failures go to
     * LiveStatusErrorHandler and never reach the caller.
     */
    fun fetchLiveStatus(liveId: String, result: (AccessLiveResponse) -> Unit) {
        repo.liveStatus(liveId).subscribe(LiveStatusHandler(result), LiveStatusErrorHandler).bindToViewModel(
            this
        )
    }

    /**
     * Like resume, end, pause and kick-out below, the outcome goes only to singleton handlers, and
     * no LiveData field changes.
     */
    fun startLive(identifier: String, liveId: String) {
        repo.startLive(identifier, liveId).subscribe(StartLiveSuccessHandler, StartLiveErrorHandler).bindToViewModel(
            this
        )
    }

    fun resumeLive(liveId: String, memberId: String) {
        repo.resumeLive(liveId, memberId).subscribe(
            ResumeLiveSuccessHandler,
            ResumeLiveErrorHandler
        ).bindToViewModel(this)
    }

    fun endLive(identifier: String, liveId: String) {
        repo.endLive(identifier, liveId).subscribe(EndLiveSuccessHandler, EndLiveErrorHandler)
            .bindToViewModel(
                this
            )
    }

    fun pauseLive(liveId: String, memberId: String) {
        repo.pauseLive(liveId, memberId).subscribe(PauseLiveSuccessHandler, PauseLiveErrorHandler).bindToViewModel(
            this
        )
    }

    fun kickOutUser(identifier: String, liveId: String, userId: String) {
        repo.kickOutUser(identifier, liveId, userId).subscribe(
            KickOutSuccessHandler,
            KickOutErrorHandler
        ).bindToViewModel(
            this
        )
    }

    /**
     * Works like fetchLiveStatus: result runs only when the share-info request succeeds.
     */
    fun fetchShareLiveInfo(liveId: String, result: (ShareLiveResponse) -> Unit) {
        repo.shareLiveInfo(liveId).subscribe(ShareLiveHandler(result), ShareLiveErrorHandler).bindToViewModel(this)
    }

}
