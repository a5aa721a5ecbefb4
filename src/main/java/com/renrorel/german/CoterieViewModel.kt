/*
 * Presents the coterie list screen's state and actions by forwarding to a CoterieListViewModel, a
 * ChatRepository and a TopicRepository. Its LiveData fields are those helpers' own objects exposed
 * again, some under other names: loading is the helper's emptyLiveData and hasMore its
 * errorLiveData. Values the helpers post therefore reach observers of this class directly. Methods
 * that start work take the Disposable a helper returns and bind it to this view model with
 * RxTransformers.bindToViewModel; the other methods call the helper directly. A block near the end
 * adds more names for the same objects and methods.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicRepository
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.german.ui.im.viewmodel.repository.ChatRepository
import com.renrorel.german.utils.hasLogin as isLoggedIn

class CoterieViewModel: RxViewModel() {
    private val newHomeRepository = CoterieListViewModel()
    private val coterieRepository = CoterieRepository()
    private val chatRepository = ChatRepository()
    private val topicRepository = TopicRepository()

    val loading: MutableLiveData<Boolean> = newHomeRepository.emptyLiveData
    val coteries: MutableLiveData<Coterie> = newHomeRepository.selectedLiveData
    val refreshing: MutableLiveData<Boolean> = newHomeRepository.loadingLiveData
    val hasMore: MutableLiveData<Boolean> = newHomeRepository.errorLiveData
    val topic: MutableLiveData<Topic> = topicRepository.getTopicLiveData()

    val coterieGroups: MutableLiveData<Pair<Boolean, List<Coterie>>> = newHomeRepository.coteriesLiveData
    val joinAllowed: MutableLiveData<Boolean> = newHomeRepository.moreLiveData
    val avatarBytes: MutableLiveData<ByteArray> = MutableLiveData()
    val verifyRequest: MutableLiveData<ApplyGroupChatVerifyRequest> = chatRepository.applyVerifyLiveData

    fun loadCachedCoteries() {
        // A null Disposable from the helper means no request was started, so nothing is bound.
        val disposable = newHomeRepository.loadLocalCoteries() ?: return
        RxTransformers.bindToViewModel(disposable, this)
    }

    fun loadCoteries(page: Int) {
        if (!isLoggedIn()) {
            // When not logged in, no request is made: the helper gets an empty SpaceListResponse
            // for the same page, as if the server had returned no spaces.
            newHomeRepository.onCoteriesLoaded(page, SpaceListResponse(arrayListOf()))
        } else {
            val disposable = newHomeRepository.loadCoteries(page) ?: return
            RxTransformers.bindToViewModel(disposable, this)
        }
    }

    fun reorderCoteries(coterieIds: ArrayList<String>) {
        // The ids are passed as given to the helper's quitCoteries; nothing is bound if it returns
        // null.
        val disposable = newHomeRepository.quitCoteries(coterieIds) ?: return
        RxTransformers.bindToViewModel(disposable, this)
    }

    /**
     * Returns null when the helper started no request, and Unit when one was bound.
     */
    fun retryCoteries(): Unit? {
        val disposable = newHomeRepository.refreshJoinedSpaces()
        return disposable?.let { RxTransformers.bindToViewModel(it, this) }
    }

    fun applyGroupChat(identifier: String, chatAssistantId: String, applyStatus: Int) {
        val disposable = chatRepository.applyGroupChatVerify(identifier, chatAssistantId, applyStatus)
        RxTransformers.bindToViewModel(disposable, this)
    }

    fun saveCoterie(coterie: Coterie, selected: Boolean = false) {
        newHomeRepository.selectCoterie(coterie, selected)
    }

    fun deleteCoteries(deleteCoteries: List<Coterie>) {
        newHomeRepository.removeCoteries(deleteCoteries)
    }

    fun updateCoterie(coterie: Coterie?) {
        newHomeRepository.restoreSelection(coterie)
    }

    fun clearCoteries() {
        newHomeRepository.clearCoteries()
    }

    fun updateCoteriePage(from: Int, to: Int) {
        newHomeRepository.moveCoterie(from, to)
    }

    /**
     * The names NewHomeActivity reads, for the same LiveData as above (mapped as in CoterieListViewModel).
     */
    val currentCoterie: MutableLiveData<Coterie> = coteries
    val observableCoterieEmptyShow: MutableLiveData<Boolean> = loading
    val netErrorLiveData: MutableLiveData<Boolean> = hasMore
    val loadingLiveData: MutableLiveData<Boolean> = refreshing
    val hasMoreLiveData: MutableLiveData<Boolean> = joinAllowed
    val coteriesLiveData: MutableLiveData<Pair<Boolean, List<Coterie>>> = coterieGroups
    /**
     * refreshEvent and loadingLiveData are the same object as refreshing, so a value posted under
     * any of the three names reaches observers of all of them.
     */
    val refreshEvent: MutableLiveData<Boolean> = refreshing

    /**
     * Before the list is shown: the unread notices of spaces the user has left are dropped.
     */
    fun prepare() {
        // The result of retryCoteries is discarded, so callers cannot tell whether a request was
        // bound.
        retryCoteries()
    }

    /**
     * The one-line methods below are further names for the methods above and add no behaviour of
     * their own.
     */
    fun selectCoterie(coterie: Coterie?) = updateCoterie(coterie)

    fun addCoterie(coterie: Coterie) = saveCoterie(coterie)

    fun clearData() = clearCoteries()

    fun moveCoterie(from: Int, to: Int) = updateCoteriePage(from, to)

    fun sortCoteries(coterieIds: ArrayList<String>) = reorderCoteries(coterieIds)
}
