/*
 * Applies a loaded SpaceActivity to the punch-note editor. It stores the activity, then shows the
 * punch title row. For cardType "1", it first fetches a Subject by date and passes it to
 * SubjectLoadConsumer. For other card types, it shows the row at once when the activity already
 * has a subject. It then starts either publish-state or draft handling. Both consumers read and
 * write the editor's fields as shared state.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.widget.RelativeLayout
import com.renrorel.german.R
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash
import com.renrorel.german.network.req.SpaceActivityRequest
import io.reactivex.functions.Consumer
import retrofit2.Response

class SpaceActivityConsumer(val editor: EditorPNoteActivity) : Consumer<SpaceActivity> {
    override fun accept(t: SpaceActivity) = handleSpaceActivity(t)

    fun handleSpaceActivity(activity: SpaceActivity) {
        // Stored first because SubjectLoadConsumer and the later steps read editor.spaceActivity.
        editor.spaceActivity = activity
        val model = editor.typeEditorExtModel

        model?.let {
            if (it.cardType == "1") {

                // the subject is looked up by the model's date
                val subjectId = model.subjectDate
                subjectId?.let {
                    val sd = formatYmdDash(subjectId.toLong())

                    // Both !! calls need coterie3 and its identifier set or they throw before
                    // subscribing; errors after subscribing go to SubjectErrorConsumer and are
                    // dropped.
                    SpaceActivityRequest
                            .fetchSubject(editor.coterie3?.identifier!!, model.activityId, sd)
                            .compose(defaultTransformer<Response<Subject>>())
                            .compose(handleResponse<Subject>(editor.coterie3?.identifier!!, true))
                            .subscribe(SubjectLoadConsumer(model, this), SubjectErrorConsumer)
                            .bindToActivityLifecycle(editor)
                }
            } else {

                val spaceActivity = editor.spaceActivity
                if (spaceActivity != null && spaceActivity!!.subject != null) {

                    editor.findViewById<RelativeLayout>(ViewIds.editorTitlePunch).visibility = View.VISIBLE

                }
            }
        }


        val spaceActivity = editor?.spaceActivity
        if (spaceActivity != null) {
            editor?.setSpaceActivityOf(spaceActivity)
        }


        // A non-empty serverTopicIdOf takes the publish-enable path; otherwise draft observation
        // starts.
        if (editor.serverTopicIdOf.isNotEmpty()) {
            editor.updatePublishEnabled()
        } else {
            editor.observeDraft()
        }
    }
}
