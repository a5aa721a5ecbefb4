/*
 * Holds the state for sending a tip on a topic or a comment: the submitting flag comes from a
 * CommentRepository2, and the tip amount is a string kept here. Both send methods pass their
 * arguments straight to the repository and return its Disposable for the caller to dispose.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CommentRepository2

import io.reactivex.disposables.Disposable

class ToTaViewModel : ViewModel() {

    private val repository = CommentRepository2()

    val submitting = repository.isSubmitting

    val tipAmount = MutableLiveData<String>()

    fun setTipAmount(otherTipAmount: String) {
        this.tipAmount.value = otherTipAmount
    }

    fun setSubmitting(submit: Boolean) {
        submitting.value = submit
    }

    fun sendTopicTip(
        identifier: String,
        topic: Topic,
        token: String,
        currency: String,
        message: String?,
        data: FileData?,
    ): Disposable {
        return repository.addTip(identifier, topic, token, currency, message, data)
    }

    fun sendCommentTip(
        identifier: String,
        comment: CommentReply,
        token: String,
        currency: String,
        message: String?,
        data: FileData?,
    ): Disposable {
        return repository.addReply(identifier, comment, token, currency, message, data)
    }

    override fun onCleared() {
        super.onCleared()
        // When the view model is cleared, the flag is reset to false and the amount to "0". The
        // flag is the same LiveData object the repository holds.
        submitting.value = false
        tipAmount.value = "0"
    }
}
