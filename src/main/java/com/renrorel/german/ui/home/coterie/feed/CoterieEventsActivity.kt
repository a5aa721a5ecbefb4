/*
 * Opens a screen that inflates the shared activity_empty_with_fragment layout and adds nothing to
 * it.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

/**
 * The events of a space (the "events" shortcut of the settings tab). The app has no API or model for events yet, so the screen opens with an empty list.
 */
class CoterieEventsActivity : AppBaseActivity() {

    companion object {
        fun start(context: Context, identifier: String) {
            // The identifier travels under the literal key "identifier", and any reader of it must
            // use that same string.
            context.startActivity(Intent(context, CoterieEventsActivity::class.java).putExtra("identifier", identifier))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
    }
}
