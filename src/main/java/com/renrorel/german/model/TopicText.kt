/*
 * Serializable text block with a TextType and a centring flag. The flag defaults to false, and
 * content can be changed.
 */
package com.renrorel.german.model

import java.io.Serializable

class TopicText(var content: String, val type: TextType, val center: Boolean = false) : Serializable
