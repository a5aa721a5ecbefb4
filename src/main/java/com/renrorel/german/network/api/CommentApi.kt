/*
 * Retrofit endpoints for topic comments and their replies: create, list, fetch one item, like,
 * cancel a like and delete. The v2 calls carry the identifier and the topic, comment or reply id
 * in the URL path. The v3 cancel-like and delete calls take a whole RequestBody instead, so the
 * caller must put the ids into JSON itself, for example with json2RequestBody. The list calls page
 * with since_id, max_id and per_page, and Retrofit leaves out any of these that is null. Every
 * call emits a Retrofit Response, so callers must check the status before reading the body.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.CommentsResponse
import com.renrorel.german.api.response.RepliesResponse
import com.renrorel.german.model.CommentBody
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.LikeOrUnlikeResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 评论
 */
interface CommentApi {
    /**
     * Posts the CommentBody, serialized by the Retrofit converter, to the same path that
     * getComments reads. It returns a CommentReply, the same type that createReply,
     * getCommentReply and getReply return. Retrofit URL-encodes identifier and topicId before
     * putting them into the path.
     */
    @POST("v2/{identifier}/topics/{topic_id}/comments")
    fun createComment(
        @Path("identifier") identifier: String,
        @Path("topic_id") topicId: String,
        @Body body: CommentBody
    ): Observable<Response<CommentReply>>

    /**
     * 获取帖子评论列表
     */
    @GET("v2/{identifier}/topics/{topic_id}/comments")
    fun getComments(
        @Path("identifier") identifier: String,
        @Path("topic_id") topicId: String,
        @Query("since_id") sinceId: String?,
        @Query("per_page") perPage: Int?,
        @Query("max_id") maxId: String?
    ): Observable<Response<CommentsResponse>>

    /**
     * 获取评论回复列表
     */
    @GET("v2/{identifier}/comments/{commentId}/replies")
    fun getReplies(
        @Path("identifier") identifier: String,
        @Path("commentId") commentId: String,
        @Query("since_id") sinceId: String?,
        @Query("per_page") perPage: Int?,
        @Query("max_id") maxId: String?
    ): Observable<Response<RepliesResponse>>

    /**
     * 评论回复
     */
    @POST("v2/{identifier}/comments/{commentId}/replies")
    fun createReply(
        @Path("identifier") identifier: String,
        @Path("commentId") commentId: String,
        @Body body: CommentBody
    ): Observable<Response<CommentReply>>

    /**
     * 根据id获取当前的评论详情
     */
    @GET("v2/{identifier}/comments/{commentId}")
    fun getCommentReply(
        @Path("identifier") identifier: String,
        @Path("commentId") commentId: String
    ): Observable<Response<CommentReply>>

    /**
     * 点赞评论
     */
    @POST("v2/{identifier}/comments/{commentId}/like")
    fun likeComment(
        @Path("identifier") identifier: String,
        @Path("commentId") commentId: String
    ): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 点赞回复
     */
    @POST("v2/{identifier}/replies/{replyID}/like")
    fun likeReply(
        @Path("identifier") identifier: String,
        @Path("replyID") replyID: String
    ): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 取消点赞回复
     */
    @POST("v3/replies/cancel/like")
    fun cancelReplyLike(@Body bodyRequest: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 取消点赞评论
     */
    @POST("v3/comments/cancel/like")
    fun cancelCommentLike(@Body bodyRequest: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * 删除评论
     */
    @POST("v3/topic/comment/delComment")
    fun deleteComment(@Body bodyRequest: RequestBody): Observable<Response<Void>>

    /**
     * 删除回复
     */
    @POST("v3/topic/replies/delReply")
    fun deleteReply(@Body bodyRequest: RequestBody): Observable<Response<Void>>

    /**
     * 根据id获取当前的评论回复详情
     */
    @GET("v2/{identifier}/replies/{replyID}")
    fun getReply(
        @Path("identifier") identifier: String,
        @Path("replyID") replyID: String
    ): Observable<Response<CommentReply>>
}
