/*
 * Wraps the entry points of the member picker, favourites, live list and notices screens in the
 * call shapes the settings tab uses. The live and notice starters read the current space
 * identifier from the activity-scoped CoterieViewModel, so they must be given the activity that
 * hosts the home screen to see its selection. The favourites starter builds its intent directly
 * and adds a slide animation.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.CoterieViewModel
import com.renrorel.german.R
import com.renrorel.german.ui.home.coterie.live.LiveListActivity
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.german.ui.me.MyFavoriteActivity

// Screens the settings tab opens under the names it uses for them (CoterieSettingFragment imports
// UserSelectActivity as TransferSpaceActivity, MyFavoriteActivity as FavoritesListActivity,
// LiveListActivity as CoterieLiveMessageActivity and NoticesListActivity as UvwWorkNoticeActivity).

/** Transferring a space is the member picker in its admin mode (it asks, then sends TransferSpaceRequest). */
internal fun UserSelectActivity.Companion.startForResult(activity: Activity, identifier: String) =
    UserSelectActivity.start(activity, identifier, null, UserSelectActivity.adminType)

/**
 * The user's favourite topics. [unlockNotCollection] has no reader in MyFavoriteActivity, which
 * lists every favourite, so it is not passed on.
 */
internal fun MyFavoriteActivity.Companion.start(activity: Activity, unlockNotCollection: Boolean) {
    // A plain startActivity, so no result comes back to the settings tab.
    activity.startActivity(Intent(activity, MyFavoriteActivity::class.java))
    // overridePendingTransition has to come right after startActivity to apply to this transition.
    activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
}

/**
 * The lives of the space the home screen shows: the settings tab takes its identifier from the same
 * activity-scoped CoterieViewModel. Nothing opens while no space is selected.
 */
internal fun LiveListActivity.Companion.start(activity: FragmentActivity) {
    // coteries.value is read once at call time; a null value or a null identifier returns before
    // anything is started.
    val identifier = ViewModelProvider(activity).get(CoterieViewModel::class.java).coteries.value?.identifier ?: return
    LiveListActivity.start(activity, identifier)
}

/** The notices of the space the home screen shows (the whole space's, no area). */
internal fun NoticesListActivity.Companion.start(activity: FragmentActivity) {
    // Same lookup as the live starter, but the screen is opened through
    // NoticesListActivity.launch.
    val identifier = ViewModelProvider(activity).get(CoterieViewModel::class.java).coteries.value?.identifier ?: return
    NoticesListActivity.launch(activity, identifier)
}
