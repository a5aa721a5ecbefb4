/*
 * Fetches a one-to-one chat response from ChatRepository and passes each successful result to a
 * callback supplied by the caller. Each public method subscribes to a repository call. Its success
 * consumer wraps the callback, and its error consumer drops the throwable, so callers only ever
 * hear about success. One repository instance is created per view model and shared by both
 * methods.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.api.response.C2CChatResponse
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.ChatRepository
import io.reactivex.functions.Consumer

class C2CChatViewModel : RxViewModel() {

    private val repository = ChatRepository()

    /**
     * Subscribes to repository.fetchChat with the same two arguments and returns the Disposable
     * from subscribe to the caller.
     */
    fun fetchChatByMember(identifier: String, memberID: String, succeed: (C2CChatResponse) -> Unit) =
        repository.fetchChat(identifier, memberID)
            .subscribe(ChatByMemberSucceedConsumer(succeed), ChatByMemberErrorConsumer)

    /**
     * Follows the same pattern as fetchChatByMember, but the request goes through
     * repository.fetchChatByMember with id as the second argument.
     */
    fun fetchChatById(identifier: String, id: String, succeed: (C2CChatResponse) -> Unit) =
        repository.fetchChatByMember(identifier, id)
            .subscribe(ChatByIdSucceedConsumer(succeed), ChatByIdErrorConsumer)


    /**
     * Hands each emitted response, unchanged, to the callback captured at construction.
     */
    private class ChatByMemberSucceedConsumer(private val succeed: (C2CChatResponse) -> Unit) :
        Consumer<C2CChatResponse> {
        override fun accept(t: C2CChatResponse) {
            handleResponse(t)
        }

        private fun handleResponse(it: C2CChatResponse) {
            succeed.invoke(it)
        }
    }

    // Errors are ignored
    private object ChatByMemberErrorConsumer :
        Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }

    private class ChatByIdSucceedConsumer(private val succeed: (C2CChatResponse) -> Unit) :
        Consumer<C2CChatResponse> {
        override fun accept(t: C2CChatResponse) {
            handleResponse(t)
        }

        private fun handleResponse(it: C2CChatResponse) {
            succeed.invoke(it)
        }
    }

    // Errors are ignored
    private object ChatByIdErrorConsumer :
        Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }

}
