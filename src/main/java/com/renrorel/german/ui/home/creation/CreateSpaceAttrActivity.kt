/*
 * Shows the space attribute screen, with three options (free, paid and privacy), each a
 * LinearLayout holding an icon view and a descText view. onCreate sets up the toolbar and then
 * calls onPageError, which looks up each option's child views and fills in icons and labels. The
 * privacy option is drawn with its selected icon and the other two with unselected icons. The
 * toolbar's next menu is wired to ConsumingMenuItemListener, so its clicks are consumed without
 * moving to another screen.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.base.AppBaseActivity

import kotlinx.android.synthetic.main.activity_create_space_attr.*

class CreateSpaceAttrActivity : AppBaseActivity() {
    private lateinit var freeIcon: AppCompatImageView
    private lateinit var payIcon: AppCompatImageView
    private lateinit var privacyIcon: AppCompatImageView
    private lateinit var freeDesc: AppCompatTextView
    private lateinit var payDesc: AppCompatTextView
    private lateinit var privacyDesc: AppCompatTextView
    private var spaceType: String = "free"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_attr)
        toolbar.setNavigationIcon(this.getSvgDrawable(R.drawable.svg_back))
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.inflateMenu(R.menu.toolbar_next)
        // Clicks are reported as handled, but nothing happens on tapping next.
        toolbar.setOnMenuItemClickListener(ConsumingMenuItemListener)

        // Must run after setContentView, because it looks views up in the inflated layout.
        onPageError()
    }

    private fun onPageError() {
        // All three options use the same child ids, so each lookup is scoped to its own container.
        freeIcon = findViewById<LinearLayout>(R.id.free).findViewById(R.id.icon)
        payIcon = findViewById<LinearLayout>(R.id.pay).findViewById(R.id.icon)
        privacyIcon = findViewById<LinearLayout>(R.id.privacy).findViewById(R.id.icon)
        freeDesc = findViewById<LinearLayout>(R.id.free).findViewById(R.id.descText)
        payDesc = findViewById<LinearLayout>(R.id.pay).findViewById(R.id.descText)
        privacyDesc = findViewById<LinearLayout>(R.id.privacy).findViewById(R.id.descText)
        freeIcon.setBackground(this.getSvgDrawable(R.drawable.svg_free_space_unselect2))
        payIcon.setBackground(this.getSvgDrawable(R.drawable.svg_pay_space_unselect))
        // Only privacy gets a selected icon, so it shows as the chosen option on entry.
        privacyIcon.setBackground(this.getSvgDrawable(R.drawable.svg_privacy_space_select))
        freeDesc.setText(this.string(R.string.space_free))
        payDesc.setText(this.string(R.string.space_payment))
        privacyDesc.setText(this.string(R.string.space_permission))
    }

    companion object {
        /**
         * Started without a request code, so no result comes back to the caller.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, CreateSpaceAttrActivity::class.java))
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
