/*
 * Binds a text-only notification row. It tints the card background, loads a circular avatar from
 * data.interact, then shows the title and body from the title() and body() helpers. Each bind
 * first hides body and topic, then shows only the parts that have text. The body's top margin
 * depends on whether a title sits above it. The root view gets the NewNotify as its tag and is
 * registered for clicks, so handlers can read the item back.
 */
package com.renrorel.german.widget.card

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.R
import com.renrorel.german.extension.color as getColor
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.body
import com.renrorel.german.model.title
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_notify_text.*

class NotifyTextHolder(containerView: View) :
    MoreViewHolder<NewNotify>(containerView) {

    override fun bindData(data: NewNotify, payloads: List<Any>) {
        // mutate gives this background its own state, so the SRC_IN tint with colorCardBgLevel2
        // does not spread to other views sharing the drawable.
        linearLayout3.background.mutate()
            .setColorFilter(
                PorterDuffColorFilter(
                    getColor(R.color.colorCardBgLevel2),
                    PorterDuff.Mode.SRC_IN
                )
            )

        // This is skipped when interact or its avatar is null.
        data.interact?.avatar?.let {
            GlideLoader
                .bind(avatar)
                .load(
                    it + ImageUrlUtils.ossResizeSuffixForView(
                        avatar
                    )
                )
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)
        }

        body.visibility = View.GONE
        // This method never shows topic again, so it stays hidden after every bind.
        topic.visibility = View.GONE

        // With no title, the body moves up to a top margin of 0; with a title it sits 7dp below.
        // The as? cast skips the margin change when the params are not MarginLayoutParams.
        if (data.title().isEmpty()) {
            title.setVisible(false)
            (body.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
        } else {
            title.setVisible(true)
            title.text = data.title()
            (body.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
                dp2px(7f)
        }

        if (data.body().isEmpty()) {
            body.setVisible(false)
        } else {
            body.setVisible(true)
            body.text = data.body()
        }

        containerView.setTag(data)
        addOnClickListener(containerView)
    }
}
