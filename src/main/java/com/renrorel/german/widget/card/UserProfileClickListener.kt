/*
 * Opens the profile screen of the given user, passing the holder's identifier along with the user
 * info.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo

/**
 * 打开用户主页
 */
internal class UserProfileClickListener(
    private val userInfo: UserInfo,
    private val holder: CoterieFeedViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The holder's context must be an Activity.
        ProfileActivity.launch(
            holder.getContext() as Activity, holder.getIdentifier(),
            userInfo)
    }
}
