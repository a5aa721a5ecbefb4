/*
 * Wraps a space's topic endpoints for the feed screens. Listing and paging requests go through
 * TopicRequest, while like, report, share, label, attachment and liker calls build a JSON or map
 * body and go to the injected TopicApi. Most topicApi calls are chained through applyNetSchedulers
 * and then handleResponse, which some calls give the space identifier or a toast flag. The calls
 * that return a raw Retrofit Response skip both. TopicApi is resolved lazily through Kodein from
 * the container closest to the application instance, and loadingState is shared by reference with
 * TopicViewModel.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.repository.NewVersionHolder
import com.renrorel.german.api.request.CheckShareStateRequestBody
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.ReportResponse
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.api.response.TopicShareResponse
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.Label
import com.renrorel.german.model.LikeOrUnlikeResponse
import com.renrorel.german.model.Topic
import com.renrorel.german.network.api.TopicApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.base.BaseResponse

import io.reactivex.Observable
import io.reactivex.Single

import java.util.HashMap

import kotlin.collections.mutableListOf

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

import retrofit2.Response

class TopicRepository : NewVersionHolder(), KodeinAware {
    /**
     * The Kodein container is found from the application instance, and topicApi below is resolved
     * from it on first access.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)
    private val topicApi: TopicApi by instance()
    private val topicLiveData = MutableLiveData<Topic>()
    /** The loading flag that TopicViewModel exposes to its observers. */
    val loadingState = MutableLiveData<Boolean>()

    fun getTopicLiveData() = topicLiveData

    /**
     * Returns the unprocessed Retrofit Response, so the caller checks status and body itself.
     * lastTime is passed to TopicRequest ahead of category and type, not in this method's
     * parameter order.
     */
    fun fetchSpaceTopics(
        identifier: String,
        page: Int,
        category: String?,
        type: String?,
        lastTime: Int,
        order: String?,
        tag: String?
    ): Observable<Response<SpaceTopicResponse>> {
        return TopicRequest.getSpaceTopicsFiltered(
            identifier, page, lastTime, category, type, order, tag)
    }

    /**
     * pageAction is passed as TopicRequest's partitionId. This is the same request fetchNotices
     * makes, but here the Response comes back raw.
     */
    fun fetchSpaceTopicsPaged(page: Int, identifier: String, pageAction: String?): Observable<Response<SpaceTopicResponse>> {
        return TopicRequest.getSpaceTopics(page, identifier = identifier, partitionId = pageAction)
    }

    /**
     * Delegates to TopicRequest.setTopicPartition with the given partitionId; the Void response
     * carries only the status.
     */
    fun removeTopicFromPartition(identifier: String, topicId: String, partitionId: String): Observable<Response<Void>> {
        return TopicRequest.setTopicPartition(identifier, topicId, partitionId)
    }

    /** Moves the topic into the partition (the area list's "edit partition"). */
    fun topicUpdatePartition(identifier: String, topicId: String, partitionId: String) =
        removeTopicFromPartition(identifier, topicId, partitionId)

    /** A page of the space's topic feed (v3 feeds) for the label, partition, sort and tab. */
    fun feeds(
        identifier: String,
        page: Int,
        labelId: String?,
        perPage: Int,
        partitionId: String?,
        sortBy: String?,
        tab: String?
    ): Observable<Response<SpaceTopicResponse>> =
        topicApi.getTopicFeeds(identifier, page, perPage, labelId, partitionId, sortBy, tab)

    /** A page of the notice (pinned) topics of the space, or of its partition [partitionId]. */
    fun fetchNotices(page: Int, identifier: String, partitionId: String?): Single<SpaceTopicResponse> =
        TopicRequest.getSpaceTopics(page, identifier = identifier, partitionId = partitionId)
            .compose(handleResponse(identifier))
            .singleOrError()

    /**
     * The numeric reason is sent as the "flag" field next to the topic id. handleResponse gets
     * showToast = true and no identifier.
     */
    fun reportTopic(topicId: String, reason: Int): Observable<ReportResponse> {
        return topicApi.reportTopic(JsonObject().apply {
            addProperty("id", topicId)
            addProperty("flag", reason)
            addProperty("reason", "")
        }.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse(showToast = true))
    }

    /**
     * Asks for the share state of a single key, "topic_share", sent as a one-element list.
     */
    fun checkShareState(identifier: String): Observable<TopicShareResponse> {
        return topicApi.checkShareState(identifier, CheckShareStateRequestBody(mutableListOf("topic_share"))).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * Like sends the identifier and topic id as call arguments, while topicUnlike below sends the
     * same two values in a JSON body.
     */
    fun topicLike(
        identifier: String, topicId: String
    ): Observable<LikeOrUnlikeResponse> {
        return topicApi.likeTopic(identifier, topicId).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    fun topicUnlike(identifier: String, topicId: String): Observable<LikeOrUnlikeResponse> {
        return topicApi.cancelLikeTopic(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        }).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * Only the topic id goes in the body of digestTopics; the identifier is passed as a separate
     * argument.
     */
    fun requestTopicLabel(identifier: String, topicId: String): Observable<Label> {
        return topicApi.digestTopics(identifier, JsonObject().apply {
            addProperty("topic_id", topicId)
        }.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * Sends both identifier and topic id in the body of cancelDigestedTopic.
     */
    fun queryTopicLabel(identifier: String, topicId: String): Observable<Label> {
        return topicApi.cancelDigestedTopic(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("topic_id", topicId)
        }).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * Calls topicApi.deleteTopic with identifier and id in the body. This call and the next two
     * pass true as handleResponse's second argument.
     */
    fun pinTopic(identifier: String, topicId: String): Observable<BaseResponse> {
        return topicApi.deleteTopic(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        }.jsonToRequestBody()).applyNetSchedulers()
            .compose(handleResponse(identifier, true))
    }


    /**
     * Calls topicApi.favoriteTopic with identifier and topic id as arguments and yields Void.
     */
    fun unpinTopic(identifier: String, topicId: String): Observable<Void> {
        return topicApi.favoriteTopic(identifier, topicId).applyNetSchedulers()
                .compose(handleResponse(identifier, true))
    }

    /**
     * Calls topicApi.cancelFavoriteTopic with identifier and id in a JSON body.
     */
    fun hideTopic(identifier: String, topicId: String): Observable<Void> {
        return topicApi.cancelFavoriteTopic(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", topicId)
        }).applyNetSchedulers()
                .compose(handleResponse(identifier, true))

    }

    /**
     * attachID is sent as its decimal string, so 7 becomes "7".
     */
    fun getTopicAttachment(identifier: String, topicId: String, attachID: Int): Observable<AttachmentFile> {
        return topicApi.getTopicAttachment(identifier, topicId, attachID.toString()).applyNetSchedulers()
            .compose(handleResponse(identifier))

    }

    /**
     * The page goes into a query map as a string, so page 2 becomes {"page": "2"}.
     */
    fun getTopicLikers(identifier: String, id: String, page: Int): Observable<AllUserResponse> {
        return topicApi.getLikedMembers(
            identifier,
            id,
            HashMap<String, String>().apply {
                put("page", page.toString())
            }
        ).applyNetSchedulers()
            .compose(handleResponse(identifier))
    }

    /**
     * Calls getFavoritedTopics with no space identifier, so handleResponse is given no arguments.
     */
    fun fetchTopicList(page: Int, lastDate: Int, tag: String?): Observable<SpaceTopicResponse> {
        return topicApi.getFavoritedTopics(page, lastDate, tag).applyNetSchedulers()
            .compose(handleResponse())
    }

    /**
     * Passes both time bounds and the tag to getLikedTopics, with no space identifier.
     */
    fun fetchTopicListLatest(lastDate: Int, firstDate: Int, tag: String?): Observable<SpaceTopicResponse> {
        return topicApi.getLikedTopics(lastDate, firstDate, tag).applyNetSchedulers()
                .compose(handleResponse())
    }
}
