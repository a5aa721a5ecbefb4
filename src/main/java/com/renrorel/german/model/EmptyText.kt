/*
 * Wraps one text string, which can be reassigned after construction.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class EmptyText(var text: String)
