package com.renrorel.german.widget.card

import com.renrorel.german.ui.common.ProfileActivity

/** The profile screen's latest permission list (its companion's sharedList), as ProfileTagsProvider reads it. */
internal fun ProfileActivity.Companion.getProfileTags(): List<String> = sharedList
