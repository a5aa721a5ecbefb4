/*
 * Opens a screen that only inflates the shared activity_empty_with_fragment layout and adds no
 * fragment or data to it.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

/**
 * The space's questions (the "ask" shortcut of the settings tab). The app has no API, model or list for questions yet, so the screen opens with an empty list.
 */
class AskListActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity) {
            // No extras are passed, because the screen needs no space identifier.
            activity.startActivity(Intent(activity, AskListActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
    }
}
