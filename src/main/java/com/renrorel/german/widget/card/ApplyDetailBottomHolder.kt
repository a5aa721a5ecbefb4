/*
 * Builds the status line at the bottom of a join-request card from the ApplyInfoCard's apply
 * record and shows it on the ignore_button text view. bindData may first add the operator's
 * nickname as an accent-colored span that opens their profile when tapped. It then adds gray
 * status text, or replaces the whole line with it, depending on newState. The code compares the
 * operator's no with SessionStore's user to set isSelf, and isSelf picks between the "you" and the
 * third-person string variants.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.model.Apply
import com.renrorel.german.store.SessionStore
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_bottom)
class ApplyDetailBottomHolder constructor(containerView: View) :
    MoreViewHolder<ApplyInfoCard>(containerView) {

    override fun bindData(data: ApplyInfoCard, payloads: List<Any>) {

        // This is a var because the pending, replied, closed and overdued branches replace the
        // builder, which drops any nickname prefix and its spans.
        var ssb = SpannableStringBuilder()
        val context = itemView.context
        (a(R.id.ignore_button) as EmojiAppCompatTextView).movementMethod = LinkMovementMethod()
        var isSelf = false

        // With no operator, nothing is added before the status and isSelf stays false, so the
        // third-person strings are used.
        data.apply.operator?.let { operator ->
            if (operator.no != SessionStore.user?.no)
                operator.nickname?.let { nickname ->
                    ssb.append(nickname).append(" ")
                    // The color and click spans both cover 0 until nickname.length. For example,
                    // the nickname "Ann" gets spans over 0..3, and the space at index 3 stays
                    // uncolored.
                    val keyUserColor = context.color(R.color.colorAccent)
                    ssb.setSpan(
                        ForegroundColorSpan(keyUserColor),
                        0,
                        nickname.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The profile opens only when the holder's context is an Activity and the
                    // apply has a space identifier; otherwise a tap does nothing.
                    val callback: (() -> Unit) = {
                        if (containerView.context is Activity) {
                            val userId = operator.id
                            val identifier = data.apply.space?.identifier
                            if (identifier != null) {
                                val info = UserInfo().apply {
                                    id = userId
                                }
                                ProfileActivity.launch(containerView.context as Activity, identifier, info)
                            }
                        }
                    }
                    ssb.setSpan(
                        ClickableCallbackSpan(callback),
                        0,
                        nickname.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            else
                isSelf = true
        }


        // A newState that matches no branch leaves only the nickname prefix, or nothing. Here the
        // status text is appended and only its own range is grayed: with prefix "Ann " (length 4)
        // and status text of length 10, ssb.length is 14 and gray covers 4..14, so the nickname
        // keeps its accent color.
        if (data.apply.newState == Apply.State.approved.name) {
            val hasBee = if (isSelf) context.string(R.string.you_approved_join_request)
            else context.string(R.string.approved_join_request)
            ssb.append(hasBee)
            val grayColor = context.color(R.color.colorAssistText)
            ssb.setSpan(
                ForegroundColorSpan(grayColor),
                ssb.length - hasBee.length,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (data.apply.newState == Apply.State.pending.name || data.apply.newState == Apply.State.replied.name)
            // Pending and replied show only the ignore_join_request text, uncolored and without
            // the nickname.
            ssb = SpannableStringBuilder().apply {
                append(context.string(R.string.ignore_join_request))
            }
        else if (data.apply.newState == Apply.State.rejected.name) {
            // This follows the same append-and-gray pattern as the approved branch, using the
            // refused strings.
            val hasBee = if (isSelf) context.string(R.string.you_refused_join_request)
            else context.string(R.string.refused_join_request)
            ssb.append(hasBee)
            val grayColor = context.color(R.color.colorAssistText)
            ssb.setSpan(
                ForegroundColorSpan(grayColor),
                ssb.length - hasBee.length,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (data.apply.newState == Apply.State.ignored.name) {
            // This follows the same pattern, using the ignored strings.
            val hasBee = if (isSelf) context.string(R.string.you_ignored_join_request)
            else context.string(R.string.ignored_join_request)
            ssb.append(hasBee)
            val grayColor = context.color(R.color.colorAssistText)
            ssb.setSpan(
                ForegroundColorSpan(grayColor),
                ssb.length - hasBee.length,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (data.apply.newState == Apply.State.closed.name) {
            // Closed and overdued start a fresh builder, so the gray span starts at 0 and covers
            // the whole text; isSelf is not checked.
            val hasBee = context.string(R.string.has_new_apply)
            ssb = SpannableStringBuilder().apply {
                append(hasBee)
            }
            val grayColor = context.color(R.color.colorAssistText)
            ssb.setSpan(
                ForegroundColorSpan(grayColor),
                ssb.length - hasBee.length,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else if (data.apply.newState == Apply.State.overdued.name) {
            val hasBee = context.string(R.string.has_overdued)
            ssb = SpannableStringBuilder().apply {
                append(hasBee)
            }
            val grayColor = context.color(R.color.colorAssistText)
            ssb.setSpan(
                ForegroundColorSpan(grayColor),
                ssb.length - hasBee.length,
                ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        (a(R.id.ignore_button) as EmojiAppCompatTextView).text = ssb

        // The button is also registered through addOnClickListener, apart from the nickname span's
        // own click.
        addOnClickListener(a(R.id.ignore_button) as EmojiAppCompatTextView)
    }
}
