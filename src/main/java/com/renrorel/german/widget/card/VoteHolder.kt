package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.widget.VoteView
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.holder_vote_view)
class VoteHolder(containerView: View) : c_2<TopicVote>(containerView) {

    /**
     * Filled in through the annotation under the key "identifier"; this holder never reads it.
     */
    @com.werb.library.b.a_2(a = "identifier")
    private var coterieIdentifier: String = ""


    /**
     * All rendering of the vote is delegated to VoteView.
     */
    override fun a(data: TopicVote, payloads: List<Any>) {
        containerView.findViewById<VoteView>(ViewIds.id.voteView).setData(data)
    }
}
