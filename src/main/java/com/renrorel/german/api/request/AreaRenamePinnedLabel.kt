/*
 * Request body carrying only the new name for a pinned label.
 */
package com.renrorel.german.api.request

import java.io.Serializable

data class AreaRenamePinnedLabel(val name:String): Serializable
