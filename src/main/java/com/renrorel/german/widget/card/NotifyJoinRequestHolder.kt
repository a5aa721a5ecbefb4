package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.model.Counter
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_notify_join_request)
class NotifyJoinRequestHolder(containerView: View) : c_2<Counter>(containerView) {

    override fun a(data: Counter, payloads: List<Any>) {
        // A zero count hides the badge entirely instead of showing "0".
        if (data.count == 0) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.count).visibility = View.GONE
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.count).visibility = View.VISIBLE
            // Counts above 99 are capped, so 150 displays as "99+" and 99 displays as "99".
            if (data.count > 99) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.count).text = "99+"
            } else {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.count).text = data.count.toString()
            }
        }
        // The whole item view is registered with b so a tap anywhere on the row reaches the
        // adapter listener.
        b(a())
    }
}
