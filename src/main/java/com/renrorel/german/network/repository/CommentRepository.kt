/*
 * Wraps CommentApi calls for a topic's comments and replies: fetching single items and pages,
 * liking and unliking, and deleting. Every method runs its request on the network schedulers and
 * composes handleResponse with the identifier, so each returns an Observable of the parsed body.
 * Reads and likes pass their values as call arguments. Unlike and delete calls send a JSON body
 * holding identifier and id instead.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.CommentsResponse
import com.renrorel.german.api.response.RepliesResponse
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.LikeOrUnlikeResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.CommentApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import io.reactivex.Observable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class CommentRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)

    /**
     * Resolved lazily from the application's Kodein container on first access.
     */
    private val commentApi: CommentApi by instance()

    fun fetchComment(identifier: String, commentID: String): Observable<CommentReply> {
        return RxTransformers.applyNetSchedulers(commentApi.getCommentReply(identifier, commentID))
            .compose(RxTransformers.handleResponse(identifier))
    }

    fun fetchReply(identifier: String, replyID: String): Observable<CommentReply> {
        return RxTransformers.applyNetSchedulers(commentApi.getReply(identifier, replyID))
            .compose(RxTransformers.handleResponse(identifier))
    }

    /**
     * Null sinceId, limit and sort are forwarded unchanged to getReplies.
     */
    fun fetchReplies(
        identifier: String,
        commentID: String,
        sinceId: String? = null,
        limit: Int? = null,
        sort: String? = null
    ): Observable<RepliesResponse> {
        return RxTransformers.applyNetSchedulers(commentApi.getReplies(identifier, commentID, sinceId, limit, sort))
            .compose(RxTransformers.handleResponse(identifier))
    }

    /**
     * like picks between two different endpoints. Liking passes identifier and commentId as call
     * arguments, while unliking posts them in a JSON body under identifier and id. Both paths emit
     * LikeOrUnlikeResponse.
     */
    fun likeComment(
        like: Boolean,
        identifier: String,
        commentId: String
    ): Observable<LikeOrUnlikeResponse> {
        return if (like) {
            RxTransformers.applyNetSchedulers(commentApi.likeComment(identifier, commentId))
                .compose(RxTransformers.handleResponse(identifier))
        } else {
            // This aliased helper takes the builder block itself, unlike the apply-then-convert
            // form used in the other repositories.
            RxTransformers.applyNetSchedulers(commentApi.cancelCommentLike(JsonObject().jsonToRequestBodyApplied {
                addProperty("identifier", identifier)
                addProperty("id", commentId)
            }))
                .compose(RxTransformers.handleResponse(identifier))
        }
    }

    /**
     * Mirrors likeComment for replies, with replyID sent under the id key when unliking.
     */
    fun likeReply(like: Boolean, identifier: String, replyID: String): Observable<LikeOrUnlikeResponse> {
        return if (like) {
            RxTransformers.applyNetSchedulers(commentApi.likeReply(identifier, replyID))
                .compose(RxTransformers.handleResponse(identifier))
        } else {
            RxTransformers.applyNetSchedulers(commentApi.cancelReplyLike(JsonObject().jsonToRequestBodyApplied {
                addProperty("identifier", identifier)
                addProperty("id", replyID)
            }))
                .compose(RxTransformers.handleResponse(identifier))
        }
    }

    fun deleteComment(identifier: String, commentId: String): Observable<Void> {
        return RxTransformers.applyNetSchedulers(commentApi.deleteComment(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", commentId)
        }))
            .compose(RxTransformers.handleResponse<Void>(identifier, true))
    }

    fun deleteReply(
        identifier: String,
        replyId: String
    ): Observable<Void> {
        // Same request shape as deleteComment, with replyId sent under the id key.
        return RxTransformers.applyNetSchedulers(commentApi.deleteReply(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", replyId)
        }))
            .compose(RxTransformers.handleResponse<Void>(identifier, true))
    }

    /**
     * Pages the comments of one topic. As in fetchReplies, null sinceId, limit and sort are
     * forwarded to getComments unchanged.
     */
    fun fetchComments(
        identifier: String,
        topicId: String,
        sinceId: String? = null,
        limit: Int? = null,
        sort: String? = null
    ): Observable<CommentsResponse> {
        return RxTransformers.applyNetSchedulers(commentApi.getComments(identifier, topicId, sinceId, limit, sort))
            .compose(RxTransformers.handleResponse(identifier))
    }
}
