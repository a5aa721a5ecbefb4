/*
 * Maps topic endpoints to Retrofit calls that return RxJava Observables of Response wrappers, so
 * callers check the HTTP status and body themselves instead of getting stream errors for
 * non-success codes. Most paths put the space identifier in the URL. The cancel, delete, vote and
 * report calls instead use fixed paths and send everything in the request body. The interface
 * keeps no state and needs no call order; each method sends one request when its Observable is
 * subscribed.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.request.CheckShareStateRequestBody
import com.renrorel.german.api.request.TopicShareNoteRequest
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.ReportResponse
import com.renrorel.german.api.response.ShareTopicNoteReponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.api.response.TopicShareResponse
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.BehaviorAnalysisBody
import com.renrorel.german.model.Label
import com.renrorel.german.model.LikeOrUnlikeResponse
import com.renrorel.german.model.Tips
import com.renrorel.german.model.Topic
import com.renrorel.german.model.VoteRequest
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.UploadAttachmentObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface TopicApi {
    /**
     * Page and per_page always go into the query. Retrofit drops a null spaceId, so the request
     * then carries only the paging values, e.g. page=1&per_page=20.
     */
    @GET("v2/liked_topics")
    fun getLikedTopics(@Query("page") page: Int, @Query("per_page") per: Int, @Query("space_id") spaceId: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * 获取收藏帖子
     */
    @GET("v2/favorited_topics")
    fun getFavoritedTopics(@Query("page") page: Int, @Query("per_page") per: Int, @Query("space_id") spaceId: String?): Observable<Response<SpaceTopicResponse>>

    /**
     * With Response<Void> the caller gets only the status and headers, because Retrofit does not
     * convert a body into Void.
     */
    @POST("v2/{identifier}/topics/{topic_id}/favorite")
    fun favoriteTopic(@Path("identifier") identifier: String, @Path("topic_id") topicId: String): Observable<Response<Void>>

    /**
     * Decodes the same LikeOrUnlikeResponse type as likeTopic below, but posts under the v2 path
     * with a topic_id segment.
     */
    @POST("v2/{identifier}/topics/{topic_id}/like")
    fun likeSpaceTopic(@Path("identifier") identifier: String, @Path("topic_id") topicId: String): Observable<Response<LikeOrUnlikeResponse>>


    @POST("v3/{identifier}/topics/{id}/like")
    fun likeTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * The share note body is serialized by the configured Retrofit converter and posted under the
     * space and topic path.
     */
    @POST("v2/{identifier}/share_topics/{topic_id}/callback")
    fun shareTopicCallback(@Path("identifier") identifier: String,
                           @Path("topic_id") topicId: String,
                           @Body body: TopicShareNoteRequest): Observable<Response<ShareTopicNoteReponse>>

    /**
     * Unlike the nullable feed filters, type is non-null, so it always appears in the query
     * string.
     */
    @GET("v2/{identifier}/members/{user_id}/topics")
    fun getMemberTopics(@Path("identifier") identifier: String,
                        @Path("user_id") userId: String,
                        @Query("page") page: Int,
                        @Query("per_page") per: Int,
                        @Query("type") type: String): Observable<Response<SpaceTopicResponse>>

    /**
     * Each map entry becomes one query parameter, so paging and filters are whatever the caller
     * puts in params. An empty map sends none.
     */
    @GET("v2/{identifier}/topics/{topic_id}/liked_members")
    fun getLikedMembers(@Path("identifier") identifier: String,
                        @Path("topic_id") topicId: String,
                        @QueryMap params: Map<String, String>): Observable<Response<AllUserResponse>>

    /**
     * Each nullable filter is left out when null. For example, page 2 and per_page 20 with only
     * tab set sends page=2&per_page=20&tab=<tab>, with no label_id, partition_id or sort_by keys.
     */
    @GET("v3/topic/{identifier}/feeds")
    fun getTopicFeeds(
        @Path("identifier") identifier: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("label_id") labelId: String?,
        @Query("partition_id") partitionId: String?,
        @Query("sort_by") sortBy: String?,
        @Query("tab") tab: String?,
    ): Observable<Response<SpaceTopicResponse>>

    @GET("v3/topic/{identifier}/notice_topics")
    fun getNoticeTopics(@Path("identifier") identifier: String,
                        @Query("page") page: Int,
                        @Query("per_page") per: Int): Observable<Response<SpaceTopicResponse>>

    /**
     * Adding a space notice names the topic in the path. Removing notices goes through
     * cancelSpaceNoticeTopics with only a body, so callers build different inputs for the two.
     */
    @POST("v3/topic/{identifier}/space_notice_topics/{id}")
    fun addSpaceNoticeTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void>>


    @POST("v3/topic/cancel/space_notice_topics")
    fun cancelSpaceNoticeTopics(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Partition-level counterpart of getNoticeTopics, with the same paging plus a partition_id
     * path segment.
     */
    @GET("v3/topic/{identifier}/partitions/{partition_id}/notice_topics")
    fun getPartitionNoticeTopics(@Path("identifier") identifier: String,
                        @Path("partition_id") partitionId: String,
                        @Query("page") page: Int,
                        @Query("per_page") per: Int): Observable<Response<SpaceTopicResponse>>

    @POST("v3/topic/{identifier}/partition_notice_topics/{id}")
    fun addPartitionNoticeTopic(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Void>>


    @POST("v3/topic/cancel/partition_notice_topics")
    fun cancelPartitionNoticeTopics(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * The cancel endpoints have no path parameters, so the caller-built RequestBody is the only
     * data sent with the request.
     */
    @POST("v3/topic/cancel/like")
    fun cancelLikeTopic(@Body body: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    @POST("v3/topic/cancel/favorite")
    fun cancelFavoriteTopic(@Body body: RequestBody): Observable<Response<Void>>

    @POST("v3/topic/cancel/like")
    fun cancelLikeTopic2(@Body body: RequestBody): Observable<Response<LikeOrUnlikeResponse>>

    /**
     * Tips is declared nullable here and in getCommentMembers, so callers must handle a Response
     * whose body is null.
     */
    @GET("v3/tip/{identifier}/topics/{id}/topic_members")
    fun getTopicMembers(@Path("identifier") identifier: String,
                        @Path("id") id: String,
                        @Query("page") page: Int,
                        @Query("per_page") per: Int): Observable<Response<Tips?>>

    @GET("v3/tip/{identifier}/comments/{id}/comment_members")
    fun getCommentMembers(@Path("identifier") identifier: String,
                          @Path("id") id: String,
                          @Query("page") page: Int,
                          @Query("per_page") per: Int): Observable<Response<Tips?>>

    @POST("v2/{identifier}/check_in_notes/{topic_id}/share")
    fun shareCheckInNote(@Path("identifier") identifier: String,
                         @Path("topic_id") topicId: String,
                         @Body body: TopicShareNoteRequest): Observable<Response<ShareTopicNoteReponse>>

    @POST("v2/topic_reports")
    fun reportTopic(@Body body: RequestBody): Observable<Response<ReportResponse>>

    @GET("v2/{identifier}/topics/{topic_id}/attachments/{id}")
    fun getTopicAttachment(@Path("identifier") identifier: String,
                           @Path("topic_id") topicId: String,
                           @Path("id") attachmentId: String): Observable<Response<AttachmentFile>>

    /**
     * identifier and id fill the path, and each entry of params is added as one query parameter.
     */
    @GET("v2/{identifier}/topics/{id}")
    fun getTopic(@Path("identifier") identifier: String,
                 @Path("id") topicId: String,
                 @QueryMap params: HashMap<String, String>): Observable<Response<Topic>>

    /**
     * Differs from createTopic only by the id path segment. Both send an UploadAttachmentObject
     * body and decode a Topic.
     */
    @POST("v2/{identifier}/topics/{id}")
    fun updateTopic(
        @Path("identifier") identifier: String,
        @Path("id") topicId: String,
        @Body body: UploadAttachmentObject
    ): Observable<Response<Topic>>

    @POST("v2/{identifier}/topics")
    fun createTopic(@Path("identifier") identifier: String,
                    @Body body: UploadAttachmentObject): Observable<Response<Topic>>

    @POST("v3/topic/delTopic")
    fun deleteTopic(@Body body: RequestBody): Observable<Response<BaseResponse>>

    /**
     * Digesting posts under the space path, while cancelDigestedTopic uses a fixed path and only a
     * body. Both decode a Label.
     */
    @POST("v2/{identifier}/digested_topics")
    fun digestTopics(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Label>>

    @POST("v3/topic/cancel/digested")
    fun cancelDigestedTopic(@Body body: RequestBody): Observable<Response<Label>>

    @POST("v3/topics/change_partition")
    fun changeTopicPartition(@Body body:RequestBody): Observable<Response<Void>>


    /**
     * vote and cancelVote post the same VoteRequest type to sibling paths and read no response
     * body.
     */
    @POST("v3/vote/vote")
    fun vote(@Body body: VoteRequest): Observable<Response<Void>>

    @POST("v3/vote/voteCancel")
    fun cancelVote(@Body body: VoteRequest): Observable<Response<Void>>


    @POST("v2/spaces/{identifier}/status")
    fun checkShareState(@Path("identifier") identifier: String, @Body body: CheckShareStateRequestBody):Observable<Response<TopicShareResponse>>

    /**
     * Only the HTTP status of the submission comes back, as Response<Void>.
     */
    @POST("v3/behavior/behavior_analysis")
    fun submitBehaviorAnalysis(@Body body: BehaviorAnalysisBody):Observable<Response<Void>>
}
