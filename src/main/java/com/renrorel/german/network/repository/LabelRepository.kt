/*
 * Wraps the label endpoints of the injected API in Observables for callers. Each method builds a
 * query map or a JSON request body from its arguments and makes one API call. The result then
 * passes through the network schedulers extension and the handleResponse transformer, which
 * receives the identifier. The class holds only the label API instance, so its calls share no
 * other state and can be made in any order.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.RoleMemberResponse
import com.renrorel.german.model.LabeMemberId
import com.renrorel.german.model.Label
import com.renrorel.german.network.api.PinnedLabelApi as LabelApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.api.string2RequestBody as stringToRequestBody
import com.renrorel.german.network.api.toJsonArray
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.Config

import io.reactivex.Observable

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.RequestBody

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class LabelRepository : KodeinAware {
    /**
     * The Kodein container is resolved from the application instance, and labelApi is injected
     * from it lazily on first use.
     */
    override val kodein by closestKodein(MyApp.instance)
    private val labelApi: LabelApi by instance()

    fun getLabels(identifier: String, page: Int?, perPage: String?): Observable<LabelResponse> {
        // Only non-null paging arguments become query keys. For example, page = 2 and perPage =
        // null yield {"page": "2"}, and with both null an empty map is sent.
        val queries = HashMap<String, String>().apply {
            if (page != null) this["page"] = page.toString()
            if (perPage != null) this["per_page"] = perPage
        }
        return labelApi.getPinnedLabelsByQuery(identifier, queries)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun createLabel(identifier: String, name: String, paritionId: String?): Observable<Label> {
        val mediaType = MediaType.parse("application/json")
        val json = JsonObject().apply {
            addProperty("name", name)
            // partition_id is left out entirely when null, so createLabel("id", "Work", null)
            // sends {"name":"Work"}.
            paritionId?.let { addProperty("partition_id", it) }
        }
        // The body is built by hand with an application/json media type, whereas the other methods
        // use the request-body extension helpers.
        val requestBody = RequestBody.create(mediaType, json.toString())

        return labelApi.addLabels(identifier, requestBody)
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun getRoleMembers(identifier: String, labelId: String): Observable<RoleMemberResponse> =
            labelApi.getRoleMembers(identifier, labelId)
                    .applyNetSchedulers()
                    .compose(handleResponse(identifier))

    fun addLabelsToTopic(identifier: String, id: String, labelIds: ArrayList<String>): Observable<BaseResponse> {
        // The lambda fills the fresh JsonObject before it becomes the body, so the identifier
        // travels inside the body here rather than as a separate argument to the API call.
        return labelApi.updateTopicLabels(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("topic_id", id)
            add("label_ids", labelIds.toJsonArray())
        }).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun updateLabelMembers(identifier: String, labelId: String, name: String, users: List<UserInfo>?): Observable<BaseResponse> {
        // A null users list yields an empty id list rather than an error, so
        // LabeMemberId(emptyList, name) is still serialized and sent.
        val userIds = ArrayList<String>()
        if (users != null) {
            for (user in users) {
                userIds.add(user.id)
            }
        }
        // Config.GSON serializes the ids and name together as one object, and the string helper
        // turns that text into the request body.
        return labelApi.setPinnedLabelOwnerJson(identifier, labelId, Config.GSON.toJson(LabeMemberId(userIds, name)).stringToRequestBody())
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }
}
