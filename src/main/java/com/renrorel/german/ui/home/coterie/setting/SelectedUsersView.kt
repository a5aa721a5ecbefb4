/*
 * Keeps one avatar view per picked member in a horizontal row, in the order they were added. The
 * tag on each avatar is the link between the row and its users: containsUser and removeUser find a
 * view by comparing the tagged UserInfo's id. A tap passes the tapped view to the listener the
 * screen sets.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation

/**
 * The row of avatars of the members picked on the user selection screen (UserSelectActivity), in the order they were
 * picked. Each avatar's tag is its UserInfo; tapping one hands it to the remove listener, which takes it out.
 */
class SelectedUsersView : LinearLayout {

    constructor(context: Context?) : super(context) {
        // All three constructors force a horizontal row, whatever the XML attributes say.
        orientation = HORIZONTAL
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
    }

    /**
     * Until a listener is set, tapping an avatar does nothing.
     */
    private var removeClickListener: ((View) -> Unit)? = null

    fun setRemoveClickListener(listener: (View) -> Unit) {
        removeClickListener = listener
    }

    fun containsUser(user: UserInfo): Boolean = findUserView(user) != null

    fun addUser(user: UserInfo) {
        // Inflated without attaching, so the margin params can be set before addView.
        val item = LayoutInflater.from(context).inflate(R.layout.widget_setting_user, this, false)
        val avatar = item.findViewById<AppCompatImageView>(R.id.avatar)
        // The admin badge of the shared layout is hidden but still takes up its space.
        item.findViewById<AppCompatImageView>(R.id.admin).visibility = View.INVISIBLE
        // A user without an avatar gets no image request, so the view keeps what its layout shows.
        user.avatar?.let {
            // The url gets a resize suffix for this view's size and is drawn as a circle with a 2f
            // white border.
            GlideLoader.with(avatar)
                .load(it.url + ImageUrlUtils.ossResizeSuffixForView(avatar))
                .transform(CircleBorderTransformation(2f, context.color(R.color.color_FFFFFF)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)
        }
        item.tag = user
        // The listener receives the tapped item view; its tag is the UserInfo to remove.
        item.setOnClickListener { removeClickListener?.invoke(it) }
        // -2 is WRAP_CONTENT for both width and height.
        val params = LayoutParams(-2, -2)
        // Only avatars after the first get a 4dp gap on the left.
        params.leftMargin = if (childCount > 0) context.dp2px(4f) else 0
        addView(item, params)
    }

    /**
     * Does nothing when no avatar carries that user's id.
     */
    fun removeUser(user: UserInfo) {
        findUserView(user)?.let { removeView(it) }
    }

    /**
     * Matches on id, not on object identity, and returns the first matching child.
     */
    private fun findUserView(user: UserInfo): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { (it.tag as? UserInfo)?.id == user.id }
}
