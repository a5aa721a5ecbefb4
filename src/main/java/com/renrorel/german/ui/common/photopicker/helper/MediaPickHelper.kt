/*
 * Keeps one process-wide instance that the grid, the folder list and the preview all read. Load
 * queries the media store, merges images and videos into one newest-first list, groups it by
 * folder and stores the result as currentDir. Clear resets that state, together with the video
 * picks held by PhotoPickerHelper, before a new picker starts.
 */
package com.renrorel.german.ui.common.photopicker.helper

import android.content.Context
import android.provider.MediaStore
import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import com.renrorel.german.ui.common.photopicker.data.VideoBean

/**
 * The picker's shared state: the gallery it read (currentDir) and the paths picked so far, in the
 * order they were picked (the grid and the preview both change this one list).
 */
class MediaPickHelper private constructor() {

    /**
     * Order matters: a path's index plus one is the number the grid shows on its cell.
     */
    val selectedPaths: MutableList<String> = mutableListOf()

    var currentDir: MediaDirs? = null
        private set

    /**
     * Reads the device's images (without GIFs unless showGif) and / or videos (no longer than
     * maxDuration seconds, no shorter than minDuration; 0: no limit) on the calling thread.
     */
    fun load(
        context: Context,
        allDirName: String,
        images: Boolean,
        showGif: Boolean,
        videos: Boolean,
        minDuration: Int,
        maxDuration: Int
    ): MediaDirs {
        // Each entry holds the path, the folder name and the date added; images and videos share
        // this one list so they sort together.
        val items = mutableListOf<Triple<String, String, Long>>()
        val videoBeans = mutableMapOf<String, VideoBean>()
        if (images) {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DATE_ADDED
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows without a file path are skipped.
                    val path = cursor.getString(0) ?: continue
                    // GIFs are told apart by the MIME type column, not by the file extension.
                    if (!showGif && cursor.getString(2) == "image/gif") continue
                    items.add(Triple(path, cursor.getString(1) ?: "", cursor.getLong(3)))
                }
            }
        }
        if (videos) {
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0) ?: continue
                    val duration = cursor.getLong(3)
                    // Duration is in milliseconds and the bounds are in seconds, hence the times
                    // 1000L, which keeps the product a Long. With maxDuration 15, a video of 15001
                    // ms is dropped and one of 15000 ms is kept.
                    if (maxDuration > 0 && duration > maxDuration * 1000L) continue
                    if (minDuration > 0 && duration < minDuration * 1000L) continue
                    items.add(Triple(path, cursor.getString(1) ?: "", cursor.getLong(2)))
                    // Only videos get a VideoBean, which is how the grid tells a video path from
                    // an image path.
                    videoBeans[path] = VideoBean(path, duration, cursor.getInt(4), cursor.getInt(5))
                }
            }
        }
        // Newest first by date added. sortByDescending is stable, so items with the same date keep
        // query order, with images ahead of videos.
        items.sortByDescending { it.third }
        // A linked map keeps folders in insertion order, and putting allDirName in first makes it
        // the first folder even when nothing was found.
        val byDir = linkedMapOf<String, MutableList<PhotoBean>>(allDirName to mutableListOf())
        for ((path, dir, _) in items) {
            // Every item goes into the all folder and into its own folder as two separate
            // PhotoBean objects.
            byDir.getValue(allDirName).add(PhotoBean(path))
            byDir.getOrPut(dir) { mutableListOf() }.add(PhotoBean(path))
        }
        val dirs = MediaDirs(byDir.keys.toList(), byDir, videoBeans)
        // Stored before returning so that the companion's currentDirMedia sees the new gallery.
        currentDir = dirs
        return dirs
    }

    /**
     * Forgets the gallery and the picks (a new picker starts empty).
     */
    fun clear() {
        currentDir = null
        selectedPaths.clear()
        // Also empties the shared video picks, so both lists start empty.
        PhotoPickerHelper.instance.selectedVideos().clear()
    }

    companion object {
        /**
         * Eager single instance; the private constructor leaves it as the only one.
         */
        val instance = MediaPickHelper()

        fun selectedPaths(): MutableList<String> = instance.selectedPaths

        fun currentDirMedia(): MediaDirs? = instance.currentDir
    }
}
