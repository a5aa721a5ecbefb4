/*
 * Exposes topic actions to the UI by forwarding each request to a TopicRepository and handing
 * results back through caller-supplied callbacks. Each method subscribes to one repository stream,
 * passes either the emitted value or the completion signal to its block, and binds the
 * subscription to this view model through the aliased autoDispose extension. Error handlers are
 * empty, so a failed request invokes no callback.
 */
package com.renrorel.german.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.TopicShareResponse
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.Label
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicRepository

class TopicViewModel : RxViewModel() {
    /**
     * One repository instance is created with the view model and shared by every method.
     */
    private val topicsRepository = TopicRepository()

    /**
     * Calls requestTopicLabel, and block receives each emitted Label.
     */
    fun markEssence(identifier: String, topicId: String, block: (Label) -> Unit) {
        val subscription = topicsRepository.requestTopicLabel(identifier, topicId)
            .subscribe({
                block.invoke(it)
            }, {

            })
        subscription.bindToViewModel(this)
    }

    /**
     * Uses queryTopicLabel, with the same callback contract as markEssence.
     */
    fun unmarkEssence(identifier: String, topicId: String, block: (Label) -> Unit) {
        val subscription = topicsRepository.queryTopicLabel(identifier, topicId)
            .subscribe({
                block.invoke(it)
            }, {

            })
        subscription.bindToViewModel(this)
    }

    /**
     * Calls pinTopic. Emitted items are discarded, and block runs only on the completion signal,
     * which is the third subscribe handler.
     */
    fun deleteTopic(identifier: String, topicId: String, block: () -> Unit) {
        val subscription = topicsRepository.pinTopic(identifier, topicId)
            .subscribe({}, {}, {
                block.invoke()
            })
        subscription.bindToViewModel(this)
    }

    /**
     * Calls unpinTopic and, like deleteTopic, signals the caller only on completion.
     */
    fun favoriteTopic(identifier: String, topicId: String, block: () -> Unit) {
        val subscription = topicsRepository.unpinTopic(identifier, topicId)
            .subscribe({}, {}, {
                block.invoke()
            })
        subscription.bindToViewModel(this)
    }

    /**
     * Calls hideTopic, and block fires on completion.
     */
    fun unfavoriteTopic(identifier: String, topicId: String, block: () -> Unit) {
        val subscription = topicsRepository.hideTopic(identifier, topicId)
            .subscribe({}, {}, {
                block.invoke()
            })
        subscription.bindToViewModel(this)
    }

    /**
     * index is passed unchanged to the repository to pick the attachment.
     */
    fun loadTopicFile(
        identifier: String,
        topicId: String,
        index: Int,
        block: (AttachmentFile) -> Unit
    ) {
        val subscription = topicsRepository.getTopicAttachment(identifier, topicId, index)
            .subscribe({
                block.invoke(it)
            }, {
            })
        subscription.bindToViewModel(this)
    }

    /**
     * Fetches one page of likers through getTopicLikers.
     */
    fun loadTopicUsers(
        identifier: String,
        topicId: String,
        page: Int,
        block: (AllUserResponse) -> Unit
    ) {
        val subscription = topicsRepository.getTopicLikers(identifier, topicId, page)
            .subscribe({
                block.invoke(it)
            }, {
            })
        subscription.bindToViewModel(this)
    }

    /**
     * Takes no identifier, so the repository receives only topicId and the report type.
     */
    fun reportTopic(topicId: String, type: Int, block: () -> Unit) {
        val subscription = topicsRepository.reportTopic(topicId, type)
            .subscribe({}, { }
                , {
                    block.invoke()
                })
        subscription.bindToViewModel(this)
    }

    fun checkTopic(identifier: String, block: (TopicShareResponse) -> Unit) {
        val subscription = topicsRepository.checkShareState(identifier)
            .subscribe({ block.invoke(it) }, {})
        subscription.bindToViewModel(this)
    }

    /**
     * create ignores modelClass and always builds a TopicViewModel. Because the cast to T is
     * unchecked, a request for another class is not caught inside create.
     */
    class Factory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TopicViewModel() as T
        }
    }
}
