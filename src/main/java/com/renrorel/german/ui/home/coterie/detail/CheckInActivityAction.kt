/*
 * Second link of the check-in chain: given the SpaceActivity that getActivity loaded, it fetches
 * the check-in subject's detail and passes both on to SubjectSelectAction.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.model.SpaceActivity

class CheckInActivityAction(
    private val listener: MoreClickListener,
    val activityId: String,
    val checkInSubjectId: String
) : (SpaceActivity) -> Unit {
    override fun invoke(it: SpaceActivity) {
        onActivitySelected(it)
    }

    /**
     * The SpaceActivity is not read here; it is carried into SubjectSelectAction, which attaches
     * the fetched Subject to it.
     */
    fun onActivitySelected(it: SpaceActivity) {
        listener.activity.getPunchViewModel().getSubjectDetail(
            listener.activity.coterie!!.identifier,
            activityId,
            checkInSubjectId,
            false,
            callback = SubjectSelectAction(listener, it)
        )
    }

}
