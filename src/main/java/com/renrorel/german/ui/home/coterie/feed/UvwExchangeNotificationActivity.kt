/*
 * Hosts the user's own notifications list in a standalone activity. start() opens it with a
 * slide-in transition. onCreate creates or recovers a NavHostFragment in the flFragment container
 * and sets a graph with one destination plus mine-type arguments, and finish() plays the matching
 * slide-out. The host must be attached before its navController is used, which is why it is added
 * with commitNow.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import com.renrorel.german.R
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.notify.NotifyFragment
import com.renrorel.german.ui.notify.NotifyFragmentArgs

/**
 * The user's own notifications (the "uvw_notification" row): NotifyFragment with type "mine", the
 * same screen CoterieSettingItemListener opens inside the home navigation, here in its own host.
 */
class UvwExchangeNotificationActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, UvwExchangeNotificationActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
        // NotifyFragment reads its arguments by navArgs() and pops its back stack from the toolbar,
        // so it is hosted in a NavHostFragment whose one destination is the notifications list.
        val host = if (savedInstanceState == null) {
            NavHostFragment().also {
                // commitNow runs the transaction at once, so host.navController is usable later in
                // this same onCreate. Making the host the primary navigation fragment lets the
                // system back button pop its stack first.
                supportFragmentManager.beginTransaction().add(R.id.flFragment, it).setPrimaryNavigationFragment(it).commitNow()
            }
        } else {
            // After recreation the fragment manager has already restored the host, so it is only
            // looked up; the cast throws if anything else sits in the container.
            supportFragmentManager.findFragmentById(R.id.flFragment) as NavHostFragment
        }
        // A graph built in code is not restored with the activity, so it is set on every create
        // (after a restore the navigator's saved back stack wins over the start arguments).
        run {
            val navController = host.navController
            navController.setGraph(
                navController.createGraph(startDestination = R.id.NotifyFragment) {
                    fragment<NotifyFragment>(R.id.NotifyFragment)
                },
                NotifyFragmentArgs(NewNoticeType.mine.name, "").toBundle()
            )
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
