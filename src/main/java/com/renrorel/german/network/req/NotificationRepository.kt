/*
 * Queries notifications, join applications, joined spaces and chat assistants as RxJava
 * Observables through one Retrofit NotificationApi proxy on AppUrlConfig.apiBaseUrl. The two
 * notification queries fill a Gson JsonObject inside the imported json2RequestBody extension, used
 * here under an alias, and pass the result as the request. The remaining calls hand their values
 * directly to the proxy.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.response.JoinSpaceResponse
import com.renrorel.german.api.response.NotificationResponse
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.NotificationApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.ui.home.coterie.notices.AggregationMessages
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantList
import com.renrorel.german.ui.home.coterie.notices.JoinedSpaces
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import retrofit2.Response

object NotificationRepository {

    private var notificationApi: NotificationApi =
        RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(NotificationApi::class.java)

    fun getAggregationMessages(identifier: String): Observable<Response<AggregationMessages>> {
        // The lambda receives the JsonObject as its receiver, so addProperty writes into that
        // object.
        return notificationApi.queryFirstNotifications(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
        })
    }

    fun getProducerNotifications(
        identifier: String?,
        type: String,
        page: String,
        per_page: Int
    ): Observable<Response<NotificationResponse>> {
        // Gson writes a null identifier as a JSON null rather than leaving it out. For example,
        // type "sys", page "m42" and per_page 20 send producerType "sys", lastMessageId "m42" and
        // pageSize 20, so the page argument acts as the id of the last message seen, not as a page
        // number.
        return notificationApi.querySecondNotifications(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("producerType", type)
            addProperty("pageSize", per_page)
            addProperty("lastMessageId", page)
        })
    }

    fun getJoinSpaces(identifier: String, page: String, per_page: String): Observable<Response<JoinSpaceResponse>> {
        return notificationApi.getJoinSpaceApplies(identifier, page, per_page)
    }

    /**
     * Takes no arguments.
     */
    fun getJoinedSpaces(): Observable<Response<JoinedSpaces>> {
        return notificationApi.getJoinedSpaces()
    }

    fun getChatAssistants(
        identifier: String,
        page: String,
        per_page: String
    ): Observable<Response<ChatAssistantList>> {
        return notificationApi.getChatAssistants(identifier, page, per_page)
    }
}
