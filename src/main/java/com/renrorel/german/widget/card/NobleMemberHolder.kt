/*
 * Fills a membership card from a VipDetail: the button and deadline text, the colors sent with the
 * VIP data, and the background image. bindData picks one of four text states from member.isVip and
 * vip.vipStatus. It then applies the color set when vipCoverColorVo is present. Finally it loads
 * the background either sharp, when vipCoverDefault is 1, or blurred with an overlay image. The
 * whole card is registered as a click target through addOnClickListener.
 */
package com.renrorel.german.widget.card

import android.graphics.drawable.GradientDrawable
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.string
import com.renrorel.german.extension.parseColor as parseColorOrDefault
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.utils.BlurTransformation
import com.renrorel.german.widget.GradientColorTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.glideman.RoundDetailTransformation

@LayoutID(R.layout.layout_noble_member)
class NobleMemberHolder(containerView: View) : MoreViewHolder<VipDetail>(containerView) {

    private val context = containerView.context

    override
    fun bindData(data: VipDetail, payloads: List<Any>) {
        // The four cases are checked in order: VIP with status 1, VIP with status 0, non-VIP with
        // status 1, then anything else. Only the two VIP cases show a deadline date taken from
        // vipExpired.
        when {
            data.member.isVip && data.vip?.vipStatus == 1 -> {
                containerView.findViewById<AppCompatTextView>(R.id.buy).text = string(R.string.renew)
                containerView.findViewById<AppCompatTextView>(R.id.deadline).text = String.format(
                    string(R.string.time_deadline), TimeFormatUtils.formatDotDate(data.member.vipExpired)
                )
            }
            data.member.isVip && data.vip?.vipStatus == 0 -> {
                containerView.findViewById<AppCompatTextView>(R.id.buy).text = string(R.string.vip_stop_renew)
                containerView.findViewById<AppCompatTextView>(R.id.deadline).text = String.format(
                    string(R.string.time_deadline), TimeFormatUtils.formatDotDate(data.member.vipExpired)
                )
            }
            // When vip is null, every vipStatus comparison is false, so a null vip always falls to
            // the else case.
            !data.member.isVip && data.vip?.vipStatus == 1 -> {
                containerView.findViewById<AppCompatTextView>(R.id.buy).text = string(R.string.open_now)
                containerView.findViewById<AppCompatTextView>(R.id.deadline).text = string(R.string.vip_not_dredge)
            }
            else -> {
                containerView.findViewById<AppCompatTextView>(R.id.buy).text = string(R.string.vip_stop_dredge)
                containerView.findViewById<AppCompatTextView>(R.id.deadline).text = string(R.string.vip_not_dredge)
            }
        }

        // Gets a null name when vip is null.
        containerView.findViewById<GradientColorTextView>(R.id.member).text = data.vip?.vipName
        // Colors are set here only when vipCoverColorVo is non-null.
        data.vip?.vipCoverColorVo?.apply {
            containerView.findViewById<AppCompatTextView>(R.id.buy).setTextColor(vipButtonTextColor.parseColorOrDefault())
            val colors = intArrayOf(
                vipButtonBeginColor.parseColorOrDefault(),
                vipButtonEndColor.parseColorOrDefault()
            )
            // Fills the button with a left-to-right gradient between the begin and end colors,
            // using a 60 dp corner radius.
            containerView.findViewById<AppCompatTextView>(R.id.buy).background = context.createGradientDrawable(
                dp2pxFloat(60f),
                colors,
                GradientDrawable.Orientation.LEFT_RIGHT
            )
            // The member name is painted with its own begin and end gradient colors.
            containerView.findViewById<GradientColorTextView>(R.id.member)
                .setGradientColors(vipMemberBeginColor.parseColorOrDefault(), vipMemberEndColor.parseColorOrDefault())
            containerView.findViewById<AppCompatTextView>(R.id.deadline).setTextColor(vipTimeColor.parseColorOrDefault())
        }

        // 背景图
        data.vip?.takeIf { it.vipCoverDefault == 1 }
            ?.run {
                // The sharp path center-crops vipCover, rounds it with the given radii and hides
                // the overlay.
                GlideLoader.with(context)
                    .load(data.vip.vipCover)
                    .placeholder(R.drawable.setting_member_bg)
                    .error(R.drawable.setting_member_bg)
                    .transform(
                        CenterCrop(),
                        RoundDetailTransformation(4f, 4f, 0f, 0f)
                    )
                    .into(containerView.findViewById<AppCompatImageView>(R.id.memberBG))

                containerView.findViewById<AppCompatImageView>(R.id.memberBGCover).setVisibleIf(false)
            } ?: run {
            // Runs when vip is null or vipCoverDefault is not 1. The image source falls back to an
            // empty string when vip is null, and the blur of 20 is applied between the crop and
            // the rounding.
            GlideLoader.with(context)
                .load(
                    data.vip?.vipCover ?: ""
                )
                .placeholder(R.drawable.setting_member_bg)
                .error(R.drawable.setting_member_bg)
                .transform(
                    CenterCrop(),
                    BlurTransformation(20),
                    RoundDetailTransformation(4f, 4f, 0f, 0f)
                )
                .into(containerView.findViewById<AppCompatImageView>(R.id.memberBG))

            // Draws the overlay image over the blurred background and makes it visible.
            GlideLoader.with(context)
                .load(R.drawable.setting_member_bg_cover)
                .transform(
                    RoundDetailTransformation(4f, 4f, 0f, 0f)
                )
                .into(containerView.findViewById<AppCompatImageView>(R.id.memberBGCover))
            containerView.findViewById<AppCompatImageView>(R.id.memberBGCover).setVisibleIf(true)
        }
        // The whole card is one click target, handled by whoever listens to the adapter.
        addOnClickListener(containerView)
    }
}
