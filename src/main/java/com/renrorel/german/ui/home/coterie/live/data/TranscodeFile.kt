/*
 * A Serializable record whose fields default to zero pages and null strings.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class TranscodeFile(
    val pages: Int = 0,
    val resolution: String? = null,
    val url: String? = null,
    val title: String? = null
) : Serializable
