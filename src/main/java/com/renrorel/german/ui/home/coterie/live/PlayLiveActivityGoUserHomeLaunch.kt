/*
 * Opens another user's profile from the live screen. When isCurrentUserAbsent() is false, it
 * launches the profile and returns. Otherwise, it moves the live view into a floating window and
 * registers a result callback that exits the live, opens the profile and finishes this activity.
 */
package com.renrorel.german.ui.home.coterie.live

import android.view.View
import android.view.ViewGroup
import com.renrorel.german.R
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.MiniLiveFloatView

internal suspend fun PlayLiveActivity.goUserHomeLaunch(uid: String) {
    if (!isCurrentUserAbsent()) {
        ProfileActivity.launch(this, identifier, UserInfo().apply { id = uid })
        return
    }
    // The factory removes cloudView from its parent before reusing it inside MiniLiveFloatView,
    // because an Android view can have only one parent.
    val apply = FloatWindowManager.getInstance()
        .applyOrShowFloatWindow(this, cloudViewFactory = {
            (cloudView.parent as ViewGroup).removeView(cloudView)
            MiniLiveFloatView(applicationContext).apply {
                val floatView = View.inflate(context, R.layout.widget_view_float_audio_view, null)
                setLiveView(cloudView.showFloatView(floatView))
                bind(accessLiveResponse, this@goUserHomeLaunch.identifier, liveId)
            }
        })
    "goUserHomeLaunch applyOrShowFloatWindow = $apply".logErrorDefaultTag()
    FloatWindowManager.getInstance().onResult {
        exitLive()
        ProfileActivity.launch(this, identifier, UserInfo().apply { id = uid })
        finish()
    }
    // A true result opens the profile at once, without waiting for the onResult callback.
    if (apply) {
        ProfileActivity.launch(this, identifier, UserInfo().apply { id = uid })
    }
}
