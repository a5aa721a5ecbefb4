/*
 * Shows a horizontal row of 38dp avatar images, each loaded through GlideLoader from whatever
 * model the list holds, capped at six. setAvatars rebuilds the row from scratch and reads the
 * limited and canAdd flags, so set them before calling it. After the avatars it appends at most
 * one extra tile: a faded "more" tile when limited, or an add tile when not limited and adding is
 * allowed. Both tiles navigate to R.id.toInvite and pass a different "from" value; the add tile
 * reads max only when it is tapped.
 */
package com.renrorel.german.widget

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.findNavController
import com.renrorel.german.R
import com.renrorel.german.extension.subListSafe as subListSafely
import com.renrorel.german.extension.buildNavOptions
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation

class AvatarListView : LinearLayout {
    internal var max: Boolean = false
    internal var canAdd: Boolean = false
    internal var limited: Boolean = false

    /**
     * One LayoutParams instance is shared by every child: a 38dp square with a 10dp gap on the
     * right.
     */
    private val itemParams = MarginLayoutParams(dp2px(38f), dp2px(38f)).apply {
        rightMargin = dp2px(10f)
    }

    private var overflowId = ""

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
    }

    fun setMax(max: Boolean) {
        this.max = max
    }

    fun setCanAdd(b: Boolean) {
        canAdd = b
    }

    fun setLimited(b: Boolean) {
        limited = b
    }

    /**
     * Clears all children and rebuilds the row. Example: given 9 entries with limited true, the
     * row gets six avatars and then the more tile. With limited false and canAdd true, it gets six
     * avatars and then the add tile.
     */
    fun setAvatars(list: List<String>) {
        removeAllViews()
        list.toMutableList().subListSafely(0, 6).forEach {
            addAvatar(it)
        }
        // The more tile needs limited and the add tile needs !limited, so the two never appear
        // together.
        if (limited && list.size > 6) {
            overflowId = list[6]
            addMoreAvatar()
        }

        if (!limited && canAdd) {
            // 添加 add 图标
            addInviteAvatar(R.drawable.svg_avatar_add)
        }
    }

    private fun addMoreAvatar() {
        val img = AppCompatImageView(context).apply {
            layoutParams = itemParams
            alpha = 0.1f
            setBackgroundResource(R.drawable.svg_bottom_tips_item_more)
            setOnClickListener {
                // The navigation-ktx View.findNavController throws if this view is not inside a
                // NavHost, so the tap only works within a navigation graph.
                val navController = this@AvatarListView.findNavController()
                val bundle = Bundle()
                bundle.putString("from", "display_user")
                navController.navigate(R.id.toInvite, bundle, buildNavOptions())
            }
        }
        addView(img)
    }

    /**
     * Takes Any so that URLs and other Glide models both work; the placeholder shows until the
     * load finishes, and the result is cropped to a circle.
     */
    private fun addAvatar(o: Any) {
        val img = AppCompatImageView(context).apply {
            layoutParams = itemParams
            GlideLoader.with(this@AvatarListView.context).load(o)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation()).into(this)
        }
        addView(img)
    }

    /**
     * Unlike addAvatar, this applies no circle transform, so the drawable is shown as it is.
     */
    private fun addInviteAvatar(o: Any) {
        val img = AppCompatImageView(context).apply {
            layoutParams = itemParams
            GlideLoader.with(this@AvatarListView.context).load(o)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(this)
        }
        addView(img)
        img.setOnClickListener {
            // 达到最大人数不能邀请加圈
            if (max) {
                ToastUtils.show(string(R.string.chat_member_full2))
            } else {
                val navController = this@AvatarListView.findNavController()
                val bundle = Bundle()
                bundle.putString("from", "invite_member")
                navController.navigate(R.id.toInvite, bundle, buildNavOptions())
            }
        }
    }
}
