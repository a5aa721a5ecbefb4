/*
 * Fetches coterie details, member lists and link previews from a CoterieRepository and delivers
 * each result through detailLiveData or through callbacks the caller supplies. Detail fetches are
 * written to FeedCoterieCacheWriter before the result is delivered. Every subscription is passed
 * to bindToViewModel with this view model. Depending on the method, a failure is logged, passed to
 * an error callback, or dropped.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renrorel.german.api.http.UrlParseResponse
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.model.UserId
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.utils.logDebug

class CoterieDetailViewModel : RxViewModel() {

    private val repository = CoterieRepository()

    /**
     * Each value pairs the detail with the CoterieUiAction given to loadCoterieDetail, so an
     * observer can tell which action triggered the load.
     */
    val detailLiveData = MutableLiveData<Pair<CoterieUiAction, CoterieDetailResponse>>()

    fun loadCoterieDetail(identifier: String, uiAction: CoterieUiAction) {
        val disposable = repository.getCoterieDetail(identifier)
            .map {
                // uiAction is captured per call, so loads with different actions each post their
                // own pair.
                Pair(uiAction, it)
            }
            .subscribe({ result ->
                FeedCoterieCacheWriter.saveCoterieDetail(identifier, result.second)
                // postValue works off the main thread, but if several values are posted before the
                // main thread handles them, observers may see only the last one.
                detailLiveData.postValue(result)
            }, {
                // A failure is only logged, so detailLiveData keeps its previous value.
                logDebug("rxjava2.0", "error = ${it.message}")
            })
        disposable.bindToViewModel(this)
    }

    fun enterCoterie(identifier: String, succeed: (CoterieDetailResponse) -> Unit) {
        val disposable = repository.getCoterieDetail(identifier)
            .subscribe({ result ->
                val data = Gson().toJson(result)
                // Unlike loadCoterieDetail, this cache call gets both the Gson JSON string and the
                // parsed object, and succeed runs only after the write.
                FeedCoterieCacheWriter.saveCoterieDetailCache(identifier, data, result)
                succeed(result)
            }) {

            }
        disposable.bindToViewModel(this)
    }

    fun enterCoterieWithError(identifier: String, succeed: (CoterieDetailResponse) -> Unit, error: () -> Unit) {
        val disposable = repository.getCoterieDetail(identifier)
            .subscribe({ result ->
                val data = Gson().toJson(result)
                FeedCoterieCacheWriter.saveCoterieDetailCache(identifier, data, result)
                succeed(result)
            }, {
                // This is the same as enterCoterie, except that a failure calls error, which is
                // given no cause.
                error.invoke()
            })
        disposable.bindToViewModel(this)
    }

    fun updateCoterieField(
        identifier: String,
        key: String,
        value: String,
        succeed: () -> Unit,
        error: (() -> Unit)? = null
    ) {
        val disposable = repository.updateCoterieField(identifier, key, value)
            .subscribe({}, {
                error?.invoke()
            }, { succeed() })
        disposable.bindToViewModel(this)
    }

    fun addCoAdmin(identifier: String, userId: UserId, succeed: (AllUserResponse) -> Unit) {
        val disposable = repository.getUsersByUserId(identifier, userId)
            .subscribe({ succeed(it) }, {
            })
        disposable.bindToViewModel(this)
    }

    fun removeCoAdmin(identifier: String, userId: String, succeed: () -> Unit) {
        val disposable = repository.removeMember(identifier, userId)
            .subscribe({},
                {
                }, {
                    // As in updateCoterieField, succeed fires on completion, not on an emitted
                    // item.
                    succeed()
                })
        disposable.bindToViewModel(this)
    }

    fun searchUsers(
        identifier: String,
        page: Int,
        keyword: String?,
        value: String,
        role: String? = null,
        succeed: (AllUserResponse) -> Unit
    ) {
        val disposable = repository.searchMembers(identifier, page, keyword, value, role)
            .subscribe({
                succeed(it)
            }, {
            })
        disposable.bindToViewModel(this)
    }

    fun getGroupUsers(
        identifier: String,
        page: Int = 1,
        role: String? = null,
        keyword: String? = null,
        status: String? = null,
        sort: String? = null,
        succeed: (AllUserResponse) -> Unit,
        error: () -> Unit
    ) {

        // The defaults request page 1 with no role, keyword, status or sort filter.
        val disposable = repository.getCoterieUsers(identifier, page, role, keyword, status, sort)
            .subscribe({ succeed(it) }, {
                error.invoke()
            })
        disposable.bindToViewModel(this)
    }

    fun parseUrl(linkUrl: String, succeed: (UrlParseResponse) -> Unit) {
        val disposable = repository.parseUrl(linkUrl)
            .subscribe({
                succeed(it)
            }, {

            })
        disposable.bindToViewModel(this)
    }

}
