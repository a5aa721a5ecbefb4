/*
 * Draws a row of member avatars that overlap slightly, with the admin placed first and marked by a
 * visible badge. setMembers orders the list so admins come first. If the data holds no admin, it
 * borrows the admin from the cached coterie, then hands each member to addMemberView.
 * addMemberView inflates one item layout, loads a circular bordered avatar, and chooses its
 * position and margin by role.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation

class AvatarsSettingView : LinearLayout {

    constructor(context: Context?) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
    }

    /**
     * Each admin is inserted at index 0, so several admins end up in reverse order. Example: [A,
     * admin1, B, admin2] becomes [admin2, admin1, A, B].
     */
    fun setMembers(identifier: String, data: List<UserInfo>, skipAdmin: Boolean = false) {
        removeAllViews()
        val members = mutableListOf<UserInfo>()
        data.forEach {
            if (it.role == UserRole.admin) {
                members.add(0, it)
            } else {
                members.add(it)
            }
        }
        // 首位不是管理员时, 从缓存的 coterie 中补上管理员
        if (members.isNotEmpty() && !skipAdmin && members[0].role != UserRole.admin) {
            SingleCoterieCache.getCoterie(identifier)?.space?.admin?.let {
                members.add(0, it)
            }
        }

        members.forEach { addMemberView(it) }
    }

    private fun addMemberView(member: UserInfo) {
        // The layout is inflated with attachToRoot false so that it can be added below with its
        // own params and index.
        with(LayoutInflater.from(context).inflate(R.layout.widget_setting_user, this, false) as LinearLayout) {
            val memberImg = findViewById<AppCompatImageView>(R.id.avatar)
            val adminSign = findViewById<AppCompatImageView>(R.id.admin)
            // With a null avatar nothing is loaded, and the image keeps whatever the layout gives
            // it.
            member.avatar?.let {
                GlideLoader.with(memberImg)
                    .load(it.url + ImageUrlUtils.ossResizeSuffixForView(memberImg))
                    .transform(CircleBorderTransformation(2f, (this@AvatarsSettingView.context).color(R.color.color_FFFFFF)))
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(memberImg)
            }
            // -2 is WRAP_CONTENT for both width and height.
            val params = LayoutParams(-2, -2)

            if (member.role == UserRole.admin) {
                adminSign.visibility = View.VISIBLE
                params.leftMargin = 0
                // Admins always go to index 0 with no margin, whatever the order of the calls.
                this@AvatarsSettingView.addView(this, 0, params)

            } else {
                adminSign.visibility = View.INVISIBLE
                // Non-admins overlap the previous item by 8dp, except the first child, which keeps
                // a zero margin. Example: admin then B gives B a -8dp left margin.
                if (this@AvatarsSettingView.childCount > 0) {
                    params.leftMargin = (this@AvatarsSettingView.context).dp2px(-8f)
                }
                this@AvatarsSettingView.addView(this, params)
            }
        }
    }
}
