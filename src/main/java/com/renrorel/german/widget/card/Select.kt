package com.renrorel.german.widget.card

import androidx.annotation.Keep
import com.renrorel.german.R
import com.renrorel.german.extension.color
import java.io.Serializable

/**
 * The default color is resolved once per construction through color, so each instance stores a
 * resolved value, not a resource id.
 */
@Keep
data class Select(val title: String, var select: Boolean = false, val color: Int = R.color.colorAccent.color()) : Serializable
