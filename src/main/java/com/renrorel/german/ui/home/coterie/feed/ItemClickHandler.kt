/*
 * Routes taps on coterie feed items. Checks run in a fixed order: a fast-click filter, a
 * phone-binding redirect and a membership-expiry toast. Only then is the SpaceActivity at the
 * tapped position read from the fragment's adapter. The clicked view id picks the branch, and
 * items with a partition wait on fragment.viewModel.checkPermission, whose callback does the
 * navigation. All state is read from the fragment: detailResponse, adapter, coterie, coterieId and
 * viewModel.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isNotFastClick as isValidClick
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.werb.library.action.MoreClickListener

// Opens the daily subject, the punch settings or the punch editor for a clicked feed item.
class ItemClickHandler(private val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        if (view.isValidClick()) {
            // The cast throws if the fragment has no context or is hosted by a non-AppCompat
            // activity.
            val activity = fragment.context as AppCompatActivity
            // When the user is sent off to bind a phone, the tap is consumed and nothing else
            // happens.
            if (activity.redirectToBindPhoneIfNeeded()) return
            // The expiry check is skipped entirely when detailResponse or its me field is still
            // null.
            fragment.detailResponse?.me?.also {
                if (it.expired) {
                    MyApp.instance.also {
                        ToastUtils.show(it, it.string(R.string.not_pay_watch_limit))
                    }
                    return
                }
            }
            // Assumes every adapter item is a SpaceActivity; any other item type makes this cast
            // throw ClassCastException.
            val spaceActivity = fragment.adapter.getData(position) as SpaceActivity
            when (view.id) {
                R.id.container, R.id.punchContent -> {
                    // A null or empty partitionId means the item is not in a partition, so it
                    // opens at once with no permission check.
                    if (spaceActivity.partitionId.isNullOrEmpty()) {
                        if (spaceActivity.subject != null) {
                            DailySubjectActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                        } else {
                            PunchSettingActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                        }
                    } else {
                        fragment.viewModel.checkPermission(fragment.coterieId, spaceActivity.partitionId, Permissions.view_partition.name) {
                            if (spaceActivity.subject != null) {
                                DailySubjectActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                            } else {
                                PunchSettingActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                            }
                        }
                    }
                }
                else -> {
                    // Items with a subject always open the daily subject page.
                    if (spaceActivity.subject != null) {
                        if (spaceActivity.partitionId.isNullOrEmpty()) {
                            DailySubjectActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                        } else {
                            fragment.viewModel.checkPermission(fragment.coterieId, spaceActivity.partitionId, Permissions.view_partition.name) {
                                DailySubjectActivity.start(fragment.requireActivity(), fragment.coterie.identifier, spaceActivity)
                            }
                        }
                        return
                    }
                    // Returns silently for an item that is already punched and allows no repeat
                    // punch, or that lies outside its punch range. For example, isDakaStatus true
                    // with isAllowMulti false stops here even when the item is in range.
                    if ((spaceActivity.isDakaStatus && !spaceActivity.isAllowMulti) || !spaceActivity.isInDakaRange()) {
                        return
                    }
                    // Only an explicit true blocks the editor; a null space or null blocked flag
                    // lets it through.
                    if (fragment.detailResponse?.space?.blocked == true) {
                        MyApp.instance.also {
                            ToastUtils.show(it, it.string(R.string.try_after_unblocked))
                        }
                        return
                    }
                    // Unlike the other branches, this check always runs, keyed by
                    // coterie.identifier, even when partitionId is null or empty.
                    fragment.viewModel.checkPermission(fragment.coterie.identifier, spaceActivity.partitionId, Permissions.punch_card_participation.name) {
                        // Items with a subject returned earlier, so subject is null here and the
                        // subject id passed is always "".
                        NewEditorActivity.start(
                                fragment.requireActivity(),
                                "PUNCH_EDITOR",
                                fragment.coterie,
                                spaceActivity = spaceActivity,
                                typeEditorExtModel = TypeEditorExtModel(spaceActivity.id, spaceActivity.subject?.id
                                        ?: "", null, "0"),
                                requestCode = RequestCodes.punchEditorRequestCode
                        )
                    }
                }
            }
        }
    }
}
