/*
 * Mutable category record with optional id, name and Avatar image, all defaulting to null.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.Avatar

data class Category(
    var id: String? = null,
    var image: Avatar? = null,
    var name: String? = null
)
