/*
 * Issues label requests for a space and its partitions, returning RxJava Observables from one
 * Retrofit LabelApi proxy on AppUrlConfig.apiBaseUrl. The pinned-label methods forward typed
 * request objects unchanged. createLabel assembles its JSON body by hand, so partition_id can be
 * left out when no partition is given. Paging values arrive as strings and are passed on without
 * parsing.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.request.AreaAddPinnedLabel
import com.renrorel.german.api.request.AreaLabelSet
import com.renrorel.german.api.request.AreaOwnerPinnedLabel
import com.renrorel.german.api.request.AreaPinnedLabelMembers
import com.renrorel.german.api.request.AreaRecordPinnedLabel
import com.renrorel.german.api.request.AreaRenamePinnedLabel
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.model.BooleanBody
import com.renrorel.german.model.Label
import com.renrorel.german.model.UnpinTopLabelBody
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.PinnedLabelApi as LabelApi
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

object LabelRepository {

    private var labelApi: LabelApi =
        RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(LabelApi::class.java)

    fun getLabels(identifier: String, page: String, per_page: String): Observable<Response<LabelResponse>> {
        return labelApi.getLabelsPage(identifier, page, per_page)
    }

    /**
     * partitionId is nullable and is forwarded unchanged.
     */
    fun getPartitionLabels(identifier: String, partitionId: String?): Observable<Response<LabelResponse>> {
        return labelApi.getPinnedLabels(identifier, partitionId)
    }

    fun addPinnedLabel(identifier: String, body: AreaAddPinnedLabel): Observable<Response<Label>> {
        return labelApi.addPinnedLabel(identifier, body)
    }

    /**
     * The body goes to the proxy's reorderPinnedLabels call. The Void result leaves only the HTTP
     * status to check.
     */
    fun recordPinnedLabel(identifier: String, body: AreaRecordPinnedLabel): Observable<Response<Void>> {
        return labelApi.reorderPinnedLabels(identifier, body)
    }

    fun updateOwnerPinnedLabel(
        identifier: String,
        id: String,
        body: AreaOwnerPinnedLabel
    ): Observable<Response<Label>> {
        return labelApi.setPinnedLabelOwner(identifier, id, body)
    }

    fun unpinTopLabel(identifier: String, id: String): Observable<Response<UnpinTopLabelBody>> {
        return labelApi.unpinLabel(identifier, id)
    }

    fun getPinnedLabelMembers(identifier: String, id: String): Observable<Response<AreaPinnedLabelMembers>> {
        return labelApi.getPinnedLabelMembers(identifier, id)
    }

    fun renamePinnedLabel(
        identifier: String,
        id: String,
        body: AreaRenamePinnedLabel
    ): Observable<Response<Void>> {
        return labelApi.renamePinnedLabel(identifier, id, body)
    }

    fun setLabels(labelSet: AreaLabelSet): Observable<Response<BooleanBody>> {
        return labelApi.setPartitionLabel(labelSet)
    }

    fun createLabel(identifier: String, name: String, partitionId: String?): Observable<Response<Label>> {
        // The media type is parsed again on each call here, while CoterieRepository.signIn uses
        // AppUrlConfig.jsonMediaType.
        val mediaType = MediaType.parse("application/json")
        val body = JsonObject().let {
            it.addProperty("name", name)
            // The key is added only for a non-null partition: name "Tag" with no partition sends
            // {"name":"Tag"}, and with partition "p1" it sends {"name":"Tag","partition_id":"p1"}.
            if (partitionId != null) {
                it.addProperty("partition_id", partitionId)
            }
            // This is the last expression of let, so body becomes this RequestBody.
            RequestBody.create(mediaType, it.toString())
        }
        return labelApi.addLabels(identifier, body)
    }

}
