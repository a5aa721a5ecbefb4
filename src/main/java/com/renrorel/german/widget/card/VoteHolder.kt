/*
 * Displays a TopicVote by passing the whole object to the VoteView in the holder_vote_view layout.
 * All vote rendering happens in VoteView.setData.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R as ViewIds
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.widget.VoteView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.holder_vote_view)
class VoteHolder(containerView: View) : MoreViewHolder<TopicVote>(containerView) {

    @MoreInject("identifier")
    private var coterieIdentifier: String = ""


    override fun bindData(data: TopicVote, payloads: List<Any>) {
        containerView.findViewById<VoteView>(ViewIds.id.voteView).setData(data)
    }
}
