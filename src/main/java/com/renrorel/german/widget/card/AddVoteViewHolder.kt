package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_vote_add)
class AddVoteViewHolder(containerView: View) : c_2<AddVote>(containerView) {

    /**
     * Injected by the adapter under the "ENABLE" key; it stays false until one is provided.
     */
    @com.werb.library.b.a_2(a = "ENABLE")
    private var enabled = false

    override fun a(data: AddVote, payloads: List<Any>) {
        // Enabled state is set before the click binding so it is already in place when the view is
        // wired.
        a().isEnabled = enabled
        b(a())
    }
}
