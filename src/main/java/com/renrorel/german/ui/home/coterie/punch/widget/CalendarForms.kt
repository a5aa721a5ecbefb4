/*
 * Gives the punch calendar code short names for two flags of the calendar response and a
 * permission check. The month grid's frame is a plain FrameLayout with nothing added. check passes
 * partitionId through to requirePermission, so a null partitionId checks the space itself rather
 * than an area.
 */
package com.renrorel.german.ui.home.coterie.punch.widget

import android.content.Context
import android.widget.FrameLayout
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel

/**
 * The frame the punch calendar's month grid sits in (below the week bar).
 */
class MonthParentView(context: Context) : FrameLayout(context)

/** The calendar response's flags: the member may fill in missed days; it is the member's own calendar. */
internal val PunchCalendarResponse.isAllowFill: Boolean get() = allowFill
/**
 * A plain read of myCalendarPage with no logic added, like isAllowFill above.
 */
internal val PunchCalendarResponse.isMyCalendarPage: Boolean get() = myCalendarPage

/** Checks a permission of the current member in the space (or area); granted runs when it is granted. */
internal fun PermissionsViewModel.check(
    identifier: String,
    partitionId: String?,
    permission: String,
    granted: (GetPermissionByNameResponse) -> Unit
) = requirePermission(identifier, partitionId, permission, authorized = granted)
