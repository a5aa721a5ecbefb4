/*
 * Serializable single flag, toPublic, which defaults to true when omitted.
 */
package com.renrorel.german.ui.browser

import java.io.Serializable

data class SuccessParams(val toPublic : Boolean = true) : Serializable
