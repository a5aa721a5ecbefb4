/*
 * Hosts the "me" navigation graph in a single activity. onCreate sets the graph once, passing a
 * "count" extra as the start destination's arguments. Back presses pop only from NotifyFragment;
 * from any other destination they close the activity.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

class MeActivity : AppBaseActivity() {

    /**
     * Lazy, so the lookup runs after setContentView has added nav_host_fragment; reading it
     * earlier would throw on the !!.
     */
    private val navController: NavController by lazy {
        supportFragmentManager.findFragmentById(ViewIds.nav_host_fragment)!!.findNavController()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me)

        // After recreation the controller restores its graph, so setting it again here would reset
        // the back stack.
        if (navController.currentDestination == null) {
            val startBundle = MeFragmentArgs.fromBundle(
                    Bundle().apply {
                        // Only an Int extra is kept; a missing value or another type, such as a
                        // Long 5L, gives 0.
                        putInt("count", intent?.extras?.get("count") as? Int ?: 0)
                    }
            ).toBundle()
            navController.setGraph(R.navigation.nav_me_graph, startBundle)
        }

        onBackPressedDispatcher.addCallback(this) {
            if (navController.currentDestination?.id == R.id.NotifyFragment) {
                navController.popBackStack()
            } else {
                finish()
            }
        }
    }

    companion object {
        fun start(ctx: Context, args: Bundle) {
            val intent = Intent(ctx, MeActivity::class.java).apply {
                putExtras(args)

                // A non-Activity context has no task to start into, so NEW_TASK is required; this
                // assignment replaces any flags already set.
                if (ctx !is Activity) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
            ctx.startActivity(intent)
        }
    }
}
