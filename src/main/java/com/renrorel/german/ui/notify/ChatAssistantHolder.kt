/*
 * Binds one ChatAssistantItem into a list row. The row shows a card background, the applicant's
 * avatar loaded through Glide, the name, the request text, an optional verification message and a
 * status button. The button's label, text colour and background depend on apply_status being 0, 1
 * or 2. Any other value leaves whatever the reused view last showed. Tapping the button asks the
 * activity-scoped CoterieViewModel to set the request to status 1, and tapping the row opens the
 * apply detail destination for assistant type 0. Views are looked up again with findViewById on
 * every bind, so the holder keeps no view references between binds.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.R.id as ViewIds
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.CoterieViewModel
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantItem
import com.renrorel.german.utils.formatIntegerShort
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.renrorel.german.ui.notify.ApplyGroupChatFragmentArgs as ApplyChatDetailArgs

class ChatAssistantHolder(itemView: View) : MoreViewHolder<ChatAssistantItem>(itemView) {

    /**
     * Taken from itemView once at construction and used for the drawables built during each bind.
     */
    private val context = itemView.context

    override fun bindData(item: ChatAssistantItem, payloads: List<Any>) {
        val itemBg = itemView.findViewById<View>(ViewIds.itemBg)
        itemBg.background = context.createGradientDrawable(
            dp2pxFloat(8.toFloat()),
            1,
            color(R.color.colorLineBg),
            color(R.color.colorCardBgLevel1))

        val ivApplyUserAvatar =
            GlideLoader.load(itemView.findViewById<AppCompatImageView>(ViewIds.ivApplyUserAvatar))
        // Placeholder and error share the default head image, so a slow or failed avatar_url load
        // still shows a head.
        ivApplyUserAvatar.applyDefaultRequestOptions(RequestOptions().placeholder(
            R.drawable.svg_select_user_head_img_default_img).error(R.drawable.svg_select_user_head_img_default_img))
            .load(item.avatar_url).into(itemView.findViewById(ViewIds.ivApplyUserAvatar))

        val ivLevel =
            GlideLoader.load(itemView.findViewById<AppCompatImageView>(ViewIds.ivApplyUserLevel))
        ivLevel.load(1.formatIntegerShort()).into(itemView.findViewById(ViewIds.ivApplyUserLevel))

        itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyUserName).text = item.nickname
        // join_apply is used as a format string, and chat_name fills its placeholder.
        itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyInfo).text =
            String.format(string(R.string.join_apply), item.chat_name)

        // Both branches set visibility, so a reused row never keeps the message of an earlier
        // item; null and empty info are both hidden.
        if (!item.info.isNullOrEmpty()) {
            itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).background =
                context.createGradientDrawable(
                    dp2pxFloat(context, 3.toFloat()),
                    0,
                    color(context, R.color.colorCardBgLevel2),
                    color(context, R.color.colorCardBgLevel2))

            itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).text =
                String.format(string(R.string.verification_message), item.info)

            itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).setVisible(true)
        } else {
            itemView.findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).setVisible(false)
        }

        when (item.apply_status) {
            // The LayerDrawable draws rectColor first and rectRipple over it, giving the pending
            // button two stacked rectangles.
            0 -> { // 未处理
                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).text =
                    string(R.string.join_space_apply)

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply)
                    .setTextColor(color(R.color.color_FFFFFF))

                val rectColor =
                    context.createGradientDrawable(dp2pxFloat(3.toFloat()), color(R.color.color_00C48E))
                val rectRipple =
                    context.createGradientDrawable(
                        dp2pxFloat(3.toFloat()),
                        0,
                        color(R.color.black_alpha_7),
                        0
                    )

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).background =
                    LayerDrawable(arrayOf(rectColor, rectRipple))
            }
            // Approved and ignored use the same flat fill and differ only in label and text
            // colour.
            1 -> { // 已通过
                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).text =
                    string(R.string.join_space_approved)

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply)
                    .setTextColor(color(R.color.color_C3C3C3))

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).background =
                    context.createGradientDrawable(
                        dp2pxFloat(3.toFloat()),
                        0,
                        color(R.color.color_F5F5F5),
                        color(R.color.color_F5F5F5)
                    )
            }

            2 -> { // 已忽略
                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).text =
                    string(R.string.join_space_ignored)

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply)
                    .setTextColor(color(R.color.color_F4CA83))

                itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).background =
                    context.createGradientDrawable(
                        dp2pxFloat(3.toFloat()),
                        0,
                        color(R.color.color_F5F5F5),
                        color(R.color.color_F5F5F5)
                    )
            }
        }

        // Re-registered on every bind, so it always acts on this bind's item. itemView.context
        // must be an AppCompatActivity, or the cast throws. Nothing is sent when coteries has no
        // value or identifier, or when the item is already at status 1. An ignored item (status 2)
        // can still be set to 1.
        itemView.findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).setOnClickListener {
            val coterieViewModel = ViewModelProviders.of(itemView.context as AppCompatActivity)
                .get(CoterieViewModel::class.java)

            (coterieViewModel.coteries.value?.identifier)?.let { coterieId ->
                if (item.apply_status != 1) {
                    coterieViewModel.applyGroupChat(coterieId, item.id, 1)
                }
            }
        }

        // A fresh listener captures the current item, replacing the one set by the previous bind.
        itemView.setOnClickListener(ApplyNavigateListener(item))
    }

    private class ApplyNavigateListener(private val item: ChatAssistantItem) : View.OnClickListener {

        override fun onClick(view: View) {
            // Only assistant_type 0 navigates, and other types ignore the tap. The item travels
            // serialized under key chatAssistantItem, and the Bundle passes through the generated
            // args class before navigate.
            if (item.assistant_type == 0) {
                val bundle =
                    ApplyChatDetailArgs.fromBundle(Bundle().apply {
                        putSerializable("chatAssistantItem", item)
                    }).toBundle()
                view.findNavController().navigate(R.id.applyChatDetail, bundle)
            }
        }
    }
}
