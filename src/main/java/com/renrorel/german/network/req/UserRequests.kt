/*
 * Forwards user and space-member queries to a Retrofit service. Optional arguments become a query
 * map, and the verification code becomes a JSON body. The older names at the bottom are one-line
 * aliases over the main methods, with their own parameter mapping. Every call returns the raw
 * Retrofit Response inside an Observable.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.AreaManagersResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.network.api.UserApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.ApiClient
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppUrlConfig

import io.reactivex.Observable

import retrofit2.Response

object UserRequests {
    /**
     * Built once, on first use of the object, and shared by every method here.
     */
    private val userApi = ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(UserApi::class.java)

    /**
     * page and per_page pass through unchanged. The third argument is always the string "true".
     */
    fun getSpaceList(page: String, per_page: String): Observable<Response<SpaceListResponse>> =
        userApi.getJoinedSpaceList(page, per_page, true.toString())

    /**
     * Builds a query map for getSpaceMembers.
     */
    fun getAllUsers(
        identifier: String,
        page: Int = 1,
        filter: String? = null,
        sort: String? = null,
        perPage: String? = null,
        tid: String? = null
    ): Observable<Response<AllUserResponse>> {
        // page is always present. Every other key is added only when its argument is non-null, so
        // null leaves the key out instead of sending an empty value. For example, page = 2 and
        // sort = "new" with the rest null gives {page=2, sort=new}.
        val map = HashMap<String, String>()
        map["page"] = "$page"
        filter?.let { map["filter"] = it }
        sort?.let { map["sort"] = it }
        // The query key is per_page, not perPage.
        perPage?.let { map["per_page"] = it }
        tid?.let { map["tid"] = it }
        return userApi.getSpaceMembers(identifier, map)
    }

    fun getUsersByFilter(identifier: String, filter: String?): Observable<Response<AllUserResponse>> =
        userApi.getChatMemberInfo(identifier, filter)

    fun getAreaManagers(identifier: String, partId: String): Observable<Response<AreaManagersResponse>> =
        userApi.getPartitionAdmins(identifier, partId)

    /**
     * Only identifier and userId reach the request; type has no effect on it.
     */
    fun getUserInfo(identifier: String, userId: String, type: Int = 1): Observable<Response<UserInfo>> {
        return userApi.getOtherMemberInfo(identifier, userId)
    }

    /**
     * Sends a JSON body with a single verification_code property through the service's
     * unbindWeChat call. The body is built by the json2RequestBody extension, imported here under
     * another name.
     */
    fun submitVerification(verifyCode: String): Observable<Response<Void>> {
        return userApi.unbindWeChat(JsonObject().jsonToRequestBodyApplied() {
            addProperty(
                "verification_code",
                verifyCode
            )
        })
    }

    /*
     * The names callers use (UserReq, MemberRequest).
     */
    fun memberInfo(identifier: String, userId: String) = getUserInfo(identifier, userId)

    fun unBindWeChat(verifyCode: String) = submitVerification(verifyCode)

    /**
     * tid is passed as the filter argument of getUsersByFilter.
     */
    fun chatMembers(identifier: String, tid: String?) = getUsersByFilter(identifier, tid)

    /**
     * keyword becomes filter and limit becomes per_page, while sort is always null. For example,
     * coterieMembers("x", keyword = "a") queries {page=1, filter=a}.
     */
    fun coterieMembers(identifier: String, page: Int = 1, keyword: String? = null, limit: String? = null, tid: String? = null) =
        getAllUsers(identifier, page, keyword, null, limit, tid)
}
