/*
 * Two stateless RxJava consumers, one instance each, shared by every vote call, plus the space id
 * of a voted topic, read from its identifier.
 */
package com.renrorel.german.widget

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.TopicVote
import io.reactivex.functions.Consumer

// The call forms VoteView uses for voting.

/** A vote request answers nothing; its completion is handled by the completion action. */
internal object VoteResultConsumer : Consumer<Void> {
    /**
     * The emitted value is never read.
     */
    override fun accept(t: Void?) {}
}

/** A failed vote request shows the server's message. */
internal object VoteErrorConsumer : Consumer<Throwable> {
    /**
     * A throwable that is not a ServerThrowable is dropped with no toast.
     */
    override fun accept(t: Throwable) {
        (t as? ServerThrowable)?.run { ToastUtils.show(this.error.error.message) }
    }
}

/** The space of the voted topic. */
internal val TopicVote.coterieId: String get() = identifier
