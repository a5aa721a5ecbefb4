/*
 * Click listener that turns the chat's selected messages into a topic in the activity's space. A
 * selection holding any image message goes through Im2TopicDialog, which is given the space,
 * conversation and messages. Any other selection, including an empty one, is shared directly
 * through the view model inside a coroutine. After that the search mode and draft are reset and
 * the IM-to-topic editor is opened.
 */
package com.renrorel.german.ui.im

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.widget.dialog.Im2TopicDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TopicMenuClickListener(private val activity: ImChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.imChatViewModel.selectedMessages.let { checkboxMessages ->
            if (checkboxMessages.filterIsInstance<ViewImageMessage>().isNotEmpty()) {
                // The dialog is configured only when coterieDetail and its space are both
                // non-null, but it is shown either way, then with none of these settings.
                Im2TopicDialog.newInstance().apply {
                    this@TopicMenuClickListener.activity.supportFragmentManager.let { fragmentManager ->
                        this@TopicMenuClickListener.activity.coterieDetail?.let { response ->
                            response.space?.let { space ->
                                this.space = space
                                conversation = this@TopicMenuClickListener.activity.imChatViewModel.conversation.value
                                setMessages(checkboxMessages)
                                // When the dialog clears the topic, this leaves search mode with
                                // an empty query and empties the draft, the same reset the direct
                                // path does.
                                setOnClearTopic {
                                    this@TopicMenuClickListener.activity.setSearchMode("", false)
                                    this@TopicMenuClickListener.activity.imChatViewModel.draft = ""
                                }
                            }
                        }

                        this.show(
                            fragmentManager,
                            Im2TopicDialog::class.java.simpleName
                        )
                    }
                }
            } else {
                // Without coterieDetail or its space nothing is shared and no editor opens.
                activity.coterieDetail?.let { response ->
                    response.space?.let { space ->
                        activity.lifecycleScope.launch(Dispatchers.Main) {
                            // The coroutine lives in the activity's lifecycleScope, so destroying
                            // the activity cancels it before the editor launches; the share result
                            // is not read and an empty map is passed as the last argument.
                            activity.imChatViewModel.shareToTopic(
                                activity.imChatViewModel.conversation.value,
                                space,
                                checkboxMessages,
                                mutableMapOf()
                            ).let {
                                // Search mode and draft are reset only after shareToTopic returns,
                                // and always before the editor is opened.
                                withContext(activity.lifecycleScope.coroutineContext) {
                                    activity.setSearchMode("", false)
                                    activity.imChatViewModel.draft = ""
                                    NewEditorActivity.launchIM2T(
                                        activity,
                                        "IM_2_TOPIC_EDITOR",
                                        space
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
