/*
 * Binds the author header of a topic: avatar, time line, level icon, status icons, name, role
 * badge and click handling. The time line is a formatted note-detail string when isNoteDetail is
 * set, or a relative time otherwise. Every visibility and color is written on each bind, so a
 * reused holder shows only the current user. A tap on the header opens the profile, unless this is
 * a preview topic, the cached space is blocked or the cached membership has expired. The
 * moreLayout and topicHeaderTopic views are registered through addOnClickListener.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.levelIcon as bindLevelIcon
import com.renrorel.german.extension.TimeFormatUtils.formatTimeAgoFromDouble
import com.renrorel.german.extension.TimeFormatUtils.formatMonthDayHm
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as visibleIf
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.showToast as show
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleBorderTransformation

class UserInfoHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    /**
     * Marked for injection under the key "identifier"; click handlers read it through
     * getIdentifier at click time, not at bind time.
     */
    @MoreInject("identifier")
    private var coterieIdentifier: String = ""

    fun getIdentifier() = coterieIdentifier

    override fun bindData(data: UserInfo, payloads: List<Any>) {

        containerView.findViewById<AppCompatImageView>(ViewIds.id.head_img).apply {
            // The URL is the avatar url plus a resize suffix computed from this view. The image is
            // cropped to a circle with a 0.5f border in the assist text color, with a default head
            // image as placeholder.
            GlideLoader.with(this)
                .load(data.avatar.url + ImageUrlUtils.ossResizeSuffixForView(this))
                .transform(CircleBorderTransformation(0.5f, containerView.context.color(R.color.colorAssistText)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img).into(this)
        }

        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.date).let {
            // Note detail fills punch_note_detail_count with topicTs truncated to Long and
            // formatted as month-day time, plus check_in_days. Otherwise the raw double timestamp
            // is shown as a relative time.
            var dateStr = if (data.isNoteDetail) {
                String.format(containerView.context.getString(R.string.punch_note_detail_count),
                    data.topicTs.toLong().formatMonthDayHm(),
                    data.check_in_days)
            } else {
                formatTimeAgoFromDouble(data.topicTs);
            }
            it.text = dateStr
        }
        containerView.findViewById<AppCompatImageView>(ViewIds.id.levelIcon).bindLevelIcon(data)
        // The topic header row is shown only when hasNoteTopic is true and is removed from layout
        // otherwise.
        containerView.findViewById<LinearLayout>(ViewIds.id.topicHeaderTopic).visibility = if (data.hasNoteTopic) View.VISIBLE else View.GONE
        containerView.findViewById<AppCompatTextView>(ViewIds.id.finishPunch).visibleIf(data.activityTopicEnd)
        containerView.findViewById<AppCompatImageView>(ViewIds.id.topTopicPin).visibleIf(data.topTopicPin)
        containerView.findViewById<AppCompatImageView>(ViewIds.id.vipIcon).let {
            it.visibleIf(data.is_vip)
        }
        // The context is cast to AppBaseActivity, so this holder must live in such an activity for
        // the VIP icon tap to work.
        containerView.findViewById<AppCompatImageView>(ViewIds.id.vipIcon).setOnClickListener {
            MemberDetailActivity.start(containerView.context as AppBaseActivity, getIdentifier())
        }

        // VIP users get the accent color and others get the level-1 title color; both branches
        // write the color so none is left from a previous user.
        if (data.is_vip) {
            containerView.findViewById<AppCompatTextView>(ViewIds.id.name).setTextColor(color(R.color.colorAccent))
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.id.name).setTextColor(color(R.color.colorTitleTextLevel1))
        }

        containerView.findViewById<AppCompatTextView>(ViewIds.id.name).text = data.nickname

        // With a null role the badge is hidden so no previous binding's badge remains.
        val badge = containerView.findViewById<AppCompatImageView>(ViewIds.id.badge)
        if (data.role == null) badge.visibility = View.GONE
        // For a non-null role, the role extension draws the badge into this view with 32 as its
        // size argument.
        data.role?.let {
            it.bindRoleBadge(badge, 32)
        }

        // The listener is replaced on every bind and captures this bind's data, which is passed to
        // the profile screen.
        containerView.setOnClickListener {
            // Preview topics ignore the tap entirely.
            if (!data.isPreviewTopic) {
                val coterieDetail = SingleCoterieCache.instance.getCoterie(getIdentifier())
                if (coterieDetail != null && coterieDetail.space != null) {
                    val space = coterieDetail.space!!
                    // A blocked space shows try_after_unblocked and stops before the membership
                    // check.
                    if (space.blocked) {
                        containerView.context.show(string(containerView.context, R.string.try_after_unblocked))
                        return@setOnClickListener
                    }
                }
                // The cache is read again here; if the current member's entry is expired, a toast
                // is shown and the profile is not opened.
                val detail = SingleCoterieCache.instance.getCoterie(getIdentifier())
                if (detail != null && detail.me != null && detail.me!!.expired) {
                    MyApp.instance.show(MyApp.instance.string(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                // The context is cast to Activity, which ProfileActivity.launch requires.
                ProfileActivity.launch(containerView.context as Activity, getIdentifier(), data)
            }
        }

        // Both child views are registered on every bind with addOnClickListener.
        addOnClickListener(containerView.findViewById<FrameLayout>(R.id.moreLayout))
        addOnClickListener(containerView.findViewById<LinearLayout>(R.id.topicHeaderTopic))
    }
}
