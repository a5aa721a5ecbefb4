package com.renrorel.german.network.repository

import android.content.Context
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.network.api.UserApi
import com.renrorel.german.network.api.jsonToRequestBody
import com.renrorel.german.network.api.jsonToRequestBodyApplied
import com.renrorel.german.network.applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * Every call is routed through applyNetSchedulers before handleResponse, so callers receive
 * results already scheduled for network work.
 */
class UserRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.appContext as Context)

    private val userApi: UserApi by instance()

    val userInfo: Observable<UserInfo>
        get() = applyNetSchedulers(userApi.getUserInfo()).compose(handleResponse())

    fun getSpaceTopics(page: Int, type: String): Observable<SpaceTopicResponse> {
        // The page size is fixed at 25 and sent as text, so page 2 asks for items 26 to 50.
        return applyNetSchedulers(userApi.getUserTopics(page.toString(), "25", type)).compose(handleResponse())
    }

    fun getMemberCheck(identifier: String, userID: String): Observable<MemberCheckResponse> {
        // Calls scoped to a space pass identifier to handleResponse as well, unlike the
        // account-level calls in this class.
        return applyNetSchedulers(userApi.getMemberChecking(identifier, userID)).compose(handleResponse(identifier))
    }

    fun getSpaceList(page: String, per_page: String): Observable<SpaceListResponse> {
        // The third query value is always "true", taken from true.toString().
        return applyNetSchedulers(userApi.getJoinedSpaceList(page, per_page, true.toString())).compose(handleResponse())
    }

    fun getUserByIdentifier(identifier: String, userId: String): Observable<UserInfo> {
        return applyNetSchedulers(userApi.getOtherMemberInfo(identifier, userId)).compose(handleResponse(identifier))
    }

    /**
     * removeData is sent as given, as a string, under "remove_data".
     */
    fun deleteUser(identifier: String, userId: String, removeData: String): Observable<BaseResponse> {
        val json = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("id", userId)
            addProperty("remove_data", removeData)
        }
        return applyNetSchedulers(userApi.removeSpaceMember(json.jsonToRequestBody())).compose(handleResponse(identifier))
    }

    /**
     * name is accepted but never placed in the request body; identifier travels as a separate
     * argument rather than in the JSON.
     */
    fun banUser(identifier: String, id: String, name: String, banned_days: String): Observable<BaseResponse> {
        val json = JsonObject().apply {
            addProperty("id", id)
            addProperty("banned_days", banned_days)
        }
        return applyNetSchedulers(userApi.banMembers(identifier, json.jsonToRequestBody()))
            .compose(handleResponse(identifier))
    }

    fun unbanUser(identifier: String, userId: String): Observable<Void> {
        // Here the body is filled by jsonToRequestBodyApplied rather than built first with apply,
        // and it holds the same two keys that deleteUser sends.
        return applyNetSchedulers(userApi.unbanIm(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", userId)
        }))
            .compose(handleResponse(identifier))
    }

    fun updateNickname(nickname: String): Observable<UserInfo> {
        val json = JsonObject().apply {
            addProperty("nickname", nickname)
        }
        return applyNetSchedulers(userApi.updateUserInfo(json.jsonToRequestBody())).compose(handleResponse())
    }
    fun getUserDetail(identifier: String,userId: String): Observable<UserInfo> {
        return applyNetSchedulers(userApi.getImProfile(identifier,userId)).compose(handleResponse(identifier))
    }
    fun registerWithoutPersonInfo(requestBody: RegisterWithoutPersonInfoRequest): Observable<UserInfo> = applyNetSchedulers(userApi.register(requestBody)).compose(handleResponse())
}
