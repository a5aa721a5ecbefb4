/*
 * Draws up to six user avatars as overlapping 22dp circles in a row, rebuilt from scratch on each
 * setData call.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation

/**
 * AvatarGroupView is a widget for show like group
 */
class AvatarGroupView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    fun setData(data: List<UserInfo>) {
        removeAllViews()
        data.forEachIndexed { index, userInfo ->
            if (index <= 5) {
                addAvatarView(userInfo.avatar.url)
            }
        }
    }

    private fun addAvatarView(url: String) {
        val avatarView = AppCompatImageView(this@AvatarGroupView.context)
        avatarView.layoutParams = LayoutParams(
            dp2px(avatarView.context, 22f), dp2px(avatarView.context, 22f)
        ).apply {
            // childCount is read before this view is added, so offsets run 0, 16, 32dp and so on;
            // with a 22dp width each avatar overlaps the previous one by 6dp, and six avatars span
            // 102dp.
            leftMargin = childCount * dp2px(avatarView.context, 16f)
        }
        val avatarUrl = "$url${ImageUrlUtils.ossResizeSuffixForView(avatarView)}"
        GlideLoader.with(MyApp.instance)
            .load(avatarUrl)
            .transform(
                CircleBorderTransformation(
                    2f,
                    color(context, R.color.color_FFFFFF)
                )
            )
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatarView)
        // Inserting at index 0 puts each new avatar first in drawing order, so earlier users are
        // drawn on top of later ones.
        addView(avatarView, 0)
    }
}
