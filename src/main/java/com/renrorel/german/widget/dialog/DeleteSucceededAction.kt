/*
 * Runs after a punch note deletion succeeds: posts a DELETE TopicAction for the parent's topic on
 * the EventBus, then shows a success message.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

internal class DeleteSucceededAction(private val parent: DeleteTopicAction) : () -> Unit {
  override fun invoke() {
    onDeleteSucceeded()
  }

  fun onDeleteSucceeded() {
    EventBus.getDefault()
        .post(TopicAction(topic = parent.topic, operation = TopicOperation.DELETE))
    ToastUtils.showSuccessMessage(getAppString(R.string.delete_success))
  }
}
