/*
 * Forwards comment and reply creation to the tip API through one Retrofit client, built on first
 * use of the object; each call passes its arguments unchanged and returns the Observable of the
 * raw Response.
 */
package com.renrorel.german.network.req

import com.renrorel.german.model.CommentReply
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.TipApi as ToTaApi
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response

object CommentRequest {
    private val api = RetrofitFactory.createClient(AppUrlConfig.baseUrl).create(ToTaApi::class.java)

    /**
     * Replies to a topic: the topic id and the prebuilt body go straight to replyTipTopic.
     */
    fun createComment(identifier: String, topicId: String, requestBody: RequestBody): Observable<Response<CommentReply>> {
        return api.replyTipTopic(identifier, topicId, requestBody)
    }

    /**
     * Replies to an existing comment rather than editing it, since it calls replyTipComment with
     * the comment id.
     */
    fun updateComment(identifier: String, commentId: String, requestBody: RequestBody): Observable<Response<CommentReply>> {
        return api.replyTipComment(identifier, commentId, requestBody)
    }
}
