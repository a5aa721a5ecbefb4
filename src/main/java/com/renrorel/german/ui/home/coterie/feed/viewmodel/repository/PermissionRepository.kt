/*
 * Asks the server whether the current user may delete, or create comments in, a coterie, and
 * publishes each answer through its own LiveData field. A granted delete check also appends the
 * permission name to the cached coterie and saves that coterie through FeedCoterieCacheWriter. A
 * create check first reads the cached coterie to decide whether the check needs a topic id. Errors
 * from both checks are dropped, so the LiveData keeps its previous value. requestPermission
 * instead returns an unsubscribed Observable for the caller.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.string
import com.renrorel.german.model.Permissions
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class PermissionRepository {
    val deletePermissionResult = MutableLiveData<GetPermissionByNameResponse>()
    val createPermissionResult = MutableLiveData<GetPermissionByNameResponse>()

    fun checkDeletePermission(identifier: String, tid: String?): Disposable {
        return CoterieRepository.checkPermission(identifier, tid, Permissions.delete_topic_and_comment.name)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
            .subscribe({ response -> handleDeleteResult(identifier, response) }, DeleteErrorIgnorer)
    }

    /**
     * Only an authorized response touches the cache. If the coterie is not cached, nothing is
     * changed or saved, but the LiveData is still set for both outcomes.
     */
    private fun handleDeleteResult(identifier: String, response: GetPermissionByNameResponse) {
        if (response.is_authorized) {
            val coterieEntry = SingleCoterieCache.instance.getCoterie(identifier)
            coterieEntry?.apply { permissions = permissions + response.name }
            coterieEntry?.let { FeedCoterieCacheWriter.saveCoterieDetail(identifier, it) }
        }
        deletePermissionResult.value = response
    }

    fun checkCreatePermission(identifier: String, tid: String?): Disposable {
        val coterieEntry = SingleCoterieCache.instance.getCoterie(identifier)
        // A coterie that is missing from the cache is treated as not an open area.
        return Observable.just(coterieEntry?.isOpenArea() ?: false)
            .flatMap { isOpenArea -> checkCommentPermission(identifier, tid, isOpenArea) }
            .applyNetSchedulers()
            .subscribe({ response -> handleCreateResult(response) }, PermissionErrorIgnorer)
    }

    private fun checkCommentPermission(
        identifier: String,
        tid: String?,
        isOpenArea: Boolean
    ): Observable<GetPermissionByNameResponse> {
        // In an open area the check is per topic, so a null tid fails with the code_1 text, which
        // PermissionErrorIgnorer then drops. Otherwise the check is coterie-wide and sends a null
        // tid.
        return if (isOpenArea) {
            tid?.let {
                CoterieRepository.checkPermission(identifier, it, Permissions.create_comment.name)
                    .compose(handleResponse(identifier))
            } ?: Observable.error(Throwable(string(R.string.code_1)))
        } else {
            CoterieRepository.checkPermission(identifier, null, Permissions.create_comment.name)
                .compose(handleResponse(identifier))
        }
    }

    private fun handleCreateResult(response: GetPermissionByNameResponse) {
        createPermissionResult.value = response
    }

    /**
     * Unlike the check methods, this one does not subscribe. No request is made until the caller
     * subscribes, and the caller must dispose of the subscription.
     */
    fun requestPermission(identifier: String, tid: String?, permission: String): Observable<GetPermissionByNameResponse> {
        return CoterieRepository.checkPermission(identifier, tid, permission)
            .applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    private object DeleteErrorIgnorer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }

    private object PermissionErrorIgnorer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }
}
