/*
 * Declares the Retrofit HTTP endpoints for spaces: invitation codes, members, paid and free
 * joining, join applications and replies, space settings, notices, co-admins, renewal and
 * transfer, URL parsing and permission checks. Every call returns an RxJava Observable. It sends
 * nothing until subscribed, and each subscription issues its own request. Every call except the
 * member QR code one wraps its result in retrofit2.Response, so HTTP error statuses arrive as
 * values to test with isSuccessful rather than as stream errors. Bodies are either a caller-built
 * RequestBody, whose encoding the caller chooses, or a typed model serialized by the configured
 * converter. The relative paths mix v1 to v4 prefixes against one base URL.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.http.UrlParseResponse
import com.renrorel.german.api.request.CheckPermissionBody
import com.renrorel.german.api.request.CheckPermissionsBody
import com.renrorel.german.api.request.CoterieId
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.UpdatePermissionBody
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CategoriesResponse
import com.renrorel.german.api.response.CheckCodeResponse
import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.GetWxPayInfoResponse
import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.api.response.PermissionResponse
import com.renrorel.german.api.response.PermissionsResponse
import com.renrorel.german.api.response.ReJoinPaySpaceResponse
import com.renrorel.german.api.response.ReplyMessage
import com.renrorel.german.api.response.ReplyMessagesResponse
import com.renrorel.german.api.response.ReportResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.model.Apply
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.JoinFeeSpace
import com.renrorel.german.model.RenewalModel
import com.renrorel.german.model.SignInModel
import com.renrorel.german.model.UserId
import com.renrorel.german.model.po.RewardRecord
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit builds the implementation of this interface at runtime. A relative path such as
 * v2/sign_in is resolved against the base URL of whichever Retrofit instance creates it.
 */
interface CoterieApi {

    /**
     * The body is a prebuilt RequestBody, so the converter is bypassed and the caller alone
     * decides its content type and bytes.
     */
    @POST("v2/check_invitation_codes")
    fun checkInvitationCodes(@Body body: RequestBody): Observable<Response<CheckCodeResponse>>

    /**
     * Retrofit percent-encodes the identifier before substituting it. A value containing a slash
     * becomes %2F and does not add a path segment.
     */
    @GET("v2/spaces/{identifier}")
    fun getSpace(@Path("identifier") identifier: String): Observable<Response<Coterie>>

    /**
     * Each map entry becomes one query parameter, so mapOf("k" to "v") yields ?k=v and an empty
     * map adds nothing. Its result type matches searchMembers, so both can fill the same member
     * list.
     */
    @GET("v2/{identifier}/members")
    fun getMembers(@Path("identifier") identifier: String, @QueryMap options: Map<String, String>): Observable<Response<AllUserResponse>>

    /**
     * Uses the same member path plus a search segment. Options are sent exactly as in getMembers.
     */
    @GET("v2/{identifier}/members/search")
    fun searchMembers(@Path("identifier") identifier: String, @QueryMap options: Map<String, String>): Observable<Response<AllUserResponse>>

    /* 加入圈子*/

    // 付费加入
    @POST("v2/spaces/fee_join_the_spaces")
    fun feeJoinSpace(@Body body: JoinFeeSpace): Observable<Response<GetWxPayInfoResponse>>

    // 付费的方式重新加入
    @POST("v2/spaces/{identifier}/rejoin")
    fun rejoinSpace(@Path("identifier") identifier: String): Observable<Response<ReJoinPaySpaceResponse>>

    /**
     * Unlike feeJoinSpace and rejoinSpace, this returns a UserInfo rather than payment data. It
     * carries a caller-built body alongside the path identifier.
     */
    @POST("v2/spaces/{identifier}/free_join")
    fun freeJoinSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<UserInfo>>

    // 获取成员等级
    @GET("v2/spaces/my_level")
    fun getMyLevel(@Query("identifier") identifier: String, @Query("member_id") memberId: String): Observable<Response<MyLevelResponse>>

    // 这个可以查看我的申请状态
    @GET("v2/{identifier}/member/apply")
    fun getMemberApply(@Path("identifier") identifier: String, @Query("member_id") memberId: String): Observable<Response<Apply>>

    /**
     * page and per_page are Strings, so callers convert numbers themselves. getRewardDetail takes
     * Int for the same parameters and lets Retrofit stringify them.
     */
    @GET("v2/{identifier}/applies")
    fun getApplies(@Path("identifier") identifier: String, @Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<JoinSpaceResponse>>

    // 申请历史列表
    @GET("v4/join/applyHistoryList")
    fun getApplyHistory(@Query("identifier") identifier: String, @Query("userId") userId: String, @Query("applyId") applyId: String): Observable<Response<JoinSpaceResponse>>

    // 通过加入申请
    @POST("v2/join_requests/{apply_id}/approve")
    fun approveJoinRequest(@Path("apply_id") applyId: String): Observable<Response<Void>>

    /**
     * Not scoped to a space by path, unlike getApplies, yet it returns the same JoinSpaceResponse.
     */
    @GET("v2/join_requests")
    fun getJoinRequests(@Query("page") page: String, @Query("per_page") perPage: String): Observable<Response<JoinSpaceResponse>>

    /**
     * With Response<Void> no body is parsed, so success can only be judged from the HTTP status.
     */
    @POST("v4/join_requests/apply_reject")
    fun rejectApply(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * The space identifier goes in the path and the new setting in the caller's RequestBody. The
     * result carries no body.
     */
    @POST("v2/spaces/{identifier}/set_join_fee")
    fun setJoinFee(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    /**
     * Same shape as setJoinFee, posting to the join-mode path instead.
     */
    @POST("v2/spaces/{identifier}/set_join_mode")
    fun setJoinMode(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/set_bool_option")
    fun setBoolOption(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    /**
     * Unlike the v2 join calls, no identifier appears in the path, so the space must be named
     * inside the body.
     */
    @POST("v4/spaces/add_apply_join")
    fun addApplyJoin(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Despite the get prefix this is a POST returning a single ReplyMessage. getApplyReplyList
     * reads a list of replies by id with GET.
     */
    @POST("v4/join_requests/apply_replies")
    fun getApplyReplies(@Body body: RequestBody): Observable<Response<ReplyMessage>>

    @GET("v4/join/applyReplies")
    fun getApplyReplyList(@Query("id") id: String): Observable<Response<ReplyMessagesResponse>>

    @POST("v4/join/ignoreApply")
    fun ignoreApply(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * The apply id travels in the query string here, whereas approveJoinRequest puts it in the
     * path.
     */
    @GET("v4/join_requests/apply_info")
    fun getApplyInfo(@Query("applyId") applyId: String): Observable<Response<Apply>>

    /**
     * A v3 path with the target described entirely by the body and no parsed result.
     */
    @POST("v3/joinRequest/del")
    fun deleteJoinRequest(@Body body: RequestBody): Observable<Response<Void>>

    // ************** 公告 ************************************************
    @POST("v2/spaces/{identifier}/notice_topic")
    fun submitNoticeTopic(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    // 确认到期提醒
    @POST("v2/{identifier}/me/confirm_deadline_alert ")
    fun confirmDeadlineAlert(@Path("identifier") identifier: String): Observable<Response<Void>>

    // 打赏明细
    @GET("v2/reward_detail")
    fun getRewardDetail(@Query("identifier") identifier: String, @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<Response<RewardRecord>>

    // u可能也喜欢的圈子
    @GET("v2/recommended_spaces")
    fun getRecommendedSpaces(): Observable<Response<SpaceListResponse>>

    // 分类
    @GET("v2/categories")
    fun getCategories(): Observable<Response<CategoriesResponse>>

    // utils
    @GET("v1/qrcodes/members/{id}/wxapp")
    fun getMemberQrCode(@Path("id") id: String): Observable<ResponseBody>

    /**
     * Shares its endpoint with parseUrlWithType, which only adds parseType. Retrofit
     * percent-encodes the url value, so a link carrying its own ?a=1&b=2 stays one parameter
     * instead of merging into this query string.
     */
    @GET("v3/common/parse")
    fun parseUrl(@Query("url") url: String): Observable<Response<UrlParseResponse>>

    @GET("v3/common/parse")
    fun parseUrlWithType(@Query("url") url: String, @Query("parseType") parseType: String): Observable<Response<UrlParseResponse>>

    @POST("v2/space_reports")
    fun reportSpace(@Body body: RequestBody): Observable<Response<ReportResponse>>

    @POST("v2/sign_in")
    fun signIn(@Body body: RequestBody): Observable<Response<SignInModel>>

    // 检查是否存在
    @POST("v3/spaces/existSpace")
    fun existSpace(@Body body: RequestBody): Observable<Response<Void>>

    // 添加管理员
    @POST("v2/{identifier}/co_admins")
    fun setCoAdmins(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<AllUserResponse>>

    /**
     * Same verb and path as setCoAdmins. Here the UserId model is serialized by the converter
     * instead of the caller supplying raw bytes.
     */
    @POST("v2/{identifier}/co_admins")
    fun addCoAdmin(@Path("identifier") identifier: String, @Body body: UserId): Observable<Response<AllUserResponse>>

    // 圈子主题列表
    @GET("v4/allThemes")
    fun getAllThemes(): Observable<Response<CoterieColorResponse>>

    @GET("v1/spaces/{identifier}/enter")
    fun enterSpace(@Path("identifier") identifier: String): Observable<Response<CoterieDetailResponse>>

    @GET("v1/spaces/{identifier}/enter")
    fun enterSpaceFrom(@Path("identifier") identifier: String, @Query("from") from: String?): Observable<Response<CoterieDetailResponse>>

    /**
     * Removal of a co-admin uses a v3 path with everything in the body, not the v2 identifier path
     * used for adding.
     */
    @POST("v3/spaces/delCoAdmin")
    fun deleteCoAdmin(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/renew")
    fun renewSpace(@Path("identifier") identifier: String): Observable<Response<Void>>

    @POST("v2/spaces/{identifier}/terminate")
    fun terminateSpace(@Path("identifier") identifier: String): Observable<Response<Void>>

    /**
     * POSTs to the same path that getSpace reads with GET and returns the same Coterie type.
     */
    @POST("v2/spaces/{identifier}")
    fun updateSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Coterie>>

    @POST("v2/spaces/renewal/up")
    fun submitRenewal(@Body body: RenewalModel): Observable<Response<BaseResponse>>

    @POST("v2/spaces/{identifier}/transfer")
    fun transferSpace(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Void>>

    /**
     * The body is a CoterieId model serialized by the converter rather than a raw RequestBody.
     */
    @POST("v2/spaces/reorder")
    fun reorderSpaces(@Body body: CoterieId): Observable<Response<Void>>

    @POST("v4/member/destroyAvatar")
    fun destroyAvatar(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/spaces/destroySpace")
    fun destroySpace(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Kotlin fills omitted arguments before Retrofit builds the URL. A null partitionId is
     * dropped, while fromApp is always sent. So getGroupPermissions("s", "r") requests
     * ?identifier=s&role_code=r&from_app=true.
     */
    @GET("v3/permission/group_permissions")
    fun getGroupPermissions(@Query("identifier") identifier: String, @Query("role_code") roleCode: String, @Query("partition_id") partitionId: String? = null, @Query("from_app") fromApp: Boolean = true): Observable<Response<PermissionsResponse>>

    // 检验权限
    @POST("v3/permission/check")
    fun checkPermission(@Body body: CheckPermissionBody): Observable<Response<GetPermissionByNameResponse>>

    /**
     * Takes the plural body type and returns PermissionResponse, whereas checkPermission sends one
     * CheckPermissionBody and returns GetPermissionByNameResponse.
     */
    @POST("v3/permission/checks")
    fun checkPermissions(@Body body: CheckPermissionsBody): Observable<Response<PermissionResponse>>

    @POST("v3/permission/update")
    fun updatePermission(@Body body: UpdatePermissionBody): Observable<Response<Void>>
}
