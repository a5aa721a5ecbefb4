/*
 * Copies the id of each received DraftTopic onto the draft held since construction.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.db.DraftTopic
import io.reactivex.functions.Consumer

internal class DraftIdConsumer(private val draft: DraftTopic) : Consumer<DraftTopic> {
    override fun accept(draftTopic: DraftTopic) {
        copyTopicId(draftTopic)
    }

    private fun copyTopicId(topic: DraftTopic) {
        // Mutates the shared draft in place, overwriting any id it had before.
        draft.id = topic.id
    }
}
