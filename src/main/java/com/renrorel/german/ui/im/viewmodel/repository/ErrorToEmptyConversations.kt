/*
 * RxJava error mapper that, for any Throwable, posts false to the sync-state LiveData and returns
 * a new empty list, so the stream goes on with no conversations.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.model.ViewConversation
import io.reactivex.functions.Function

internal object ErrorToEmptyConversations : Function<Throwable, List<ViewConversation>> {

    override fun apply(t: Throwable): List<ViewConversation> {
        return emptyOnError(t)
    }

    private fun emptyOnError(t: Throwable): List<ViewConversation> {
        ChatListRepository.getSyncStateLiveData().postValue(false)
        return mutableListOf()
    }
}
