/*
 * Binds an ApplyUserPair into the header row of an apply detail list: elapsed time, a title
 * sentence, a round avatar, an optional history link and an optional amount. The title and avatar
 * normally describe the applicant. When the session user is the applicant, the request is still
 * pending and a reply user is present, they describe the reply user instead. Every optional view
 * has its visibility set on each branch, so a reused holder never keeps a previous row's state.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.model.Apply
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.notify.JoinRequestActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.glideman.CircleTransformation

@LayoutID(R.layout.layout_apply_detail_top_item)
class HeaderCard(containerView: View) : MoreViewHolder<ApplyUserPair>(containerView) {
    override fun bindData(data: ApplyUserPair, payloads: List<Any>) {
        val apply = data.apply
        var avatarUrl = apply.user?.avatar?.url
        val desc = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.desc)
        desc.text = TimeFormatUtils.formatTimeAgoFromSeconds(apply.createdTs)
        val title = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.title)
        title.text = "${apply.user?.nickname} ${MyApp.instance.string(R.string.request_question)} ${apply.space?.name}"

        // The current user's own pending request: show the replying user instead of the applicant
        if(data.userInfo != null && apply.user?.no == SessionStore.user?.no && apply.newState == Apply.State.pending.name){
            avatarUrl = data.userInfo?.avatar?.url
            title.text = "${data.userInfo?.nickname} ${MyApp.instance.string(R.string.reply_your_apply_request)}"

        }

        val avatar = itemView.findViewById<AppCompatImageView>(ViewIds.avatar)

        // The resize suffix is derived from the avatar view, so the requested image matches that
        // view. The placeholder shows until the image loads, and the result is cropped to a
        // circle.
        GlideLoader
                .with(itemView.context)
                .load("$avatarUrl" + ImageUrlUtils.ossResizeSuffixForView(avatar))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)


        // There are three outcomes. With no history the link is hidden, and for an apply that is
        // itself a history entry it is also hidden. Otherwise the link is shown and opens
        // JoinRequestActivity.
        if(apply.hasHistoryApplies()){
            if(apply.isHistory){
                itemView.findViewById<AppCompatTextView>(ViewIds.historyInfo).visibility = View.GONE
            }else {
                val historyInfo = itemView.findViewById<AppCompatTextView>(ViewIds.historyInfo)
                historyInfo.visibility = View.VISIBLE
                // The applicant's nickname fills the format argument of the localized history
                // string.
                historyInfo.text = String.format(containerView.context.string(R.string.user_history_apply), apply.user?.nickname)

                itemView.findViewById<AppCompatTextView>(ViewIds.historyInfo).setOnClickListener {

                    (containerView.context as? Activity)?.let { activity->
                        val spaceIdentifier = apply.space?.identifier ?: ""
                        JoinRequestActivity.start(activity, spaceIdentifier, apply)
                    }
                }
            }
        }else {
            itemView.findViewById<AppCompatTextView>(ViewIds.historyInfo).visibility = View.GONE
        }

        // A null or blank amount hides the view. Otherwise the view is set back to VISIBLE before
        // its text is filled.
        if (apply.amount.isNullOrBlank()) {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).visibility = View.GONE
        } else {
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).visibility = View.VISIBLE
            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.amount).text = apply.amount
        }
    }

}
