/*
 * A progress sheet that drives the ImChatViewModel shared with the host activity. It empties
 * downCheckboxList, starts downFile for the selected image messages and shows saved/total as the
 * map fills. When downloadCompleted turns true, it resets the flag and passes all selected
 * messages and the saved map to trend. It then opens the editor, runs the clear callback and
 * dismisses itself.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.im.ImChatViewModel

/**
 * Turns the chat messages ticked in selection mode into a topic when some of them are images: the images are first
 * saved to the space's files (a progress sheet is shown meanwhile), then the quoting topic is built with the saved
 * paths and kept as the space's draft, the editor opens on it, and the clear callback ends the chat's selection mode.
 */
class Im2TopicDialog : BaseFragmentDialog() {

    companion object {
        fun newInstance() = Im2TopicDialog()
    }

    var space: Coterie? = null
    var conversation: ViewConversation? = null
    private var messages: List<BaseViewMessage> = emptyList()
    private var onClearTopic: (() -> Unit)? = null

    init {
        // Outside taps cannot close the sheet while saving runs.
        canceledOnTouchOutside = false
    }

    fun setMessages(messages: List<BaseViewMessage>) {
        this.messages = messages
    }

    /** Runs once the topic has been handed to the editor. */
    fun setOnClearTopic(onClearTopic: () -> Unit) {
        this.onClearTopic = onClearTopic
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.dialog_im_to_topic, container, false)
        val images = messages.filterIsInstance<ViewImageMessage>()
        // Written before the space check, so even without a space the sheet reads 0/N.
        layout.findViewById<AppCompatTextView>(R.id.im2TopicProgress).text = "0/${images.size}"
        val space = space ?: return layout
        val activity = requireActivity()
        val viewModel = ViewModelProviders.of(activity).get(ImChatViewModel::class.java)
        // Emptied before observing, so counts from an earlier conversion neither show nor reach
        // trend.
        viewModel.downCheckboxList.value = mutableMapOf()
        // Observers use the dialog as their owner, so they stop with it while the view model lives
        // on with the activity.
        viewModel.downCheckboxList.observe(this, Observer { saved ->
            layout.findViewById<AppCompatTextView>(R.id.im2TopicProgress).text = "${saved?.size ?: 0}/${images.size}"
        })
        viewModel.downloadCompleted.observe(this, Observer { completed ->
            if (completed != true) return@Observer
            // Reset first, since the activity-scoped LiveData would otherwise hand the old true to
            // the next dialog that observes it.
            viewModel.downloadCompleted.value = false
            viewModel.trend(conversation, space, messages, viewModel.downCheckboxList.value ?: mutableMapOf())
            NewEditorActivity.launchIM2T(activity, "IM_2_TOPIC_EDITOR", space)
            onClearTopic?.invoke()
            dismissAllowingStateLoss()
        })
        viewModel.downFile(space.identifier, images.toMutableList())
        return layout
    }
}
