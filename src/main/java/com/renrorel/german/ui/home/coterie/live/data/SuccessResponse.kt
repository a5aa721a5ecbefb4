/*
 * Carries a single success flag as a serializable data class.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class SuccessResponse(
    val success: Boolean
) : Serializable
