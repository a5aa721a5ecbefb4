/*
 * Binds the footer card of a punch share item: a QR code image, the coterie's name, admin, icon
 * and optional description, and a rounded card background. A full bind sets every view from the
 * model. A non-empty payload list only swaps the QR image, and it writes the new value back into
 * the model so later full binds agree. The QR view can be fed from either a URL string or a ready
 * Bitmap, and both paths draw into the same ImageView.
 */
package com.renrorel.german.widget.punch

import com.renrorel.german.R.id as ViewIds
import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeBg as setCornerBackground
import com.renrorel.german.extension.truncate
import com.renrorel.german.model.PunchShareFooterModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.extension.isVisibility2 as setVisibleOrInvisible
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder

class PunchShareFooterViewHolder(containView: View) :
    MoreViewHolder<PunchShareFooterModel>(containView) {

    private val context = containView.context

    /**
     * Each String payload is taken as a new QR URL and each Bitmap payload as a rendered QR image.
     * Payloads of other types are skipped, and the early return keeps the full bind from running.
     */
    override fun bindData(data: PunchShareFooterModel, payloads: List<Any>) {
        // 局部刷新：只更新二维码
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                when (it) {
                    is String -> {
                        data.qrCode = it
                        GlideLoader.with(context)
                            .load("${data.qrCode}${ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))}")
                            .into(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))
                    }
                    is Bitmap -> {
                        data.bitmap = it
                        GlideLoader.with(context).load(it)
                            .into(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))
                    }
                }
            }
            return
        }

        itemView.findViewById<LinearLayout>(ViewIds.creator)
            .setVisibleOrInvisible(isFeatureEnabled().not())
        // The first four radius values are zero and the last four are 6dp, the mirror of the
        // header holder's array, so the header and footer round opposite ends of the combined
        // card.
        itemView.setCornerBackground(
            floatArrayOf(
                0.0f, 0.0f,
                0.0f, 0.0f,
                context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat(),
                context.dp2px(6f).toFloat(), context.dp2px(6f).toFloat()
            ), context.color(R.color.colorCardBgLevel1)
        )

        // An empty QR URL issues no request at all. When the model holds both a URL and a bitmap,
        // the bitmap request is issued second into the same view.
        if (data.qrCode.isNotEmpty()) {
            GlideLoader.with(context)
                .load("${data.qrCode}${ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))}")
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))
        }
        data.bitmap?.run {
            GlideLoader
                .with(context)
                .load(this)
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.mIvPunchShareQrCode))
        }

        data.coterie?.run {
            // Space names are cut to 10 characters and admin nicknames to 6. A missing admin or
            // nickname leaves that text null.
            itemView.findViewById<ClickTextView>(ViewIds.mPunchShareSpaceName).text =
                this.name.truncate(10)
            itemView.findViewById<ClickTextView>(ViewIds.mShotCoterieAdmin).text =
                this.admin?.nickname?.truncate(6)

            GlideLoader
                .with(context)
                .load("${icon?.url}${ImageUrlUtils.ossResizeSuffixForView(itemView.findViewById<AppCompatImageView>(ViewIds.ivPunchShareSpaceIcon))}")
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.ivPunchShareSpaceIcon))

            // A non-empty description adds a 4dp top gap above the space row and shows the text.
            // It then returns, so the reset below is skipped.
            this.formatDescription()?.let { description ->
                if (description.isNotEmpty()) {
                    itemView.findViewById<RelativeLayout>(ViewIds.rlPunchShareSpace).apply {
                        (layoutParams as? LinearLayout.LayoutParams)?.let {
                            it.topMargin = context.dp2px(4f)
                        }
                    }
                    itemView.findViewById<AppCompatTextView>(ViewIds.mPunchSpaceDesc).apply {
                        visibility = View.VISIBLE
                        text = description
                    }
                    return
                }
            }
            // A recycled holder may still carry the 4dp margin and visible description from an
            // earlier item, so both are cleared here when there is no description to show.
            itemView.findViewById<RelativeLayout>(ViewIds.rlPunchShareSpace).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.let {
                    it.topMargin = 0
                }
            }
            itemView.findViewById<AppCompatTextView>(ViewIds.mPunchSpaceDesc).apply {
                visibility = View.GONE
            }
        }
    }
}
