/*
 * Last link of the check-in chain: receives the Subject fetched by CheckInActivityAction and opens
 * DailySubjectActivity for the space activity.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.Subject
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity

class SubjectSelectAction(
    private val listener: MoreClickListener,
    private val spaceActivity: SpaceActivity
) : (Subject) -> Unit {
    override fun invoke(sub: Subject) {
        onSubjectSelected(sub)
    }

    fun onSubjectSelected(sub: Subject) {
        // Assigned before launch so the SpaceActivity handed to DailySubjectActivity carries the
        // chosen subject.
        spaceActivity.subject = sub

        DailySubjectActivity.launch(listener.activity, listener.activity.coterie?.identifier!!, spaceActivity)
    }
}
