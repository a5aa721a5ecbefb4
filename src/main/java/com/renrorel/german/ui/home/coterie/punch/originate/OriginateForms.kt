/*
 * Wraps the punch settings calls: each one builds a repository request, calls success only when it
 * completes, and ties the subscription to the view model through autoDispose.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import com.renrorel.german.network.autoDispose
import com.renrorel.german.network.repository.ActivityRepository
import com.renrorel.german.network.viewmodel.PunchViewModel

/*
 * The punch settings calls under the names the punch setting screens use.
 */

/** Sets the punch's daily time range (startTime..endTime) and its time type (status); success runs once saved. */
internal fun PunchViewModel.setPunchDayTime(
    identifier: String,
    id: String,
    startTime: String,
    endTime: String,
    status: String,
    success: () -> Unit
) {
    // The error handler does nothing, so a failed save calls nothing back and the screen never
    // gets success.
    ActivityRepository().updatePunchTime(identifier, id, startTime, endTime, status)
        .subscribe({ success() }, {})
        .autoDispose(this)
}

/**
 * Sets the punch's info: its title, whether the admin joins the rank (endTime: "1" joins, "0" not) and its
 * description; a null one stays as it is. success runs once saved.
 */
internal fun PunchViewModel.setPunchInfo(
    identifier: String,
    id: String,
    title: String? = null,
    endTime: String? = null,
    description: String? = null,
    success: () -> Unit
) {
    // A null title, endTime or description is passed to the repository unchanged; success runs on
    // the same terms as in setPunchDayTime.
    ActivityRepository().updateTopicInfo(identifier, id, title, endTime, description)
        .subscribe({ success() }, {})
        .autoDispose(this)
}

/** Sets the punch's end date (status "0": no end date, "1": ends on expiryEnd); success runs once saved. */
internal fun PunchViewModel.setPunchExpiry(identifier: String, id: String, expiryEnd: String, status: String, success: () -> Unit) =
    setPunchExpiry(identifier, id, expiryEnd, status, success)
