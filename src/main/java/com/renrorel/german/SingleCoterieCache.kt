/*
 * Holds coterie details in an observable map keyed by identifier, and turns the map's change
 * callbacks into one shared stream of identifiers. observeCoterie filters that stream for one
 * coterie and reads the map at each emission. dispatch and fetchCoterie are the paths that change
 * an entry, and clearCoteries wipes them all.
 */
package com.renrorel.german

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.utils.observable.ObservableMap
import io.reactivex.Observable

/**
 * 圈子详情的内存缓存，按圈子 identifier 存取；变更通过 dispatch 下发并通知观察者
 */
object SingleCoterieCache {
    private val map = ObservableMap<String, CoterieDetailResponse>()

    // Emits the identifier of every coterie that changes in the map
    private val changes = Observable.create<String> { emitter ->
        emitter.setCancellable {
            map.clearOnChange()
        }

        map.setOnChange {
            emitter.onNext(it)
        }
    }.share()

    // Callers reach the cache both as SingleCoterieCache.x and SingleCoterieCache.instance.x
    val instance: SingleCoterieCache get() = this
    val cache: SingleCoterieCache get() = this
    val coterieRepository: SingleCoterieCache get() = this

    fun getCoterie(identifier: String): CoterieDetailResponse? {
        return map[identifier]
    }

    operator fun get(identifier: String) = getCoterie(identifier)

    fun getDetail(identifier: String) = getCoterie(identifier)

    fun getModel(identifier: String) = getCoterie(identifier)

    /**
     * join only reads the cached detail, like getCoterie.
     */
    fun join(identifier: String) = getCoterie(identifier)

    fun getCoterieDetail(identifier: String) = getCoterie(identifier)

    fun getSingleCoterieInfo(identifier: String) = getCoterie(identifier)

    @Synchronized
    fun putCoterie(identifier: String, coterieDetailResponse: CoterieDetailResponse) {
        map[identifier] = coterieDetailResponse
    }

    fun put(identifier: String, coterieDetailResponse: CoterieDetailResponse) = putCoterie(identifier, coterieDetailResponse)

    fun saveCoterieDetail(identifier: String, coterieDetailResponse: CoterieDetailResponse) = putCoterie(identifier, coterieDetailResponse)

    /**
     * Emits the cached detail first (if any), then every update of this coterie.
     */
    fun observeCoterie(identifier: String): Observable<CoterieDetailResponse> {
        // startWith pushes the identifier itself first, so a cached detail comes out at once; the
        // map is read at emission time, so every subscriber gets the very object the cache holds.
        return changes.startWith(identifier).filter { it == identifier && map[it] != null }.map { map[it]!! }
    }

    @Synchronized
    fun dispatch(action: CoterieAction) {
        // A sync brings its own detail; any other action needs a cached one and does nothing when
        // the coterie isn't cached.
        val detail = if (action is CoterieAction.CoterieSync) action.coterieDetailResponse else map[action.identifier] ?: return
        when (action) {
            is CoterieAction.CotrieNameChange -> detail.space?.name = action.name
            is CoterieAction.CoterieMeUpdate -> detail.me = action.me
            // 退出后不再是成员
            is CoterieAction.CoterieExit -> detail.me = null
            else -> {}
        }
        // The detail is put back even when it was only changed in place, so the map reports the
        // change to its observers.
        map[action.identifier] = detail
    }

    /**
     * Reloads the coterie from the backend; callback runs after the cache holds the new detail.
     */
    fun fetchCoterie(identifier: String, callback: () -> Unit) {
        CoterieRepository().getCoterieDetail(identifier).subscribe({
            // On error nothing is stored, and the callback never runs.
            dispatch(CoterieAction.CoterieSync(identifier, it))
            callback()
        }, {})
    }

    @Synchronized
    fun clearCoteries() {
        map.clear()
    }
}
