/*
 * Wraps CoterieRepository's Rx calls for one space and hands the results to callbacks or LiveData,
 * with every subscription bound to the view model. enterCoterie, loadCoterieDetail and
 * refreshDetail all go through fetchDetail, which writes the detail to the feed cache before
 * calling back. loadCoterie instead posts the result, paired with the caller's action, to
 * uiAction. Each call treats failure its own way: some only log so their callback never runs, some
 * pass null, and one calls an optional error callback.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.http.UrlParseResponse
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.utils.logDebug

/**
 * One space for the screens that show it or open it: its detail (saved to the coterie cache before
 * the callback runs), its members, parsing a link, a setting.
 */
class CoterieViewModel : RxViewModel() {

    private val repository = CoterieRepository()

    /**
     * loadCoterie's results, with the action the caller asked for.
     */
    val uiAction = MutableLiveData<Pair<CoterieUiAction, CoterieDetailResponse>>()

    /**
     * A failed request only logs, so succeed is not called and the cache keeps its previous entry.
     */
    private fun fetchDetail(identifier: String, succeed: (CoterieDetailResponse) -> Unit) {
        repository.getCoterieDetail(identifier)
            .subscribe({ result ->
                FeedCoterieCacheWriter.saveCoterieDetail(identifier, result)
                succeed(result)
            }, {
                logDebug("CoterieViewModel", "error = ${it.message}")
            })
            .bindToViewModel(this)
    }

    /**
     * Opens the space: its detail, then succeed.
     */
    fun enterCoterie(identifier: String, succeed: (CoterieDetailResponse) -> Unit) {
        fetchDetail(identifier, succeed)
    }

    fun loadCoterieDetail(identifier: String, succeed: (CoterieDetailResponse) -> Unit) {
        fetchDetail(identifier, succeed)
    }

    fun refreshDetail(identifier: String, succeed: (CoterieDetailResponse) -> Unit) {
        fetchDetail(identifier, succeed)
    }

    fun loadCoterie(identifier: String, action: CoterieUiAction) {
        // postValue hands the pair to the main thread; if two results arrive before it runs,
        // observers see only the later one.
        fetchDetail(identifier) { uiAction.postValue(Pair(action, it)) }
    }

    /**
     * A page of the space's members (of the chat tid when given); order filters them (empty: all).
     */
    fun getGroupUsers(
        identifier: String,
        page: Int,
        sort: String?,
        order: String,
        tid: String?,
        perPage: String? = null,
        onSuccess: (AllUserResponse) -> Unit
    ) {
        // An empty order or tid is sent as null, so the repository gets no filter. A failed
        // request only logs, and onSuccess is not called.
        repository.getCoterieUsers(identifier, page, order.ifEmpty { null }, sort, perPage, tid?.ifEmpty { null })
            .subscribe({ onSuccess(it) }, {
                logDebug("CoterieViewModel", "error = ${it.message}")
            })
            .bindToViewModel(this)
    }

    /**
     * Members whose name matches keyword; onResult hears null when the search failed.
     */
    fun searchGroupUsers(identifier: String, page: Int, tid: String, keyword: String, onResult: (AllUserResponse?) -> Unit) {
        // Searches 20 members per page, with tid passed through searchUsers' empty-to-null rule.
        searchUsers(identifier, page, "20", keyword, tid, onResult)
    }

    fun searchUsers(
        identifier: String,
        page: Int,
        perPage: String,
        name: String,
        tid: String?,
        onSuccess: (AllUserResponse?) -> Unit
    ) {
        // An error reaches the caller as null, so the callback runs on failure as well as success.
        repository.searchMembers(identifier, page, perPage, name, tid?.ifEmpty { null })
            .subscribe({ onSuccess(it) }, { onSuccess(null) })
            .bindToViewModel(this)
    }

    fun parseUrl(linkUrl: String, succeed: (UrlParseResponse?) -> Unit) {
        repository.parseUrl(linkUrl)
            .subscribe({ succeed(it) }, { succeed(null) })
            .bindToViewModel(this)
    }

    fun updateCoterieField(
        identifier: String,
        key: String,
        value: String,
        succeed: () -> Unit,
        error: (() -> Unit)? = null
    ) {
        repository.updateCoterieField(identifier, key, value)
            .subscribe({}, { error?.invoke() }, { succeed() })
            .bindToViewModel(this)
    }

    /**
     * guide_set: the admin has seen the setup guide.
     */
    fun updateSpaceOptions(identifier: String, guide_set: Boolean? = null, succeed: () -> Unit) {
        // Only guide_set is sent, with the other three settings passed as null. A failure is
        // ignored, so succeed runs only on completion.
        repository.updateCoterieSettings(identifier, guide_set, null, null, null)
            .subscribe({}, {}, { succeed() })
            .bindToViewModel(this)
    }
}
