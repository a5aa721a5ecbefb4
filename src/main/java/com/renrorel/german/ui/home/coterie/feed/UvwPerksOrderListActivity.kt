/*
 * Opens a screen with the empty fragment container layout. start() launches it with the
 * identifier, which may be null, under the "identifier" extra, and onCreate sets that layout and
 * nothing more.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

/**
 * The user's perk orders (the "perks" shortcut of the settings tab; a null identifier means all spaces). The app has no API or model for perk orders yet, so the screen opens with an empty list.
 */
class UvwPerksOrderListActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity, identifier: String?) {
            activity.startActivity(Intent(activity, UvwPerksOrderListActivity::class.java).putExtra("identifier", identifier))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
    }
}
