/*
 * Binds an expiry prompt card, made of styled text that may hold tappable links and a renew button
 * shown only when the text lacks the check link. bindData sets the text, then chooses padding and
 * button visibility in one branch and applies the visibility after it.
 */
package com.renrorel.german.widget.card

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.shapeBg as setRoundedBackground
import com.werb.library.MoreViewHolder

class ExpirePromptHolder(containerView: View) : MoreViewHolder<SpannableString>(containerView) {

    private val context = containerView.context

    override fun bindData(data: SpannableString, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.tvExpirePrompt).apply {
            // Without this, ClickableSpans inside the bound SpannableString would render but
            // ignore taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        containerView.findViewById<AppCompatTextView>(R.id.tvExpirePrompt).text = data
        // The renew button is hidden when the prompt itself already carries the check link
        val llGoRenewPayVisibility = if (data.contains(string(context, R.string.go_check))) {
            // Both branches set all four paddings, so a reused row never keeps the other branch's
            // right padding (14dp versus 9dp).
            containerView.findViewById<AppCompatTextView>(R.id.tvExpirePrompt).setPadding(context.dp2px(14F), context.dp2px(14F), context.dp2px(14F), context.dp2px(14F))
            View.GONE
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.tvExpirePrompt).setPadding(context.dp2px(14F), context.dp2px(14F), context.dp2px(9F), context.dp2px(14F))
            containerView.findViewById<LinearLayout>(R.id.llGoRenewPay).setRoundedBackground(context.dp2px(3F).toFloat(), context.color(R.color.color_F3AB36))
            // Registers the button with the adapter's child click handling so the host can react
            // to a renew tap.
            addOnClickListener(containerView.findViewById<LinearLayout>(R.id.llGoRenewPay))
            View.VISIBLE
        }
        containerView.findViewById<LinearLayout>(R.id.llGoRenewPay).visibility = llGoRenewPayVisibility
    }
}
