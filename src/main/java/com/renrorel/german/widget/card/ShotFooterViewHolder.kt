package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.setGradientBackground
import com.renrorel.german.model.ShotFooterData
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.utils.CommonUtils
import com.werb.library.c_2

/**
 * Binds the share-shot footer. Every bind redraws the background and QR image, even when the
 * coterie is absent.
 */
class ShotFooterViewHolder(containerView: View) : c_2<ShotFooterData>(containerView) {
    private val context = containerView.context

    override fun a(data: ShotFooterData, payloads: List<Any>) {
        // Only the bottom corners are rounded
        setGradientBackground(a(), floatArrayOf(0f, 0f, 0f, 0f, context.dp2px(2f), context.dp2px(2f), context.dp2px(2f), context.dp2px(2f)), context.getColor2(R.color.colorCardBgLevel1))
        (a(ViewIds.Id.mIvQrCode) as AppCompatImageView).setImageBitmap(data.bitmap)
        // Invisible rather than gone, so the creator row keeps its space while the feature is
        // enabled.
        CommonUtils.setVisibleOrInvisible(a(ViewIds.Id.creator) as LinearLayout, !isFeatureEnabled())

        // With a null coterie this block is skipped, so the name, admin, icon and description
        // views keep whatever an earlier bind left in them.
        data.coterie?.let { coterie ->
            (a(ViewIds.Id.mShotCoterieName) as EmojiAppCompatTextView).text = coterie.name
            (a(ViewIds.Id.mShotCoterieAdmin) as EmojiAppCompatTextView).text = coterie.admin?.nickname

            GlideLoader.with(context)
                    .load("${coterie.icon?.url}${ImageUrlUtils.getSizeSuffix(a(ViewIds.Id.ivShotSpaceIcon) as AppCompatImageView)}")
                    .transform(com.werb.a.e())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(a(ViewIds.Id.ivShotSpaceIcon) as AppCompatImageView)
            val description = coterie.formatDescription()
            // A null or empty description uses GONE, so the empty row takes no space, and a later
            // non-empty one shows it again.
            if (!description.isNullOrEmpty()) {
                (a(ViewIds.Id.mShotCoterieDesc) as EmojiAppCompatTextView).apply {
                    visibility = View.VISIBLE
                    text = description
                }
            } else {
                (a(ViewIds.Id.mShotCoterieDesc) as EmojiAppCompatTextView).visibility = View.GONE
            }
        }

    }
}
