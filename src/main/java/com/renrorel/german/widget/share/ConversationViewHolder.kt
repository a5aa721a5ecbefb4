/*
 * Binds one conversation row of a list, picking a one-to-one or a group layout from the
 * conversation's type. In the one-to-one case the avatar and names are set at once. The member's
 * role badge comes from an asynchronous TeamSessionManager lookup, and its reply is matched to the
 * current binding through the badge view's tag. The group branch also writes that tag and hides
 * the badge, so a reply still pending from an earlier binding of the same recycled row is dropped.
 * The injected isChat flag decides whether the circle name is shown.
 */
package com.renrorel.german.widget.share

import com.renrorel.german.R as ViewIds
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.isVisibility as showOrGone
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderWithPaddingTransformation
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class ConversationViewHolder(containerView: View) : MoreViewHolder<ViewConversation>(containerView) {
    // Injected under the key "isChat"
    @MoreInject("isChat")
    private var isChat: Boolean = false
    /**
     * Registers the whole row for clicks and overwrites the container height with 61 dp on every
     * bind, before filling the views by type.
     */
    override fun bindData(data: ViewConversation, payloads: List<Any>) {
        addOnClickListener(itemView)
        containerView.findViewById<RelativeLayout>(R.id.container).layoutParams.height = containerView.context.dp2px(61f)
        if (data.type == NimTeamExt.TeamType.C2C.get()) {
            // The badge is set asynchronously when the member arrives. It is hidden first, and a
            // reply that arrives after the row was bound to another conversation is ignored.
            val badge = containerView.findViewById<AppCompatImageView>(R.id.badge)
            badge.visibility = View.GONE
            badge.tag = data
            // The lookup is keyed by conversation id and peer account; the listener captures both
            // badge and data so its reply can be checked against the row.
            TeamSessionManager.fetchMemberAsync(data.id, data.c2.account, object : ConversationChangeListener {

                override fun onConversationChanged(member: TeamMemberInfo?) {
                    // The check is by reference, so a rebind to any other ViewConversation
                    // instance, even one for the same conversation, discards the reply.
                    if (badge.tag !== data) return
                    // A null member or role leaves the badge hidden.
                    member?.role?.let {
                        it.bindRoleBadge(badge, levelIcon = null)
                    }
                }
            })
            GlideLoader.with(containerView.context)
                .load(data.c2.avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleBorderWithPaddingTransformation(2.0f, color(R.color.transparent), 2.0f, color(R.color.transparent)))
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar))
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.name).text = data.c2.nickname
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.coterie_name).showOrGone(isChat)
            // The text is set even when isChat hides the view.
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.coterie_name).text = data.cName
        } else if (data.type == NimTeamExt.TeamType.GROUP.get()) {
            containerView.findViewById<AppCompatImageView>(ViewIds.id.badge).tag = data
            // Visibility is written only when it differs.
            if (containerView.findViewById<AppCompatImageView>(ViewIds.id.badge).visibility != View.GONE) {
                containerView.findViewById<AppCompatImageView>(ViewIds.id.badge).visibility = View.GONE
            }
            containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar).visibility = View.VISIBLE
            GlideLoader.with(containerView.context)
                .load(data.avatar)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleBorderWithPaddingTransformation(2.0f, data.avatarRound, 2.0f, color(R.color.transparent)))
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.id.avatar))
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.name).text = data.cName
            if (containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.coterie_name).visibility != View.GONE) {
                containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.coterie_name).visibility = View.GONE
            }
        }
    }

}
