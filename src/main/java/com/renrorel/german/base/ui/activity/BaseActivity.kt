/*
 * Activity base for the app's screens; it adds nothing yet to the event-bus lifecycle wiring it
 * inherits from CommonActivity.
 */
package com.renrorel.german.base.ui.activity

import android.os.Bundle
import com.renrorel.german.common.ui.activity.CommonActivity

open class BaseActivity: CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
