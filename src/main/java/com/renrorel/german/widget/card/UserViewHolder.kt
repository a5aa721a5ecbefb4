/*
 * Binds a UserInfo into a member row with a nickname, a circular avatar, a role badge and a
 * selection marker tinted by the coterie theme color. The injected keyword is used both to
 * highlight the nickname and as the key for the cached coterie. A bind whose first payload is a
 * Boolean only refreshes the marker and skips the badge. A full bind uses the item's userSelect
 * and canRemove. The item is stored as the tag on three views, and clicks are registered on them
 * only when canRemove is true.
 */
package com.renrorel.german.widget.card

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.SpannableStringBuilder
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_user_view_holder.*

class UserViewHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    private val context = containerView.context

    // Filled through the MoreInject annotation under the key "identifier"; it serves both as the
    // highlight keyword and as the coterie lookup key.
    @MoreInject("identifier")
    private var keyword = ""

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // VIP nicknames go in as plain text. Other nicknames go through highlightKeyword with the
        // keyword and keyWard.
        name.setContent(data.is_vip, if (data.is_vip) {
            SpannableStringBuilder(data.nickname)
        } else {
            ImageUrlUtils.highlightKeyword(keyword, data.keyWard, data.nickname)
        }, dp2px(12F), keyword)
        GlideLoader.with(avatar)
                .load("${data.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(avatar)}")
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)
        // A Boolean payload refreshes only the marker and always passes true for canRemove, so the
        // full-colour drawable is used. A payload of any other type leaves the marker and badge
        // unchanged.
        if (payloads.isNotEmpty()) {
            val flag = payloads[0]
            if (flag is Boolean) {
                updateSelection(flag, true)
            }
        } else {
            updateSelection(data.userSelect, data.canRemove)

            data.role?.let {
                when (it) {
                    UserRole.admin -> {
                        badge.visibility = View.VISIBLE
                        badge.visibility = View.VISIBLE
                        val background = getSvgDrawable(context, R.drawable.svg_admin)
                        badge.background = background
                    }
                    UserRole.co_admin -> {
                        badge.visibility = View.VISIBLE
                        badge.visibility = View.VISIBLE
                        val background = getSvgDrawable(context, R.drawable.svg_co_admin)
                        badge.background = background
                    }
                    else -> {
                        badge.visibility = View.GONE
                    }
                }
            } ?: kotlin.run {
                badge.visibility = View.GONE
            }
        }
        // Each view carries the item so that a click handler can recover it from the clicked view.
        selectParent.tag = data
        containerView.tag = data
        name.tag = data
        if (data.canRemove) {
            addOnClickListener(selectParent)
            addOnClickListener(containerView)
            addOnClickListener(name)
        } else {
            selectParent.setOnClickListener(null)
            containerView.setOnClickListener(null)
            name.setOnClickListener(null)
        }
    }


    // A selected user gets the checkmark tinted with the coterie theme color. When canRemove is
    // false, the second checkmark is used instead, tinted at reduced alpha. With no cached coterie
    // or color, the untinted checkmark is shown in either case. An unselected user gets the
    // default drawable.
    private fun updateSelection(userSelect: Boolean, canRemove: Boolean) {
        if (userSelect) {
            var drawable = getSvgDrawable(context, R.drawable.svg_select_select)

            var color: Int? = SingleCoterieCache.getCoterie(keyword)?.space?.theme_color?.color()

            color?.run {

                if (canRemove) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                } else {
                    drawable = getSvgDrawable(context, R.drawable.svg_select_select_two)
                    // The alpha is (255 * 0.4F).toInt(), which is 102, and the theme color's red,
                    // green and blue are kept.
                    drawable.setColorFilter(Color.argb((255 * 0.4F).toInt(), Color.red(color),
                            Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN)
                }
            }
            selectLayout.background = drawable

        } else {
            selectLayout.background = getSvgDrawable(context, R.drawable.svg_select_default)
        }
    }
}
