/*
 * Maps an editor type string to a new EditorBase bound to the given activity. Matching is exact
 * and case-sensitive, so an unknown or differently cased type, such as "subject_editor", falls
 * back to DefaultEditor.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.base.AppBaseActivity

object EditorFactory {
    fun createEditor(activity: AppBaseActivity, editorType: String): EditorBase {
        return when (editorType) {
            "SUBJECT_EDITOR" -> EditorViewModel(activity)
            "TOPIC_EDITOR" -> TopicEditorPresenter(activity)
            "LIVE_EDITOR" -> FileUploadPresenter(activity)
            "IM_2_TOPIC_EDITOR" -> TopicEditPresenter(activity)
            "PUNCH_EDITOR" -> PunchEditorPresenter(activity)
            else -> DefaultEditor(activity)
        }
    }
}
