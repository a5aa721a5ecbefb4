/*
 * Opens one-to-one chats through one of two APIs: the injected ChatApi or ImRepository's IM api.
 * Both methods put identifier and member id into a JSON request body. Each runs the call on the
 * network schedulers and passes it through handleResponse keyed by identifier, returning an
 * Observable of C2CChatResponse.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.C2CChatResponse
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.api.ChatApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.req.ImRepository
import io.reactivex.Observable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class ChatRepository : KodeinAware {
    /**
     * The Kodein container comes from the application instance, so chatApi is resolved lazily on
     * first access.
     */
    override val kodein by closestKodein(MyApp.instance)

    private val chatApi: ChatApi by instance()

    fun fetchChat(identifier: String, memberID: String): Observable<C2CChatResponse> {
        return RxTransformers.applyNetSchedulers(chatApi.initC2CChat(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("member_id", memberID)
        }.jsonToRequestBody()))
            .compose(RxTransformers.handleResponse(identifier))
    }

    fun fetchChatByMember(identifier: String, id: String): Observable<C2CChatResponse> {
        // Unlike fetchChat, this uses ImRepository's api rather than the injected chatApi, though
        // the body fields are the same.
        return RxTransformers.applyNetSchedulers(ImRepository.getImApi().initC2cGroupContact(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("member_id", id)
        }.jsonToRequestBody()))
            .compose(RxTransformers.handleResponse(identifier))
    }

}
