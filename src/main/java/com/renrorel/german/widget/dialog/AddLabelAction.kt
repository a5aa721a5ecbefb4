/*
 * Prepends a chosen label to the topic's labels and broadcasts the change as a DIGESTED
 * TopicAction on the default EventBus.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.model.Label
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import org.greenrobot.eventbus.EventBus

internal class AddLabelAction(private val topic: Topic) : (Label) -> Unit {
  override fun invoke(label: Label) {
    addLabel(label)
  }

  fun addLabel(label: Label) {
    // A null label list stays null and gets no label, yet the event below is still posted.
    topic.labels?.add(0, label)
    EventBus.getDefault()
        .post(TopicAction(topic = topic, operation = TopicOperation.DIGESTED))
  }
}
