/*
 * Shows the add-vote card: its root view is enabled only when the field injected under "ENABLE" is
 * true (false by default), and the root is registered for click callbacks.
 */
package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_vote_add)
class AddVoteViewHolder(containerView: View) : MoreViewHolder<AddVote>(containerView) {

    @MoreInject("ENABLE")
    private var enabled = false

    override fun bindData(data: AddVote, payloads: List<Any>) {
        containerView.isEnabled = enabled
        addOnClickListener(containerView)
    }
}
