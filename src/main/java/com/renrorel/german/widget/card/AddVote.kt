/*
 * Holds a single mutable visibility flag in a serializable object.
 */
package com.renrorel.german.widget.card

import java.io.Serializable

class AddVote(private var visible: Boolean) : Serializable
