/*
 * Redirect target for a live card; defaults to 0 when omitted.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class LiveCardRedirectTo(
    val redirect: Int = 0
) : Serializable
