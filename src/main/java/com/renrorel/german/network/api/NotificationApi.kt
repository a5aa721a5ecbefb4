/*
 * Retrofit declarations for the notification centre: joined space identifiers, paged join-space
 * applications and chat-assistant lists, two levels of aggregated message lists, and deletion.
 * Every call is a cold Observable of retrofit2.Response, so HTTP errors are values to check rather
 * than onError signals.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.api.response.NotificationResponse
import com.renrorel.german.ui.home.coterie.notices.AggregationMessages
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantList
import com.renrorel.german.ui.home.coterie.notices.JoinedSpaces
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationApi {
    @GET("v3/spaces/joined_spaces_identifiers")
    fun getJoinedSpaces(): Observable<retrofit2.Response<JoinedSpaces>>

    /**
     * The paging values are strings and are added as the identifier, page and per_page query
     * parameters. For example, page "1" and per_page "20" give the query string
     * ?identifier=…&page=1&per_page=20.
     */
    @GET("v4/notifications/join_space_apply_list")
    fun getJoinSpaceApplies(
        @Query("identifier") identifier: String,
        @Query("page") page: String,
        @Query("per_page") per_page: String
    ):
            Observable<retrofit2.Response<JoinSpaceResponse>>

    @GET("v3/notifications/chat_chatAssistants_list")
    fun getChatAssistants(
        @Query("identifier") identifier: String,
        @Query("page") page: String,
        @Query("per_page") per_page: String
    ):
            Observable<retrofit2.Response<ChatAssistantList>>

    /**
     * 第一层消息列表
     */
    @POST("v3/notification/queryFirstList")
    fun queryFirstNotifications(@Body requestBody: RequestBody): Observable<retrofit2.Response<AggregationMessages>>

    /**
     * 第二层消息列表
     */
    @POST("v3/notification/querySecondList")
    fun querySecondNotifications(@Body requestBody: RequestBody): Observable<retrofit2.Response<NotificationResponse>>

    /**
     * The Void result means any response content is dropped, and only the status code tells
     * whether the deletion succeeded.
     */
    @POST("v3/notification/del")
    fun deleteNotification(@Body requestBody: RequestBody): Observable<retrofit2.Response<Void>>
}
