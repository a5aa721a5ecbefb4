/*
 * Opens the matching editor for a topic from the more-topic dialog. Check-in notes first load
 * their punch activity through the view model and continue in OpenPunchEditorAction; topics and
 * votes open the topic editor at once. Any other type does nothing.
 */
package com.renrorel.german.widget.dialog

import android.app.Activity
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.ui.editor.NewEditorActivity

internal class OpenTopicEditorAction(val dialog: MoreTopicDialog) : (Topic) -> Unit {
  override fun invoke(topic: Topic) {
    openTopicEditor(topic)
  }

  fun openTopicEditor(topic: Topic) {
    when (topic.type) {
      TopicType.CHECK_IN_NOTE.type -> {
        // Check-in notes without an activity id do nothing; otherwise the editor opens only after
        // the punch activity loads.
        val activityId = topic.activity_id ?: return
        dialog.getPunchViewModel()
            .getActivity(dialog.coterieId, activityId,
                callback = OpenPunchEditorAction(activityId, this, topic))
      }
      TopicType.TOPIC.type, TopicType.VOTE.type -> {
        // Without a cached space for the coterie, the popup stays open and no editor starts.
        val coterie = SingleCoterieCache.getCoterie(dialog.coterieId)?.space ?: return
        val id = topic.id
        dialog.getPopupWindow().dismiss()
        NewEditorActivity.start(dialog.context as Activity, "TOPIC_EDITOR", coterie, topicId = id)
      }
    }
  }
}
