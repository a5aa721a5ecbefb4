package com.renrorel.german.widget.share

/** The last cell of the shared-images grid: its image [path] and the number of images shared in all ([count]). */
data class ShareImageInfo(val path: String, val count: Int)
