/*
 * Declares user and membership requests: account info, registration, space member lists, bans and
 * removals, profile lookups and chat-related calls. Each method returns an Observable of Response,
 * so the HTTP status reaches the caller instead of showing up as a stream error. Unlike most
 * paging calls elsewhere, the joined-space and user-topic lists take page values as Strings.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.AreaManagersResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.RegisterWithoutPersonInfoRequest
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface UserApi {
    @GET("v2/user")
    fun getUserInfo(): Observable<Response<UserInfo>>

    @POST("v2/register")
    fun register(@Body body: RegisterWithoutPersonInfoRequest): Observable<Response<UserInfo>>

    /**
     * tid is nullable. When it is null Retrofit omits it and sends only identifier.
     */
    @GET("v4/group_chat/chat_member_info")
    fun getChatMemberInfo(@Query("identifier") identifier:String, @Query("tid") tid:String?):Observable<Response<AllUserResponse>>

    @GET("v4/space/joinSpaceList")
    fun getJoinedSpaceList(@Query("page") page:String, @Query("per_page") per:String, @Query("share_url") shareUrl: String):Observable<Response<SpaceListResponse>>


    /**
     * Paging and filters come from the params map, one query parameter per entry.
     */
    @GET("v2/{identifier}/members")
    fun getSpaceMembers(@Path("identifier") identifier: String, @QueryMap params: HashMap<String, String>):Observable<Response<AllUserResponse>>

    @POST("v2/{identifier}/banneds")
    fun banMembers(@Path("identifier") identifier: String, @Body body: RequestBody):Observable<Response<BaseResponse>>

    //解绑微信
    @POST("v3/user/relieveWeChat")
    fun unbindWeChat(@Body body: RequestBody): Observable<Response<Void>>


    @GET("v3/member/partitions/admins")
    fun getPartitionAdmins(@Query("identifier") identifier: String,
                           @Query("partition_id") partitionId: String
    ): Observable<Response<AreaManagersResponse>>

    @GET("v1/user/topics")
    fun getUserTopics(@Query("page") page: String,
                      @Query("per_page") per:String,
                      @Query("type") type: String): Observable<Response<SpaceTopicResponse>>


    /**
     * Uses PATCH on the same v2/user path that getUserInfo reads, and decodes a UserInfo just like
     * that GET.
     */
    @PATCH("v2/user")
    fun updateUserInfo(@Body body: RequestBody):Observable<Response<UserInfo>>

    /**
     * Both identifier and user_id are path segments, so neither may be null.
     */
    @GET("v2/{identifier}/member_checking/{user_id}")
    fun getMemberChecking(@Path("identifier") identifier: String, @Path("user_id") userId: String): Observable<Response<MemberCheckResponse>>

    @POST("v3/spaces/removeMember")
    fun removeSpaceMember(@Body body: RequestBody): Observable<Response<BaseResponse>>

    @GET("v4/member/findOtherMemberInfo")
    fun getOtherMemberInfo(@Query("identifier") identifier: String, @Query("id") id: String): Observable<Response<UserInfo>>
    
    /**
     * Banning posts to a space-scoped path, while lifting an IM ban posts to a fixed v3 path with
     * only a body.
     */
    @POST("v3/im/relieveBanned")
    fun unbanIm(@Body body: RequestBody): Observable<Response<Void>>

    // 获取 IM 资料
    @GET("v2/im/{identifier}/profile/{accid}")
    fun getImProfile(@Path("identifier") identifier: String, @Path("accid") accid: String): Observable<Response<UserInfo>>
}
