/*
 * Serializable title paired with a check flag that can change after construction.
 */
package com.renrorel.german.widget.card

import java.io.Serializable

data class Condition2(val title: String, var check: Boolean) : Serializable
