/*
 * Copies the id of each emitted DraftTopic onto the draft this consumer was built with.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.db.DraftTopic
import io.reactivex.functions.Consumer

class DraftIdConsumer(val draft: DraftTopic) : Consumer<DraftTopic> {
    override fun accept(t: DraftTopic) {
        draft.id = t.id
    }

}
