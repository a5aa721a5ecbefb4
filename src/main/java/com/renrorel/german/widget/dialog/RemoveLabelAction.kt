/*
 * Removes every label with the given id from the topic and posts a DIGESTED TopicAction so
 * subscribers redraw its labels.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.model.Label
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import org.greenrobot.eventbus.EventBus

internal class RemoveLabelAction(private val topic: Topic) : (Label) -> Unit {
  override fun invoke(label: Label) {
    removeLabel(label)
  }

  fun removeLabel(label: Label) {
    val labels = topic.labels
    // filterNot builds a new list, so topic.labels is replaced rather than changed in place;
    // matching is by id, not identity.
    topic.labels = labels?.filterNot { it.id == label.id } as MutableList<Label>
    EventBus.getDefault()
        .post(TopicAction(topic = topic, operation = TopicOperation.DIGESTED))
  }
}
