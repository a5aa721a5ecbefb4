package com.renrorel.german.widget.dialog

import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.utils.RequestCodes

internal class OpenPunchEditorAction(private val activityId: String,
                                     private val parent: OpenTopicEditorAction, private val topic: Topic) : (SpaceActivity) -> Unit {
  override fun invoke(spaceActivity: SpaceActivity) {
    openPunchEditor(spaceActivity)
  }

  fun openPunchEditor(spaceActivity: SpaceActivity) {
    parent.dialog.getPopupWindow().dismiss()
    // Space is null when the coterie is not in SingleCoterieCache. A missing check_in_subject_id is
    // passed as an empty string. activityId was already resolved from topic.activity_id by the
    // parent.
    NewEditorActivity.start(parent.dialog.context, "PUNCH_EDITOR", SingleCoterieCache.getCoterie(parent.dialog.coterieId)?.space, topicId = topic.id, spaceActivity = spaceActivity,
        typeEditorExtModel = TypeEditorExtModel(activityId = activityId,
            subjectId = topic.check_in_subject_id ?: "", cardType = topic.topicCardType()),
        requestCode = RequestCodes.punchEditorRequestCode)
  }
}
