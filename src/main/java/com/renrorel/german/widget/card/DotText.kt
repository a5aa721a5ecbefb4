/*
 * Wraps one text string in a serializable object.
 */
package com.renrorel.german.widget.card

import java.io.Serializable

class DotText(val text: String) : Serializable
