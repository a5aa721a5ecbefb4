/*
 * Hosts the coterie navigation graph, and the graph's fragments do the actual work. onCreate takes
 * the Coterie and the notify and showSucceed flags from the launching intent and repacks them as
 * the start arguments of nav_coterie_graph. The result is set to RESULT_OK up front, so the caller
 * sees that code however the screen is closed. Activity results that arrive here are passed on to
 * every fragment inside the nav host.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.renrorel.german.R
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import kotlinx.android.synthetic.main.activity_new_coterie.*

class NewCoterieActivity : AppBaseActivity() {
    override fun isStatusBarColored() =  false

    private lateinit var coterie: Coterie
    private val navController: NavController by lazy {
        nav_host_fragment.findNavController()
    }

    private var notify = false
    private var showSucceed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setResult(RESULT_OK)
        window.setFormat(PixelFormat.TRANSLUCENT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_coterie)
        coterie = intent.getSerializableExtra(KeyConstants.COTERIE) as Coterie
        notify = intent.getBooleanExtra("notify", false)
        showSucceed = intent.getBooleanExtra("showSucceed", false)

        val arg = Bundle().also {
            it.putSerializable(KeyConstants.COTERIE, coterie)
            it.putBoolean("notify", notify)
            it.putBoolean("showSucceed", showSucceed)
        }

        // Rebuilding the bundle through the generated CoterieFragmentArgs fixes the keys and types
        // that the start destination reads.
        val navArgs = CoterieFragmentArgs.parseBundle(arg)
        navController.setGraph(R.navigation.nav_coterie_graph, navArgs.toBundle())
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes each result to every fragment currently in the nav host, whichever one made the
        // request.
        nav_host_fragment.childFragmentManager.fragments.forEach { child ->
            child.onActivityResult(requestCode, resultCode, data)
        }
    }
}
