/*
 * Returns a separate empty mutable list of votes per call.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.Vote

object IndexVotesFactory: () -> MutableList<Vote>{
    override fun invoke(): MutableList<Vote> {
        return mutableListOf()
    }

}
