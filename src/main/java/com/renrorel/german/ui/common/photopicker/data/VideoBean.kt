package com.renrorel.german.ui.common.photopicker.data

import java.io.Serializable

/**
 * A video picked or recorded: its file, its duration in milliseconds and its size in pixels.
 */
data class VideoBean(
    val path: String,
    val duration: Long = 0,
    val width: Int = 0,
    val height: Int = 0
) : Serializable
