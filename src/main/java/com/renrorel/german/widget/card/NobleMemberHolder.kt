package com.renrorel.german.widget.card

import android.graphics.drawable.GradientDrawable
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.load.resource.bitmap.g
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.getString2
import com.renrorel.german.extension.parseColorOrDefault
import com.renrorel.german.extension.setVisibleIf
import com.renrorel.german.utils.BlurTransformation
import com.renrorel.german.widget.GradientColorTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_noble_member)
class NobleMemberHolder(containerView: View) : c_2<VipDetail>(containerView) {

    private val context = containerView.context

    override
    fun a(data: VipDetail, payloads: List<Any>) {
        when {
            // Button text depends on membership and vipStatus together: member with status 1 gets
            // renew, member with status 0 gets stopped renewal.
            data.member.isVip && data.vip?.vipStatus == 1 -> {
                a().findViewById<AppCompatTextView>(ViewIds.buy).text = getString2(R.string.renew)
                a().findViewById<AppCompatTextView>(ViewIds.deadline).text = String.format(
                    getString2(R.string.time_deadline), TimeFormatUtils.formatDotDate(data.member.vipExpired)
                )
            }
            data.member.isVip && data.vip?.vipStatus == 0 -> {
                a().findViewById<AppCompatTextView>(ViewIds.buy).text = getString2(R.string.vip_stop_renew)
                a().findViewById<AppCompatTextView>(ViewIds.deadline).text = String.format(
                    getString2(R.string.time_deadline), TimeFormatUtils.formatDotDate(data.member.vipExpired)
                )
            }
            // A missing vip makes vipStatus null, which matches none of the branches above, so it
            // falls to the else text.
            !data.member.isVip && data.vip?.vipStatus == 1 -> {
                a().findViewById<AppCompatTextView>(ViewIds.buy).text = getString2(R.string.open_now)
                // Only members see an expiry date; non-members always get the not-opened text.
                a().findViewById<AppCompatTextView>(ViewIds.deadline).text = getString2(R.string.vip_not_dredge)
            }
            else -> {
                a().findViewById<AppCompatTextView>(ViewIds.buy).text = getString2(R.string.vip_stop_dredge)
                a().findViewById<AppCompatTextView>(ViewIds.deadline).text = getString2(R.string.vip_not_dredge)
            }
        }

        a().findViewById<GradientColorTextView>(ViewIds.member).text = data.vip?.vipName
        // Colors are applied only when the server sends a color set; otherwise the layout's own
        // colors remain.
        data.vip?.vipCoverColorVo?.apply {
            a().findViewById<AppCompatTextView>(ViewIds.buy).setTextColor(parseColorOrDefault(vipButtonTextColor))
            val colors = intArrayOf(
                parseColorOrDefault(vipButtonBeginColor),
                parseColorOrDefault(vipButtonEndColor)
            )
            a().findViewById<AppCompatTextView>(ViewIds.buy).background = createGradientDrawable(
                context,
                dp2pxFloat(60f),
                colors,
                GradientDrawable.Orientation.LEFT_RIGHT
            )
            a().findViewById<GradientColorTextView>(ViewIds.member)
                .setGradientColors(parseColorOrDefault(vipMemberBeginColor), parseColorOrDefault(vipMemberEndColor))
            a().findViewById<AppCompatTextView>(ViewIds.deadline).setTextColor(parseColorOrDefault(vipTimeColor))
        }

        // 背景图
        data.vip?.takeIf { it.vipCoverDefault == 1 }
            ?.run {
                // Corners 4, 4, 0, 0 match the card shape and are used on every image here.
                GlideLoader.with(context)
                    .load(data.vip.vipCover)
                    .placeholder(R.drawable.setting_member_bg)
                    .error(R.drawable.setting_member_bg)
                    .transform(
                        g(),
                        com.werb.a.g(4f, 4f, 0f, 0f)
                    )
                    .into(a().findViewById<AppCompatImageView>(ViewIds.memberBG))

                a().findViewById<AppCompatImageView>(ViewIds.memberBGCover).setVisibleIf(false)
            } ?: run {
            // A null cover loads an empty string, so Glide shows the error drawable.
            GlideLoader.with(context)
                .load(
                    data.vip?.vipCover ?: ""
                )
                .placeholder(R.drawable.setting_member_bg)
                .error(R.drawable.setting_member_bg)
                .transform(
                    g(),
                    BlurTransformation(20),
                    com.werb.a.g(4f, 4f, 0f, 0f)
                )
                .into(a().findViewById<AppCompatImageView>(ViewIds.memberBG))

            GlideLoader.with(context)
                .load(R.drawable.setting_member_bg_cover)
                .transform(
                    com.werb.a.g(4f, 4f, 0f, 0f)
                )
                .into(a().findViewById<AppCompatImageView>(ViewIds.memberBGCover))
            // The overlay is switched back on explicitly because a recycled holder may have hidden
            // it.
            a().findViewById<AppCompatImageView>(ViewIds.memberBGCover).setVisibleIf(true)
        }
        b(a())
    }
}
