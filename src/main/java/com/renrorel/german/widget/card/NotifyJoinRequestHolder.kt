/*
 * Binds the join request entry: a count badge that is hidden at zero and capped at "99+", with the
 * whole row registered for the adapter's click handling.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.Counter
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_notify_join_request)
class NotifyJoinRequestHolder(containerView: View) : MoreViewHolder<Counter>(containerView) {

    override fun bindData(data: Counter, payloads: List<Any>) {
        if (data.count == 0) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.count).visibility = View.GONE
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.count).visibility = View.VISIBLE
            // Example: 150 shows "99+" and 42 shows "42"; a negative count is not zero, so it
            // shows as its own digits.
            if (data.count > 99) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.count).text = "99+"
            } else {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.count).text = data.count.toString()
            }
        }
        addOnClickListener(containerView)
    }
}
