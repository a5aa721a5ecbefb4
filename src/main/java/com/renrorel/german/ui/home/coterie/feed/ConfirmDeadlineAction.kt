/*
 * When invoked, sends the confirm-deadline request for the fragment's coterie. The request is
 * scheduled from io to main and passed through the coterie response handler. Success values and
 * errors go to shared consumers. On completion the member's deadline alert is cleared and every
 * SpannableString row is removed from the feed. The subscription is bound to the fragment through
 * the aliased autoDispose.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.text.SpannableString
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.autoDispose as bindTo
import com.renrorel.german.network.handleResponse as coterieTransformer
import com.renrorel.german.network.ioToMainTransformer as ioToMain
import com.renrorel.german.network.req.CoterieReq
import io.reactivex.functions.Action
import com.renrorel.german.ui.editor.items

class ConfirmDeadlineAction(
    private val fee: Coterie.Companion.Fee,
    private val fragment: CoterieFragment,
    private val response: CoterieDetailResponse
) : () -> Unit {

    override fun invoke() {
        CoterieReq.confirmDeadline(fragment.identifier)
            .compose(ioToMain())
            .compose(coterieTransformer(fragment.identifier))
            .subscribe(
                VoidConsumer,
                FeedErrorConsumer,
                Action {
                    // If me is null, the safe call skips only this flag; the row removal below
                    // still runs.
                    response.me?.deadline_alert = false
                    // filterIsInstance builds a new list, so removeItem is not called while the
                    // adapter's own item list is being walked.
                    fragment.feedAdapter.items.filterIsInstance<SpannableString>()
                        .forEach {
                            fragment.feedAdapter.removeItem(it)
                        }
                }
            )
            .bindTo(fragment)
    }
}
