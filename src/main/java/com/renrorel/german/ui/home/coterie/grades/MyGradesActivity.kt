/*
 * Screen that hosts MyGradesFragment for a coterie identifier passed as an intent extra. The start
 * helper launches it with a slide-in animation, optionally for a result, and finish plays the
 * matching slide-out.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.ui.base.RxActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes

class MyGradesActivity : RxActivity() {
    private val identifier by lazy { intent.getStringExtra(KeyConstants.identifier()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else, so any finish reports RESULT_OK to a caller that used
        // startActivityForResult.
        setResult(Activity.RESULT_OK)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_grades)
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment, MyGradesFragment.newInstance(identifier)).commit()
        }
    }

    override fun finish() {
        super.finish()
        // Applied after finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    override fun isStatusBarColored() = false

    companion object {
        fun start(activity: Activity, identifier: String, forResult: Boolean = false) {
            val intent = Intent(activity, MyGradesActivity::class.java)
            intent.putExtra(KeyConstants.identifier(), identifier)
            if (forResult) {
                activity.startActivityForResult(intent, RequestCodes.Codes.gradesRequest())
            } else {
                activity.startActivity(intent)
            }
            // Runs on both launch paths, giving the same entry animation either way.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }
}
