/*
 * Fills the footer of a shot card with a background whose bottom corners are rounded, a QR code
 * bitmap and, when a coterie is attached, the coterie's name, admin nickname, circular icon and
 * description. The creator block's visibility follows the negation of isFeatureEnabled(). When
 * coterie is null, every coterie field keeps whatever the view already showed.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeBg as setGradientBackground
import com.renrorel.german.model.ShotFooterData
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.utils.CommonUtils
import com.werb.library.MoreViewHolder
import com.werb.glideman.CircleTransformation

class ShotFooterViewHolder(containerView: View) : MoreViewHolder<ShotFooterData>(containerView) {
    private val context = containerView.context

    override fun bindData(data: ShotFooterData, payloads: List<Any>) {
        // Only the bottom corners are rounded
        containerView.setGradientBackground(floatArrayOf(0f, 0f, 0f, 0f, context.dp2px(2f).toFloat(), context.dp2px(2f).toFloat(), context.dp2px(2f).toFloat(), context.dp2px(2f).toFloat()), context.color(R.color.colorCardBgLevel1))
        (a(R.id.mIvQrCode) as AppCompatImageView).setImageBitmap(data.bitmap)
        // The flag passed is !isFeatureEnabled(), so turning the feature on flips the creator
        // block to the hidden state.
        CommonUtils.setVisibleOrInvisible(a(R.id.creator) as LinearLayout, !isFeatureEnabled())

        data.coterie?.let { coterie ->
            (a(R.id.mShotCoterieName) as EmojiAppCompatTextView).text = coterie.name
            (a(R.id.mShotCoterieAdmin) as EmojiAppCompatTextView).text = coterie.admin?.nickname

            // The icon URL is the coterie icon url followed by a resize suffix computed from the
            // target image view, so the requested size matches that view, and the placeholder
            // shows until the load finishes.
            GlideLoader.with(context)
                    .load("${coterie.icon?.url}${ImageUrlUtils.ossResizeSuffixForView(a(R.id.ivShotSpaceIcon) as AppCompatImageView)}")
                    .transform(CircleTransformation())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(a(R.id.ivShotSpaceIcon) as AppCompatImageView)
            val description = coterie.formatDescription()
            // Both branches set visibility explicitly, so a reused view does not carry the
            // previous item's description state when a coterie is present.
            if (!description.isNullOrEmpty()) {
                (a(R.id.mShotCoterieDesc) as EmojiAppCompatTextView).apply {
                    visibility = View.VISIBLE
                    text = description
                }
            } else {
                (a(R.id.mShotCoterieDesc) as EmojiAppCompatTextView).visibility = View.GONE
            }
        }

    }
}
