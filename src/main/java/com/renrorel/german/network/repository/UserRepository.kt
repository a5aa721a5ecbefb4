/*
 * Exposes the user and space-member calls of the injected user API as Observables. Each method
 * builds its arguments, calls the API, applies the shared network schedulers and then composes
 * handleResponse. Calls tied to a space pass that space's identifier into handleResponse, while
 * account-level calls use the no-argument form. Request bodies are built as Gson JsonObjects and
 * converted to request bodies before sending.
 */
package com.renrorel.german.network.repository

import android.content.Context
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.network.api.UserApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class UserRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance as Context)

    /**
     * Resolved from Kodein on first use, not when the repository is constructed.
     */
    private val userApi: UserApi by instance()

    /**
     * This is a getter, so each read creates a new request Observable instead of reusing a cached
     * one.
     */
    val userInfo: Observable<UserInfo>
        get() = userApi.getUserInfo().applyNetSchedulers().compose(handleResponse())

    /**
     * The page number is sent as text, with a fixed page size of 25.
     */
    fun getSpaceTopics(page: Int, type: String): Observable<SpaceTopicResponse> {
        return (userApi.getUserTopics(page.toString(), "25", type)).applyNetSchedulers().compose(handleResponse())
    }

    fun getMemberCheck(identifier: String, userID: String): Observable<MemberCheckResponse> {
        return userApi.getMemberChecking(identifier, userID).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getSpaceList(page: String, per_page: String): Observable<SpaceListResponse> {
        // The third argument is the boolean true turned into the string "true" on every call.
        return (userApi.getJoinedSpaceList(page, per_page, true.toString())).applyNetSchedulers().compose(handleResponse())
    }

    fun getUserByIdentifier(identifier: String, userId: String): Observable<UserInfo> {
        return userApi.getOtherMemberInfo(identifier, userId).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun deleteUser(identifier: String, userId: String, removeData: String): Observable<BaseResponse> {
        // All three fields are sent as strings, and remove_data is passed through exactly as the
        // caller gives it.
        val json = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("id", userId)
            addProperty("remove_data", removeData)
        }
        return (userApi.removeSpaceMember(json.jsonToRequestBody())).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun banUser(identifier: String, id: String, name: String, banned_days: String): Observable<BaseResponse> {
        // The identifier goes to the API as its own argument, so the body carries only the member
        // id and the ban length in days.
        val json = JsonObject().apply {
            addProperty("id", id)
            addProperty("banned_days", banned_days)
        }
        return (userApi.banMembers(identifier, json.jsonToRequestBody())).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    fun unbanUser(identifier: String, userId: String): Observable<Void> {
        return (userApi.unbanIm(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", userId)
        })).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    fun updateNickname(nickname: String): Observable<UserInfo> {
        val json = JsonObject().apply {
            // Only the nickname field is sent, and the reply is typed as the updated UserInfo.
            addProperty("nickname", nickname)
        }
        return (userApi.updateUserInfo(json.jsonToRequestBody())).applyNetSchedulers().compose(handleResponse())
    }
    fun getUserDetail(identifier: String,userId: String): Observable<UserInfo> {
        return userApi.getImProfile(identifier,userId).applyNetSchedulers().compose(handleResponse(identifier))
    }
    /**
     * Registration sends a typed request object instead of a JsonObject and uses handleResponse
     * without an identifier.
     */
    fun registerWithoutPersonInfo(requestBody: RegisterWithoutPersonInfoRequest): Observable<UserInfo> = userApi.register(requestBody).applyNetSchedulers().compose(handleResponse())
}
