/*
 * Provider function that returns ProfileActivity.getProfileTags on every invocation, with no
 * caching.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.ui.common.ProfileActivity

object ProfileTagsProvider : () -> List<String> {
    override fun invoke(): List<String> = loadProfileTags()

    private fun loadProfileTags(): List<String> {
        return ProfileActivity.getProfileTags()
    }
}
