/*
 * Opens a navigation graph in a standalone activity. launch packs the graph id, the
 * start-destination arguments and a status-bar flag into the intent and picks the enter animation.
 * onCreate reads those extras back to add a NavHostFragment to the flFragment container.
 * isStatusBarColored reads the same flag, and onActivityResult passes results down to the
 * fragments hosted inside the NavHostFragment, so the extra keys written in launch and read here
 * must stay identical.
 */
package com.renrorel.german

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.widget.navigation.NavGraph
import com.renrorel.utils.CommonUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class NavigationHostActivity : AppBaseActivity() {

    companion object {

        /**
         * Requests a result only when requestCode is non-null; otherwise the activity is started
         * plainly with no result expected.
         */
        fun launch(
            activity: AppBaseActivity,
            navGraph: NavGraph,
            requestCode: Int? = null,
            statusBarDefault: Boolean? = true,
            // Callers expecting a result pass it with their request code.
            hasResult: Boolean = false,
            fromBottom: Boolean = false
        ) {
            with(Intent(activity, NavigationHostActivity::class.java)) {
                putExtra("nav_graph", navGraph.id)
                putExtra("bundle", navGraph.startDestinationArgs)
                putExtra("statusBarDefault", statusBarDefault)
                if (requestCode != null) {
                    activity.startActivityForResult(this, requestCode)
                } else {
                    activity.startActivity(this)
                }
            }
            // overridePendingTransition is called right after starting the activity so that it
            // applies to this transition; fromBottom picks the bottom-to-top pair, otherwise the
            // right-to-current pair is used.
            if (fromBottom) {
                activity.overridePendingTransition(
                    R.anim.activity_anim_bottom_to_top,
                    R.anim.activity_anim_not_change
                )
            } else {
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
        CommonUtils.logIgnored("onCreate $savedInstanceState")
        // Only on first creation: after recreation the fragment manager restores the existing
        // NavHostFragment, so adding another here would stack a second host on top.
        if(savedInstanceState == null) {
            with(intent.getIntExtra("nav_graph", 0)) {
                val fragment = NavHostFragment.create(this, intent.getBundleExtra("bundle"));
                CommonUtils.logIgnored("NavigationHostActivity fragment${fragment.hashCode()}");
                // A missing nav_graph extra reads as 0, so nothing is added and the activity
                // closes; the fragment created above is then just dropped.
                if (this != 0) {
                    supportFragmentManager.beginTransaction()
                        .add(R.id.flFragment, fragment)
                        .commit()
                } else {
                    finish()
                }
            }
        }
        // Log the attached fragments once the host has had time to set up
        lifecycleScope.launch {
            delay(1000)
            supportFragmentManager.fragments.forEach {
                CommonUtils.logIgnored("NavigationHostActivity ${it.javaClass.simpleName} | ${it.hashCode()}");
            }
        }
    }

    /**
     * Returns true only when the intent carries no extras; if extras exist but hold no boolean
     * under this key, getBoolean yields false.
     */
    override fun isStatusBarColored(): Boolean {
        intent?.extras?.let {
            return it.getBoolean("statusBarDefault")
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Destination fragments live in the NavHostFragment's child manager, so they are reached
        // by walking it; the NavHostFragment itself is not called, while any other top-level
        // fragment receives the result directly.
        supportFragmentManager?.fragments?.forEach {
            if (it is NavHostFragment) {
                it.childFragmentManager?.fragments?.forEach {
                    it.onActivityResult(requestCode, resultCode, data)
                }
            } else {
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
