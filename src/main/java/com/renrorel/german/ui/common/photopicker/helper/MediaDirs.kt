/*
 * A snapshot built by MediaPickHelper.load. Paths keeps the map's key order, so the folder of
 * everything comes first and the other folders follow in the order their newest item appears.
 */
package com.renrorel.german.ui.common.photopicker.helper

import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import com.renrorel.german.ui.common.photopicker.data.VideoBean

/**
 * The gallery as the picker read it: the folder names (paths; the folder of everything first), each
 * folder's items newest first, and the videos among them by path.
 */
class MediaDirs(
    val paths: List<String>,
    private val itemsByDir: Map<String, List<PhotoBean>>,
    val videos: Map<String, VideoBean>
) {
    /**
     * Hands out the map itself, and the grid writes select flags into these beans.
     */
    fun photosByDir(): Map<String, List<PhotoBean>> = itemsByDir
}
