/*
 * Handles clicks on punch items in the area feed's header list. A click on the container or the
 * content opens the daily subject screen if the item has a subject, and the punch settings screen
 * otherwise. Any other clicked view first checks phone binding. It then opens the daily subject
 * screen, or, if punching is still open, fetches the participation permission and hands the result
 * to PunchEditorLauncher.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.isNotFastClick as canClick
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.werb.library.action.MoreClickListener

class PunchItemClickListener(internal val activity: AreaFeedActivity) :
  MoreClickListener() {
  override fun onItemClick(
    view: View,
    position: Int
  ) {
    // The click is ignored when the fast-click guard rejects it.
    if (!view.canClick()) {
      return
    }
    // Positions whose data is not a SpaceActivity are ignored.
    val item = activity.headerAdapter.getData(position) as? SpaceActivity ?: return
    when (view.id) {
      R.id.container,
      R.id.punchContent -> {
        // An item with a subject never reaches the settings screen. If the coterie detail has no
        // space loaded, nothing opens at all.
        if (item.subject != null) {
          if (activity.coterieDetail?.space != null) {
            DailySubjectActivity.launcher.start(
              activity,
              activity.identifier,
              item
            )
          }
          return
        }
        PunchSettingActivity.start(activity, activity.identifier, item)
      }
      else -> {
        // When the helper redirects the user to bind a phone, the click is consumed here.
        if (redirectToBindPhoneIfNeeded(activity)) {
          return
        }
        // Set only after the daily subject screen opens. With a subject but no space, it stays
        // false and control falls through to the punch checks below.
        var flts = false
        if (item.subject != null) {
          if (activity.coterieDetail?.space != null) {
            DailySubjectActivity.launcher.start(
              activity,
              activity.identifier,
              item
            )
            flts = true
          }
          if (flts) {
            return
          }
        }
        // Only the case where isDakaStatus is true and isAllowMulti is false stops here. For
        // example, isDakaStatus true with isAllowMulti true continues to the range check.
        if (!item.isDakaStatus || item.isAllowMulti) {
          if (!item.isInDakaRange()) {
            return
          }
          // Without a loaded space, no permission request is made and the click does nothing.
          activity.coterieDetail?.space?.let {
            activity.permissionViewModel
              .fetchPermissionByName(
                it.identifier,
                activity.partition.id,
                Permissions.punch_card_participation.name,
                callback = PunchEditorLauncher(it, this, item)
              )
          }
        }
      }
    }
  }
}
