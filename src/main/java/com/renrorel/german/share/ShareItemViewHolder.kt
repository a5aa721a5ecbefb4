/*
 * Binds one share-target entry to a grid cell. It sizes the cell to a fifth of the screen width,
 * then dims any QQ, WeChat or Weibo target whose app is not installed and registers no click
 * listener for it. Next it picks the label and icon, letting the entry's customShareUI override
 * the defaults. Targets are matched by comparing the string shareTo against ShareTo enum names.
 * Clicks are registered through addOnClickListener from the MoreViewHolder base, and a NULL target
 * yields a disabled cell whose icon is hidden but still holds its place.
 */
package com.renrorel.german.share

import android.graphics.drawable.Drawable
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.widget_share_topic_dialog_item.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.widget_share_topic_dialog_item
)
class ShareItemViewHolder(override val containerView: View) :
    MoreViewHolder<CommonSharePlatform>(containerView) {

    // Injected through the MoreInject annotation; true applies the wider 52 dp margin used when the row
    // scrolls.
    @MoreInject("supportScroll")
    private var supportScroll: Boolean = false

    /**
     * shareTo is a String, so every branch below compares it with an enum constant's name. A value
     * that matches no name falls into the else branches.
     */
    override fun bindData(data: CommonSharePlatform, payloads: List<Any>) {
        // Holders are reused, so alpha is reset here first. Without this, a cell once dimmed for a
        // missing app would stay faded when later bound to an installed target.
        containerView.alpha = 1f
        // five items per row
        containerView.layoutParams.width =
            if (supportScroll) (containerView.context.getScreenWidth() - 52f.dp2px()) / 5
            else (containerView.context.getScreenWidth() - 24f.dp2px()) / 5
        // An uninstalled app gets alpha 0.4 and no click listener from this bind. Every target not
        // checked here, including NULL, always gets a listener.
        when {
            data.shareTo == ShareTo.QQ.name -> {
                if (!AppInstallChecker.qqInstalled()) {
                    containerView.alpha = 0.4f
                } else {
                    addOnClickListener(itemView)
                }
            }
            // Invite and VIP-gift targets depend on WeChat being installed, the same as the two
            // WeChat targets.
            data.shareTo == ShareTo.WECHAT.name ||
                    data.shareTo == ShareTo.WECHAT_MOMENT.name ||
                    data.shareTo == ShareTo.INVITE_FREE.name ||
                    data.shareTo == ShareTo.GIVE_VIP.name -> {
                if (!AppInstallChecker.weChatInstalled()) {
                    containerView.alpha = 0.4f
                } else {
                    addOnClickListener(itemView)
                }
            }
            data.shareTo == ShareTo.WEIBO.name -> {
                if (!AppInstallChecker.weiboInstalled()) {
                    containerView.alpha = 0.4f
                } else {
                    addOnClickListener(itemView)
                }
            }
            else -> {
                addOnClickListener(itemView)
            }
        }
        // For each target, customShareUI's name and res take priority, and the built-in string and
        // drawable are used only when customShareUI or that field is null. For example, a WEIBO
        // entry with no customShareUI shows R.string.weibo with svg_share_weibo.
        val drawable: Drawable? = when {
            data.shareTo == ShareTo.WECHAT.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.wechat)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_wechat
                )
            }
            data.shareTo == ShareTo.WECHAT_MOMENT.name -> {
                share_text.text = data.customShareUI?.name
                    ?: string(R.string.moment)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_moment
                )
            }
            data.shareTo == ShareTo.WEIBO.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.weibo)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_weibo
                )
            }
            data.shareTo == ShareTo.IM.name -> {
                share_text.text = data.customShareUI?.name ?: string(R.string.im)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_im
                )
            }
            data.shareTo == ShareTo.SAVE_IMAGE.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.save)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_download
                )
            }
            data.shareTo == ShareTo.COPY_URL.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.copy_url)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_copy
                )
            }
            data.shareTo == ShareTo.QQ.name -> {
                share_text.text = data.customShareUI?.name ?: string(R.string.qq)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_qq
                )
            }
            data.shareTo == ShareTo.BUILD_IMAGES.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.long_pic)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_pic
                )
            }
            data.shareTo == ShareTo.MORE.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.more)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.mipmap.share_more
                )
            }
            data.shareTo == ShareTo.QR_CODE.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.build_qr_code)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_mini_program
                )
            }
            data.shareTo == ShareTo.INVITE_FREE.name -> {
                share_text.text =
                    data.customShareUI?.name ?: string(R.string.invite_friend_join)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_invite_friend_free
                )
            }
            data.shareTo == ShareTo.GIVE_VIP.name -> {
                share_text.text = data.customShareUI?.name
                    ?: string(R.string.invite_friend_join_give_vip)
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_vip_icon
                )
            }
            // A NULL entry gets an empty label, and its icon is hidden again at the end of this
            // method.
            data.shareTo == ShareTo.NULL.name -> {
                share_text.text = ""
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_im
                )
            }
            else -> {
                // An unknown shareTo gets an empty label but still shows the WeChat icon unless
                // customShareUI supplies one.
                share_text.text = ""
                itemView.context.getSvgDrawable(
                    data.customShareUI?.res ?: R.drawable.svg_share_wechat
                )
            }
        }
        share_image.setImageDrawable(drawable)

        // Both states are set explicitly because holders are reused. INVISIBLE rather than GONE
        // keeps the placeholder's space, so the grid keeps five columns.
        if (data.shareTo != ShareTo.NULL.name) {
            itemView.isEnabled = true
            share_image.visibility = View.VISIBLE
        } else {
            itemView.isEnabled = false
            share_image.visibility = View.INVISIBLE
        }
    }
}
