/*
 * Variant of the navigation host that lets the current destination fragment intercept the back
 * press. Its launch writes the same extras the inherited onCreate and isStatusBarColored read, and
 * always uses the right-to-current transition. onBackPressed looks at the first NavHostFragment's
 * first Togglable child before falling back to the default back handling.
 */
package com.renrorel.german

import android.content.Intent
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.common.Togglable
import com.renrorel.german.extension.safeFirst as firstSafe
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.widget.navigation.NavGraph

class NavigationHostWithSpinActivity : NavigationHostActivity() {
    companion object {

        /**
         * Unlike the parent launcher there is no fromBottom choice; a result is requested only
         * when requestCode is non-null.
         */
        fun launch(
            activity: AppBaseActivity,
            navGraph: NavGraph,
            requestCode: Int? = null,
            statusBarDefault: Boolean? = true
        ) {
            with(Intent(activity, NavigationHostWithSpinActivity::class.java)) {
                putExtra("nav_graph", navGraph.id)
                putExtra("bundle", navGraph.startDestinationArgs)
                putExtra("statusBarDefault", statusBarDefault)
                if (requestCode != null) {
                    activity.startActivityForResult(this, requestCode)
                } else {
                    activity.startActivity(this)
                }
            }

            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }


    override fun onBackPressed() {
        // An enabled togglable child fragment consumes the back press
        supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().firstSafe()?.run {
            childFragmentManager.fragments.filterIsInstance<Togglable>().firstSafe()?.let {
                // Only the first Togglable is checked. Returning here skips super.onBackPressed,
                // so nothing is popped or finished; a disabled togglable, or none at all, lets the
                // default back handling run.
                if(it.isEnabled()) return
            }
        }

        super.onBackPressed()
    }
}
