/*
 * Applies a fetched Subject: records its id in the shared model, attaches it to the editor's
 * current SpaceActivity and shows the punch title row.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.widget.RelativeLayout
import com.renrorel.german.R
import com.renrorel.german.model.Subject
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import io.reactivex.functions.Consumer

class SubjectLoadConsumer(private val model: TypeEditorExtModel,
                                   private val consumer: SpaceActivityConsumer) : Consumer<Subject> {
    override fun accept(t: Subject) = onSubjectLoaded(t)

    fun onSubjectLoaded(subject: Subject) {
        model.subjectId = subject.id

        // If spaceActivity is null the subject is not attached, but subjectId is still set and the
        // row is still shown.
        val spaceActivity = consumer.editor.spaceActivity
        if (spaceActivity != null) {
            spaceActivity!!.subject = subject
        }

        consumer.editor.findViewById<RelativeLayout>(ViewIds.editorTitlePunch).visibility = View.VISIBLE
    }
}
