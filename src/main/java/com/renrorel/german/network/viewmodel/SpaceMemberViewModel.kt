/*
 * Wraps UserRepository calls for member, user, topic and space operations, subscribing to each and
 * passing results to caller-supplied lambdas. Most subscriptions go to
 * RxTransformers.bindToViewModel with this view model, while banUser and loadSpaces return the
 * Disposable to the caller instead. Error handlers are empty except in loadUserInfo, so callers
 * otherwise learn of failures only through the doFinally-driven complete callbacks. When
 * loadSpaces receives its first page, it also stores that page for the signed-in user in
 * AppCacheDatabase on an IO coroutine.
 */
package com.renrorel.german.network.viewmodel

import androidx.room.RoomDatabase
import com.google.gson.Gson
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.db.cache.AppCacheDatabase
import com.renrorel.german.db.cache.home.HomeDataCache
import com.renrorel.german.im.presentation.dispatch.UserInfoParams
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.UserRepository
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class SpaceMemberViewModel : RxViewModel() {

    /**
     * A single repository instance is created per view model and shared by every call below.
     */
    private val repo: UserRepository = UserRepository()


    fun updateNickname(
        nickname: String,
        callback: (userInfo: UserInfo) -> Unit,
        complete: () -> Unit
    ) {
        // doFinally runs complete after either success or error, so the caller can end a loading
        // state even though the error lambda does nothing.
        RxTransformers.bindToViewModel(
            repo.updateNickname(nickname)
                .doFinally(Action(complete))
                .subscribe(
                { userInfo ->
                    callback(userInfo)
                }, {

                }), this
        )
    }

    fun checkMember(
        identifier: String,
        userID: String,
        callback: (memberCheckResponse: MemberCheckResponse) -> Unit
    ) {
        RxTransformers.bindToViewModel(
            repo.getMemberCheck(
                identifier, userID
            )
                .subscribe({
                    callback(it)
                }, { }), this
        )
    }

    fun loadMemberInfo(
        identifier: String,
        userId: String, callback: (user: UserInfo) -> Unit
    ) {
        RxTransformers.bindToViewModel(
            repo.getUserByIdentifier(
                identifier, userId
            )
                .subscribe({
                    callback(it)
                }, { }), this
        )
    }

    fun findUser(identifier: String, userId: String) {

        RxTransformers.bindToViewModel(
            repo.getUserDetail(identifier, userId)
            .subscribe({
                // The result is not returned; it is posted on the default EventBus as
                // UserInfoParams, so only subscribers registered there receive it.
                EventBus.getDefault().post(UserInfoParams(it))
            }, {

            }), this
        )
    }

    /**
     * error defaults to a no-op, so callers that pass only callback get no signal on failure.
     */
    fun loadUserInfo(callback: (userInfo: UserInfo) -> Unit, error: () -> Unit = {}) {
        RxTransformers.bindToViewModel(
            repo.userInfo
            .subscribe({
                callback(it)
            }, { error() }), this
        )
    }

    fun loadGlobalTopics(
        page: Int,
        type: String,
        succeed: (spaceTopicResponse: SpaceTopicResponse) -> Unit,
        complete: () -> Unit
    ) {
        // As in updateNickname, complete fires on both outcomes, which lets paging UI stop
        // refreshing when a page fails.
        RxTransformers.bindToViewModel(
            repo.getSpaceTopics(page, type)
                .doFinally(Action(complete))
                .subscribe({
                    succeed(it)
                }, {

                }), this
        )
    }

    fun kickUser(
        identifier: String,
        userId: String,
        removeData: String,
        succeed: () -> Unit,
        function: ((String) -> Unit)? = null
    ) {
        RxTransformers.bindToViewModel(
            repo.deleteUser(identifier, userId, removeData)
                .subscribe({
                    succeed()
                }, {

                }), this
        )
    }

    fun banUser(
        identifier: String,
        id: String,
        name: String,
        banned_days: String,
        succeed: () -> Unit
    ): Disposable {
        // Success is taken from the completion lambda, not from the item lambda, so succeed runs
        // only if the stream completes. The Disposable is not bound to the view model, so the
        // caller must dispose it.
        return repo.banUser(identifier, id, name, banned_days)
            .subscribe({
            }, {

            }, {
                succeed()
            }
            )
    }

    fun unbanUser(identifier: String, userId: String, succeed: () -> Unit) {
        // Like banUser, succeed is tied to completion, not to an emitted item.
        RxTransformers.bindToViewModel(repo.unbanUser(identifier, userId)
            .subscribe({

            }, {
            }, { succeed() }), this
        )
    }

    fun loadSpaces(
        page: String,
        per_page: String = "25",
        succeed: (response: SpaceListResponse) -> Unit
    ): Disposable {


        // This subscription is returned unbound, so its lifetime belongs to the caller.
        return repo.getSpaceList(page, per_page)
            .subscribe({
                succeed(it)
                // This is a plain string comparison, so "1" writes the cache, while "01" or "2"
                // only call succeed.
                if (page == "1") {
                    // 覆盖
                    SessionStore.user?.id?.let { id ->
                        val db = AppCacheDatabase.getInstance() as RoomDatabase
                        // GlobalScope runs the write off the main thread, and the write is not
                        // cancelled when this view model is cleared.
                        GlobalScope.launch(Dispatchers.IO) {
                            // The row is built and inserted inside one Room transaction.
                            db.runInTransaction(Runnable {
                                val homeDataCache = HomeDataCache()
                                homeDataCache.userId = id
                                // The whole SpaceListResponse is serialized to JSON with Gson and
                                // stored as a single string.
                                homeDataCache.dataCache = Gson().toJson(it)
                                (db as AppCacheDatabase).getHomeDataCacheDao().insert(homeDataCache)
                            })
                        }

                    }
                }
            }, {

            })
    }

    /**
     * Returns the repository Observable without subscribing to it, so the caller subscribes and
     * owns disposal.
     */
    fun registerUser(requestBody: RegisterWithoutPersonInfoRequest): Observable<UserInfo> {
        return repo.registerWithoutPersonInfo(requestBody)
    }

    /** The name BindWXActivity uses. */
    fun registerWithoutPersonInfo(requestBody: RegisterWithoutPersonInfoRequest) = registerUser(requestBody)
}
