/*
 * Retrofit declarations for group chats and one-to-one chats: listing and looking up group chats,
 * joining, inviting, transferring, dissolving and leaving them, read receipts, blocking, and
 * fetching the chat token. Typed request objects such as Identifier, JoinChat and TransferChat are
 * serialized by the converter the Retrofit instance is built with, while the RequestBody methods
 * send bytes the caller has already encoded. Every method except fetchUserProfile returns a cold
 * Observable of retrofit2.Response, so HTTP errors come back as values. fetchUserProfile returns a
 * Call that does nothing until it is executed or enqueued.
 */
package com.renrorel.german.network.api

import com.google.gson.JsonObject
import com.renrorel.german.api.request.FetchReadCount
import com.renrorel.german.api.request.Identifier
import com.renrorel.german.api.request.PostReadCount
import com.renrorel.german.api.response.C2CChatResponse
import com.renrorel.german.api.response.GetTokenResponse
import com.renrorel.german.api.response.IMC2CBlockResponse
import com.renrorel.german.api.response.PostReadCountResponse
import com.renrorel.german.api.response.TestFetchReadCountResponse
import com.renrorel.german.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.german.ui.im.event.ChatID
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.ChatInfoVos
import com.renrorel.german.ui.im.event.CompletionStatus
import com.renrorel.german.ui.im.event.Conditions
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.ui.im.event.SaveChat
import com.renrorel.german.ui.im.event.TransferChat
import com.renrorel.german.ui.im.event.UpdateChatMemberInfo
import com.renrorel.german.ui.login.UserInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Each method maps to one endpoint. The paths have no leading slash, so Retrofit resolves them
 * relative to the base URL's path, and v2, v3 and v4 endpoints are mixed in this one interface.
 */
interface GroupChatApi {

    /**
     * 群聊条件
     */
    @GET("v4/group_chat/conditions")
    fun getGroupChatConditions(): Observable<retrofit2.Response<Conditions>>


    /**
     * Takes the same Identifier body as selectMyChat and returns the same ChatInfoVos type, but it
     * calls a different path, so the two lists come from separate endpoints.
     */
    @POST("v4/group_chat/select_open_chat")
    fun selectOpenChat(@Body identifier: Identifier): Observable<retrofit2.Response<ChatInfoVos>>

    /**
     * 获取已读列表
     */
    @POST("v2/im/read_list")
    fun fetchReadList(@Body fetchReadCount: FetchReadCount): Observable<retrofit2.Response<TestFetchReadCountResponse>>

    /**
     * 发送已读
     */
    @POST("v2/im/update_to_read")
    fun updateToRead(@Body m_to_read: PostReadCount): Observable<retrofit2.Response<PostReadCountResponse>>

    /**
     * 申请加入群聊 加入时需要填写信息
     */
    @POST("v4/group_chat/apply_group_chat_verify")
    fun applyGroupChatVerify(@Body applyGroupChatVerifyRequest: ApplyGroupChatVerifyRequest): Observable<retrofit2.Response<Void>>

    /**
     * 群聊完成状态
     */
    @POST("v4/group_chat/completion_status")
    fun getCompletionStatus(@Body chatId: ChatID): Observable<retrofit2.Response<CompletionStatus>>

    /**
     * 申请加入群聊 直接申请
     */
    @POST("v4/group_chat/apply")
    fun applyGroupChat(@Body joinChat: JoinChat): Observable<retrofit2.Response<Void>>

    /**
     *  保存群聊
     */
    @POST("v4/group_chat/save_chat")
    fun saveChat(@Body saveChat: SaveChat): Observable<retrofit2.Response<ChatID>>

    /**
     *  转让群聊
     */
    @POST("v4/group_chat/transfer_chat")
    fun transferChat(@Body transferChat: TransferChat): Observable<retrofit2.Response<Void>>

    /**
     *  解散群聊
     */
    @POST("v4/group_chat/dissolve_chat")
    fun dissolveChat(@Body transferChat: TransferChat): Observable<retrofit2.Response<Void>>

    /**
     *  退出群聊
     */
    @POST("v4/group_chat/exit_chat")
    fun exitChat(@Body transferChat: TransferChat): Observable<retrofit2.Response<Void>>

    /**
     * 获取群聊详情
     */
    @POST("v4/group_chat/chat_info")
    fun getChatInfo(@Body identifier: Identifier): Observable<retrofit2.Response<ChatInfo>>

    /**
     * 邀请加入群聊
     */
    @POST("v4/group_chat/invite_member")
    fun inviteMember(@Body joinChat: JoinChat): Observable<retrofit2.Response<Void>>

    /**
     * 修改群伙伴信息（ 群聊用的）
     */
    @POST("v4/group_chat/edit_member_info_in_chat_group")
    fun editMemberInfo(@Body updateChatMemberInfo: UpdateChatMemberInfo): Observable<retrofit2.Response<Void>>

    /**
     * 获取群聊列表
     */
    @POST("v4/group_chat/select_my_chat")
    fun selectMyChat(@Body identifier: Identifier): Observable<retrofit2.Response<ChatInfoVos>>

    /**
     * 二人聊的屏蔽接口
     */
    @POST("v2/im/c2c_block")
    fun c2cBlock(@Body body: RequestBody): Observable<retrofit2.Response<IMC2CBlockResponse>>

    /**
     * 二人聊的屏蔽接口 解除屏蔽
     */
    @POST("v2/im/c2c_unblock")
    fun c2cUnblock(@Body body: RequestBody): Observable<retrofit2.Response<IMC2CBlockResponse>>

    /**
     * 社区内私聊接口
     */
    @POST("v2/im/init_c2c_group_contact")
    fun initC2cGroupContact(@Body body: RequestBody): Observable<retrofit2.Response<C2CChatResponse>>

    /**
     * 群聊浏览统计接口
     */
    @POST("v3/open_group/statistics_chat_view")
    fun statisticsChatView(@Body body: RequestBody): Observable<retrofit2.Response<JsonObject>>

    /**
     * Unlike getChatInfo, which is keyed by an Identifier, this lookup sends a JoinChat body, yet
     * it also yields a single ChatInfo.
     */
    @POST("v4/group_chat/select_one_chat")
    fun selectOneChat(@Body joinChat: JoinChat): Observable<retrofit2.Response<ChatInfo>>


    /**
     * Sends a PostReadCount, the same body type as updateToRead, but returns the read-list type
     * that fetchReadList also uses.
     */
    @POST("v2/im/all_read_list")
    fun allReadList(@Body postReadCount: PostReadCount): Observable<retrofit2.Response<TestFetchReadCountResponse>>

    /**
     * Both path values are URL-encoded by Retrofit before they are substituted. A blocking
     * execute() must not run on the Android main thread, so the Call is either enqueued or
     * executed on a background thread.
     */
    @GET("v2/im/{identifier}/profile/{id}")
    fun fetchUserProfile(@Path("identifier") identifier: String, @Path("id") id: String): retrofit2.Call<UserInfo>

    @GET("v2/im/fetch_token")
    fun fetchToken(): Observable<retrofit2.Response<GetTokenResponse>>
}
