/*
 * clear() empties Glide's app-wide memory cache, which holds more than the editor's images, and
 * leaves the disk cache alone.
 */
package com.renrorel.german.ui.editor

import com.bumptech.glide.Glide
import com.renrorel.german.MyApp

/**
 * The images the editors load for their blocks; an editor that closes releases the ones held in
 * memory.
 */
object ImageManager {

    fun clear() {
        Glide.get(MyApp.instance).clearMemory()
    }
}
