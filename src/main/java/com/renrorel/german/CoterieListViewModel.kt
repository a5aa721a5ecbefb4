/*
 * Keeps a screen's list of coteries (spaces) and its selected entry, filled first from a per-user
 * database cache and then page by page from the network, and exposes list, selection, loading,
 * error, empty and more-pages state through LiveData. The one mutable coteries list is posted by
 * reference each time, so observers share the instance that later calls keep changing. The
 * selection is saved as JSON in MMKV under one key and mirrored into selectedLiveData. The
 * identifiers set keeps the order in which coteries were chosen, so that removing coteries can
 * fall back to the latest remaining one. A network page 1 is written to the cache rather than into
 * the list.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.db.cache.AppCacheDatabase
import com.renrorel.german.db.cache.home.HomeDataCache
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.req.NotificationRepository
import com.renrorel.german.network.req.UserRequests
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.notices.JoinedSpaces
import com.renrorel.german.ui.base.meta
import com.renrorel.german.utils.logDebug
import com.tencent.mmkv.MMKV
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Response

/**
 * Gets MMKV and Gson from the Kodein container found from MyApp.instance, so that instance must
 * exist when this class is constructed.
 */
class CoterieListViewModel : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)
    private val mmkv: MMKV by instance("MMKV_DEFAULT")
    private val gson: Gson by instance()

    val emptyLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<Boolean>()
    val selectedLiveData = MutableLiveData<Coterie>()
    val loadingLiveData = MutableLiveData<Boolean>()

    /**
     * Backing list for coteriesLiveData; at most one entry should have isSelected set after any
     * selection method runs.
     */
    private val coteries = mutableListOf<Coterie>()
    /**
     * mutableSetOf keeps insertion order, so last() is the identifier added first among those
     * still present; re-adding an identifier already in the set does not move it to the end.
     */
    private val identifiers = mutableSetOf<String>()

    /**
     * The Boolean is true after a cache load, a selection or a removal, and false after init,
     * appended pages, restores and clears.
     */
    val coteriesLiveData = MutableLiveData<Pair<Boolean, List<Coterie>>>()

    val moreLiveData = MutableLiveData<Boolean>()

    init {
        // setValue here requires construction on the main thread.
        coteriesLiveData.value = Pair(false, coteries)
    }

    /**
     * Restores the saved selection before subscribing, so the cached list can mark the matching
     * entry; with no logged-in user the Flowable fails at once and only LocalLoadErrorLogger sees
     * it.
     */
    fun loadLocalCoteries(): Disposable? {
        gson.fromJson(mmkv.decodeString("SLIDE_SELECTED_COTERIE", ""), Coterie::class.java)?.let {
            selectedLiveData.value = it
        }
        val observable = SessionStore.UserStore.user?.id?.let { userId ->
            AppCacheDatabase.getInstance().getHomeDataCacheDao().findByUserId(userId)
        } ?: Flowable.error<HomeDataCache>(Throwable("PreferencesStore user id is empty"))

        return observable.compose(RxTransformers.defaultFlowableTransformer())
                .subscribe(Consumer { cache ->
                    logDebug("rxjava2.0", "load from local data succeed")
                    gson.fromJson(cache.dataCache, SpaceListResponse::class.java)?.let {
                        coteries.clear()
                        coteries.addAll(it.spaces)
                        // The elvis block runs only when nothing is selected. Then the first
                        // cached space is selected and posted. If a selection exists but matches
                        // no cached id, no entry is marked.
                        selectedLiveData.value?.let { selected ->
                            coteries.firstOrNull { coterie ->
                                coterie.id == selected.id
                            }.let { selectedCoterie ->
                                selectedCoterie?.isSelected = true
                            }

                        } ?: {
                            it.spaces[0].isSelected = true
                            selectedLiveData.postValue(it.spaces[0])
                        }()
                        logDebug("coteriesLiveData", "coteries postValue=${coteries.size}")
                        // Tells observers whether the server reported further pages.
                        moreLiveData.postValue(it.meta.more)
                        coteriesLiveData.postValue(Pair(true, coteries))
                    }
                }, LocalLoadErrorLogger)
    }
    /**
     * Cache-load failures, including a missing user id, are only logged, and no LiveData changes.
     */
    private object LocalLoadErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            logDebug("rxjava2.0", "load from local data failed message=${e.message}")
        }
    }

    /**
     * Requests a fixed page size of 25. A failure clears loading and raises errorLiveData, leaving
     * the list untouched.
     */
    fun loadCoteries(page: Int): Disposable? {
        loadingLiveData.postValue(true)
        return UserRequests.getSpaceList(page.toString(), "25")
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse(null, true, false))
                .subscribe(Consumer { onCoteriesLoaded(page, it) }, Consumer {
                    loadingLiveData.value = false
                    errorLiveData.value = true
                })
    }

    fun onCoteriesLoaded(page: Int, spaceListResponse: SpaceListResponse) {
        loadingLiveData.value = false
        errorLiveData.value = false
        logDebug("rxjava2.0", "request net data succeed")
        // Page 1 goes to cacheCoteries and so replaces the stored cache. Later pages are appended
        // to the in-memory list.
        if (page == 1) {
            cacheCoteries(spaceListResponse)
        } else {
            coteries.addAll(spaceListResponse.spaces)
            // Only the new page is searched for the selected id, since earlier pages were marked
            // when they arrived.
            selectedLiveData.value?.let { selected ->
                spaceListResponse.spaces.firstOrNull { coterie ->
                    coterie.id == selected.id
                }.let { selectedCoterie ->
                    selectedCoterie?.isSelected = true
                }
            }
            coteriesLiveData.postValue(Pair(false, coteries))
        }
    }

    /**
     * An empty or null response clears the list, the saved selection and the cache row and sets
     * the empty flag. Otherwise the whole response is stored as JSON for the user. The database
     * work runs on the io scheduler, and its result is only logged.
     */
    fun cacheCoteries(spaceListResponse: SpaceListResponse): Disposable {
        val spaces = spaceListResponse.spaces
        if (spaces.isNullOrEmpty()) {
            coteries.clear()
            coteriesLiveData.postValue(Pair(false, coteries))
            saveSelection(null)
            setEmpty(true)
        } else {
            setEmpty(false)
        }
        val observable = SessionStore.UserStore.user?.id?.let { userId ->
            if (spaces.isNullOrEmpty()) {
                AppCacheDatabase.getInstance().getHomeDataCacheDao().deleteByUserId(userId)
            } else {
                val cache = HomeDataCache()
                cache.userId = userId
                cache.dataCache = gson.toJson(spaceListResponse)
                AppCacheDatabase.getInstance().getHomeDataCacheDao().insert(cache)
            }
        } ?: Completable.error(Throwable("PreferencesStore user id is empty"))
        return observable.subscribeOn(Schedulers.io())
                .subscribe(Action {
                    logDebug("rxjava2.0", "insert local database succeed")
                }, Consumer { e ->
                    logDebug("rxjava2.0", "insert local database error ${e.message}")
                })
    }

    /**
     * Sends the dismiss request for the given ids on the io scheduler. Both callbacks ignore their
     * arguments, so the local list is changed only through removeCoteries.
     */
    fun quitCoteries(coterieIds: ArrayList<String>): Disposable? {
        return CoterieRepository.dismissCoteries(coterieIds)
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<Response<Void>> {
                    override fun accept(t: Response<Void>) {
                        onQuitSuccess(t)
                    }

                    private fun onQuitSuccess(response: Response<Void>) {
                    }

                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        onQuitError(t)
                    }

                    private fun onQuitError(e: Throwable) {
                    }
                })
    }

    fun setEmpty(empty: Boolean) {
        // Writes only on a change, which avoids repeated emissions of the same value. It uses
        // setValue, so it must run on the main thread.
        if (emptyLiveData.value != empty)
            emptyLiveData.value = empty
    }

    /**
     * With user set to true the MMKV entry is kept as it is and only selectedLiveData is updated.
     * A null coterie saves an empty string, which loadLocalCoteries then reads back.
     */
    private fun saveSelection(coterie: Coterie?, user: Boolean = false) {
        if (!user) {
            coterie?.let {
                mmkv.encode("SLIDE_SELECTED_COTERIE", gson.toJson(it))
            } ?: mmkv.encode("SLIDE_SELECTED_COTERIE", "")
        }
        selectedLiveData.postValue(coterie)
    }

    /**
     * Returns null without a logged-in user. On success it deletes, in one transaction on the IO
     * dispatcher, the user's notifications for every space not in the joined identifiers. Errors
     * are dropped.
     */
    fun refreshJoinedSpaces(): Disposable? {
        return SessionStore.UserStore.user?.id?.let { userId ->
            NotificationRepository.getJoinedSpaces()
                    .compose(RxTransformers.handleResponse<JoinedSpaces>(null, true, false))
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { JoinedSpaces ->
                        val database = UvwNotificationDatabase.getDatabase()
                        GlobalScope.launch(Dispatchers.IO) {
                            database.runInTransaction(Runnable {
                                // 尝试清除列表中已删除的空间的未读信息
                                database.getNotificationDao().deleteByUserIdExcept(userId, JoinedSpaces.identifiers).also {
                                    logDebug("MyNotification", "尝试清除已删除的德语乌托邦的未读消息")
                                }
                            })
                        }
                    }, object : Consumer<Throwable> {
                        private fun ignore(t: Throwable) {}
                        override fun accept(t: Throwable) = ignore(t)
                    })
        }
    }

    fun selectCoterie(coterie: Coterie, user: Boolean) {
        // Recorded as the newest history entry, unless this identifier is already in the set.
        identifiers.add(coterie.identifier)

        coteries.filter { it.isSelected }.apply {
            forEach { it.isSelected = false }
        }
        coterie.isSelected = true
        // Appended at the end whether or not the list already holds this coterie.
        coteries.add(coterie)
        saveSelection(coterie, user)
        coteriesLiveData.postValue(Pair(true, coteries))
        setEmpty(false)
    }

    fun removeCoteries(deleteCoteries: List<Coterie>) {
        deleteCoteries.forEach {
            // 删除空间
            var index = -1
            // Finds the first index with a matching id. Coteries not in the list leave index at -1
            // and are skipped, but their identifiers are still dropped from the history.
            loop@ for ((i, coterie) in coteries.iterator().withIndex()) {
                if (coterie.id == it.id) {
                    index = i
                    break@loop
                }
            }
            if (index >= 0) {
                coteries.removeAt(index)
            }
            identifiers.remove(it.identifier)
        }

        if (coteries.isEmpty()) {
            // 若空间为空，直接发送并保存
            saveSelection(null)
            setEmpty(true)
        } else {
            // 查找 identifiers 中存储已使用过的最后一个空间id
            var pos = -1
            if (identifiers.isNotEmpty()) {
                // Only identifiers.last() is looked up. If that coterie is not in the list, pos
                // stays -1 and the first coterie is chosen, even when an earlier identifier would
                // match. For example, with history [a, b] and b missing from the list, the coterie
                // at index 0 is selected.
                coteries.withIndex().firstOrNull { it.value.identifier == identifiers.last() }?.run {
                    pos = index
                }
            }

            coteries.filter { it.isSelected }.apply {
                forEach { it.isSelected = false }
            }
            val coterie = if (pos == -1) {
                // 若未找到使用过的空间，则使用第一个空间
                coteries[0]
            } else {
                // 有保存 id 则使用该 id 对应的空间
                coteries[pos]
            }
            coterie.isSelected = true
            saveSelection(coterie)
        }

        coteriesLiveData.postValue(Pair(true, coteries))
    }

    /**
     * Matches by identifier, not id. A null argument, or no match, saves an empty selection. A
     * match is selected, added to the history and posted.
     */
    fun restoreSelection(coterie: Coterie?) {
        coterie?.let { c ->
            coteries.filter { it.isSelected }.apply {
                forEach { it.isSelected = false }
            }
            val restoredCoterie = coteries.filter { it.identifier == c.identifier }.firstOrNull()

            // 存在则选中这个空间并保存
            restoredCoterie?.also {
                it.isSelected = true
                identifiers.add(it.identifier)

                saveSelection(it)
                coteriesLiveData.postValue(Pair(false, coteries))
            } ?: saveSelection(null) // 不存在任何空间并保存
        } ?: saveSelection(null) // 上一次为未选中，保存为未选中
    }

    /**
     * Leaves the saved selection and the identifier history unchanged.
     */
    fun clearCoteries() {
        coteries.clear()
        coteriesLiveData.postValue(Pair(false, coteries))
    }

    fun moveCoterie(startIndex: Int, endIndex: Int) {
        var fromIndex = startIndex
        val length = coteries.size

        // Returns with no change when endIndex falls outside 0 until size. startIndex is not
        // checked here.
        if (endIndex !in 0 until length) return

        // Moves one element by adjacent swaps. For example, moving 0 to 2 in [A, B, C, D] gives
        // [B, A, C, D] and then [B, C, A, D]. No LiveData is posted, so observers see the new
        // order only through the shared list reference.
        if (fromIndex < endIndex) {
            while (fromIndex < endIndex) {
                Collections.swap(coteries, fromIndex, ++fromIndex)
            }
        } else {
            while (fromIndex > endIndex) {
                Collections.swap(coteries, fromIndex, --fromIndex)
            }
        }
    }

    companion object
}
