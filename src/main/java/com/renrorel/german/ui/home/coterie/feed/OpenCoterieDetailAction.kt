/*
 * When invoked, opens the coterie detail screen for this topic. It passes the dialog's host
 * activity, the fragment's identifier and the topic id.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.widget.dialog.AreaUpdateDialog

class OpenCoterieDetailAction(
    private val dialog: AreaUpdateDialog,
    private val topic: Topic,
    private val fragment: CoterieFragment
) : () -> Unit {

    override fun invoke() {
        // requireActivity throws if the dialog is no longer attached to an activity.
        CoterieDetailActivity.launch(
            dialog.requireActivity(),
            fragment.identifier,
            this.topic.id
        )
    }
}
