/*
 * Wraps topic and comment endpoints on two Retrofit clients, both built on the app base URL.
 * Functions either pass their arguments to a path or query call or pack them into a JSON body
 * first. Only the two share calls are wrapped by the ifLogin extension before they return. The
 * names at the end only delegate. Which server call each name reaches is set by the functions it
 * wraps, not by its wording.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.request.TopicShareNoteRequest
import com.renrorel.german.api.response.ShareTopicNoteReponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.extension.ifLogin as ifLoggedIn
import com.renrorel.german.model.CommentBody
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.LikeOrUnlikeResponse
import com.renrorel.german.model.Tips
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.CommentApi
import com.renrorel.german.network.api.TopicApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.ui.editor.UploadAttachmentObject
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response

object TopicRequest {
    /**
     * The two clients are built separately, one for TopicApi and one for CommentApi, from the same
     * base URL.
     */
    private val topicApi = RetrofitFactory.createClient(AppUrlConfig.baseUrl).create(TopicApi::class.java)
    private val commentApi = RetrofitFactory.createClient(AppUrlConfig.baseUrl).create(CommentApi::class.java)

    fun shareTopicNote(identifier: String, topicId: String): Observable<Response<ShareTopicNoteReponse>> {

        // The topic id fills both the second and third constructor arguments.
        val requestParam = TopicShareNoteRequest(identifier, topicId, topicId)

        // Unlike most calls here, the result passes through the imported ifLogin extension before
        // it is returned.
        return topicApi.shareTopicCallback(identifier, topicId, requestParam).ifLoggedIn()
    }

    fun reshareTopicNote(identifier: String, topicId: String): Observable<Response<ShareTopicNoteReponse>> {

        val requestParam = TopicShareNoteRequest(identifier, topicId, topicId)
        // Builds the same request as shareTopicNote, but sends it to shareCheckInNote.
        return topicApi.shareCheckInNote(identifier, topicId, requestParam).ifLoggedIn()
    }

    /**
     * Creates a topic from the attachment object; uploadTopicAttachment below updates an existing
     * topic.
     */
    fun uploadAttachment(identifier: String, attachment: UploadAttachmentObject) =
            topicApi.createTopic(identifier, attachment)

    fun uploadTopicAttachment(identifier: String, topicId: String, attachment: UploadAttachmentObject) =
            topicApi.updateTopic(identifier, topicId, attachment)

    fun getTopics(
            identifier: String,
            topicID: String,
            withAttachment: Boolean = false,
            fromNoticeArea: Boolean = false
    ): Observable<Response<Topic>> {

        // Only flags that are true add a key, so the defaults send an empty map.
        // withAttachment=true with fromNoticeArea=true gives attachment_url=1 and
        // from=notice_area.
        val params = hashMapOf<String, String>()

        if (withAttachment) params["attachment_url"] = "1"
        if (fromNoticeArea) params["from"] = "notice_area"

        return topicApi.getTopic(identifier, topicID, params)
    }

    fun setTopicPartition(identifier: String, topicId: String, partitionId: String) : Observable<Response<Void>> {
        // All three values travel in the JSON body; no path or query arguments are sent.
        val json = JsonObject()

        json.addProperty("identifier", identifier)
        json.addProperty("id", topicId)
        json.addProperty("partition_id", partitionId)
        return topicApi.changeTopicPartition(RequestBody.create(AppUrlConfig.jsonMediaType, json.toString()))
    }

    fun getSpaceTopics(
            page: Int,
            perPage: Int = 25,
            identifier: String,
            partitionId: String?
    ): Observable<Response<SpaceTopicResponse>> {

        // A non-null partitionId picks the partition notice list; null falls back to the general
        // notice list with the same paging.
        var observable: Observable<Response<SpaceTopicResponse>>? = null

        partitionId?.let {
            observable = topicApi.getPartitionNoticeTopics(identifier, partitionId, page, perPage)
        }

        if (observable == null) {
            observable = topicApi.getNoticeTopics(identifier, page, perPage)
        }

        if (observable != null) {
            return observable!!
        } else {
            throw NullPointerException("identifier or partitionid was empty!")
        }
    }

    /**
     * Sends identifier and id as plain arguments to addPartitionNoticeTopic.
     */
    fun hideTopic(identifier: String, id: String): Observable<Response<Void>> {
        return topicApi.addPartitionNoticeTopic(identifier, id)
    }

    fun deleteTopicWithBody(identifier: String, id: String): Observable<Response<Void>> {
        // The block adds both fields to a new JsonObject, and json2RequestBody turns the result
        // into the body for the cancel call.
        val json = JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", id)
        }
        return topicApi.cancelPartitionNoticeTopics(json)
    }

    /**
     * Calls addSpaceNoticeTopic; deleteTopicWithJson below is the matching cancel call, which
     * sends a JSON body.
     */
    fun deleteTopic(identifier: String, id: String): Observable<Response<Void>> =
            topicApi.addSpaceNoticeTopic(identifier, id)

    fun deleteTopicWithJson(identifier: String, id: String): Observable<Response<Void>> {
        val json = JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", id)
        }

        return topicApi.cancelSpaceNoticeTopics(json)
    }

    fun getSpaceTopicsFiltered(
            identifier: String,
            page: Int,
            perPage: Int = 25,
            type: String? = null,
            labelId: String? = null,
            sortBy: String? = null,
            keyword: String? = null
    ): Observable<Response<SpaceTopicResponse>> {
        // Null filters are passed through unchanged to getTopicFeeds.
        return topicApi.getTopicFeeds(identifier, page, perPage, type, labelId, sortBy, keyword)
    }

    /**
     * Liking sends plain arguments, but unliking below sends a JSON body with the same two fields.
     */
    fun likeTopic(identifier: String, id: String)
            : Observable<Response<LikeOrUnlikeResponse>> =
            topicApi.likeTopic(identifier, id)

    fun unlikeTopic(identifier: String, id: String)
            : Observable<Response<LikeOrUnlikeResponse>> {
        val json = JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", id)
        }

        return topicApi.cancelLikeTopic(json)
    }

    fun getUserTopics(identifier: String, userId: String, page: Int, perPage: Int = 25, type: String)
            : Observable<Response<SpaceTopicResponse>> {
        return topicApi.getMemberTopics(identifier, userId, page, perPage, type)
    }

    /**
     * Comments on a topic through the comment client.
     */
    fun createTopicComment(identifier: String, topicId: String, commentBody: CommentBody): Observable<Response<CommentReply>> {
        return commentApi.createComment(identifier, topicId, commentBody)
    }

    /**
     * Calls createReply with the comment id, so this adds a reply and does not change the comment.
     */
    fun updateTopicComment(identifier: String, commentId: String, commentBody: CommentBody): Observable<Response<CommentReply>> {
        return commentApi.createReply(identifier, commentId, commentBody)
    }

    /**
     * The response body type is nullable, so callers must allow for a missing Tips object.
     */
    fun getTopicTips(identifier: String, topicId: String, page: Int, perPage: Int = 25): Observable<Response<Tips?>> {
        return topicApi.getTopicMembers(identifier, topicId, page, perPage)
    }

    /**
     * Lists members for a comment with the same paging defaults as getTopicTips.
     */
    fun getCommentTips(identifier: String, commentId: String, page: Int, perPage: Int = 25): Observable<Response<Tips?>> {
        return topicApi.getCommentMembers(identifier, commentId, page, perPage)
    }

    /*
     * The names callers use (TopicReq), by the endpoint each call means.
     */
    fun topicDetail(identifier: String, topicId: String, withAttachment: Boolean = false, fromNoticeArea: Boolean = false) =
            getTopics(identifier, topicId, withAttachment, fromNoticeArea)

    /**
     * The coterie pair reaches the space notice calls; the area pair below reaches the partition
     * notice calls.
     */
    fun coterieSetToTop(identifier: String, id: String) = deleteTopic(identifier, id)

    /**
     * Cancels through cancelSpaceNoticeTopics, which takes a JSON body.
     */
    fun coterieCancelToTop(identifier: String, id: String) = deleteTopicWithJson(identifier, id)

    /**
     * Pinning in an area calls addPartitionNoticeTopic.
     */
    fun areaSetToTop(identifier: String, id: String) = hideTopic(identifier, id)

    /**
     * Cancels through cancelPartitionNoticeTopics, which takes a JSON body.
     */
    fun areaCancelToTop(identifier: String, id: String) = deleteTopicWithBody(identifier, id)
}
