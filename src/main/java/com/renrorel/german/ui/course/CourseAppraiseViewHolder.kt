/*
 * Fills one row of the course ratings list from a MemberRatingResponse. The adapter binds it again
 * for each row it recycles, so every view is set on every call. The delete control reports through
 * the adapter's click listener and carries its rating in the tag.
 */
package com.renrorel.german.ui.course

import android.view.View
import android.widget.RatingBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.course.model.MemberRatingResponse
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.library.link.LayoutID

/**
 * One member's rating of a course: avatar, nickname, stars, comment and time. Only the member's own
 * rating shows the delete button; its tag holds the rating for the screen's delete listener.
 */
@LayoutID(R.layout.item_course_appraise)
class CourseAppraiseViewHolder(containerView: View) : MoreViewHolder<MemberRatingResponse>(containerView) {
    @MoreInject("identifier")
    var identifier = ""
        private set

    override fun bindData(data: MemberRatingResponse, payloads: List<Any>) {
        val avatar = containerView.findViewById<AppCompatImageView>(R.id.avatar)
        // The URL gets a size suffix computed from the avatar view, and the placeholder shows
        // while the image loads.
        GlideLoader.requestFor(avatar)
            .load(data.memberInfo.avatar.url + ImageUrlUtils.ossResizeSuffixForView(avatar))
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)
        containerView.findViewById<AppCompatTextView>(R.id.tvNickName).text = data.memberInfo.nickname
        // The score becomes the number of stars, as a float.
        containerView.findViewById<RatingBar>(R.id.ratingBar).rating = data.score.toFloat()
        containerView.findViewById<AppCompatTextView>(R.id.tvAppraise).text = data.comment
        // createTime is passed to the chat time formatter as a Double.
        containerView.findViewById<AppCompatTextView>(R.id.tvTime).text =
            TimeFormatUtils.formatChatTime(data.createTime.toDouble())
        val delete = containerView.findViewById<AppCompatTextView>(R.id.tvDelete)
        // Visible only on the signed-in user's own rating; with no user the id is compared with
        // null.
        delete.setVisibleOrGone(data.memberId == SessionStore.user?.id)
        // The whole rating rides on the tag, so the listener knows which one to delete without the
        // position.
        delete.tag = data
        // Registered on every bind, so taps reach the listener given to the adapter.
        addOnClickListener(delete)
    }
}
