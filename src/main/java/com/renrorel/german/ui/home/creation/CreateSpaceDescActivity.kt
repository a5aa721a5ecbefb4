/*
 * Description step of space creation, whose toolbar next item opens CreateSpaceAttrActivity with a
 * slide transition. Finishing plays the reverse slide back to the previous screen.
 */
package com.renrorel.german.ui.home.creation

import android.os.Bundle

import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.base.AppBaseActivity

import kotlinx.android.synthetic.main.activity_create_space_desc.*

class CreateSpaceDescActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_desc)
        toolbar.setNavigationIcon(this.getSvgDrawable(R.drawable.svg_back))
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.inflateMenu(R.menu.toolbar_next)
        // Returns true so the menu click counts as handled after navigation starts.
        toolbar.setOnMenuItemClickListener {
            CreateSpaceAttrActivity.start(this)
            true
        }
    }

    companion object {

    }

    // Overridden so leaving this screen reverses the slide animation used to open the next one.
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
