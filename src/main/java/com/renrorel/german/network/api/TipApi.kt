/*
 * Declares two v3 POST endpoints that post a reply to a topic or to a comment under an identifier.
 * Both send a caller-built RequestBody unchanged and parse the result as CommentReply, and only
 * the topic or comments path segment tells them apart.
 */
package com.renrorel.german.network.api

import com.renrorel.german.model.CommentReply
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface TipApi {

    @POST("v3/tip/{identifier}/topic/{id}")
    fun replyTipTopic(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestBody: RequestBody
    ): Observable<Response<CommentReply>>

    @POST("v3/tip/{identifier}/comments/{id}")
    fun replyTipComment(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestBody: RequestBody
    ): Observable<Response<CommentReply>>
}
