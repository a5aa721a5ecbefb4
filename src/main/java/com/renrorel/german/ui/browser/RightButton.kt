/*
 * Serializable button state: optional label text, hidden by default.
 */
package com.renrorel.german.ui.browser

import java.io.Serializable

data class RightButton(var text:String?=null ,var visible : Boolean = false) : Serializable
