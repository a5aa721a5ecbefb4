/*
 * Groups attachments into four optional maps keyed by string index and derives views from them on
 * each read: a count, ordered image URLs, the first attachment by kind, and a share label.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import java.io.Serializable

@Keep
class Att : Serializable {

    var audios: MutableMap<String, AttachmentAudio>? = null
    var images: MutableMap<String, AttachmentImage>? = null
    var files: MutableMap<String, AttachmentFile>? = null
    var videos: MutableMap<String, AttachmentVideo>? = null

    // Getter-call forms (Subject.kt)
    @JvmName("imagesMap") fun getImages() = images
    @JvmName("filesMap") fun getFiles() = files
    @JvmName("videosMap") fun getVideos() = videos
    @JvmName("audiosMap") fun getAudios() = audios

    /**
     * Takes the entry under the first key in the map's own iteration order; a null map gives null.
     */
    val audio: AttachmentAudio?
        get() = audios?.get(audios!!.keys.first())


    /**
     * Computed from the maps on every read and leaves out audios: 2 images, 1 file and no videos
     * give 3.
     */
    var allSize: Int = 0
        get() {
            return (images?.size ?: 0) + (files?.size ?: 0) + (videos?.size ?: 0)
        }

    /**
     * One list is reused: each read clears and refills it, sorting by key parsed as Int, so keys
     * "10" and "2" give URL 2 first.
     */
    var allImages: ArrayList<String> = ArrayList()
        get() {
            field.clear()
            if (images == null) return field
            images!!.toSortedMap(compareBy { it.toInt() }).values.forEach {
                field.add(it.url)
            }
            return field
        }

    override fun toString(): String {
        return "Att(images=$images, files=$files)"
    }

    /**
     * Sets the flag on videos, audios and files only; images are left untouched.
     */
    fun isPreview(isPreView: Boolean){
        videos?.keys?.forEach { videos?.get(it)?.isPreview = isPreView }
        audios?.keys?.forEach { audios?.get(it)?.isPreview = isPreView }
        files?.keys?.forEach { files?.get(it)?.isPreview = isPreView }
    }

    /**
     * Checks videos, then audios, images and files, and the first non-null map wins; within it,
     * the first key in iteration order is used.
     */
    fun firstAtt(): Any? {
        if (videos != null) {
            return videos?.get(videos?.keys?.first())
        }
        if (audios != null) {
            return audios?.get(audios?.keys?.first())
        }
        if (images != null) {
            return images!![images!!.keys.first()]
        }
        if (files != null) {
            return files!![files!!.keys.first()]
        }

        return null
    }

    /**
     * Appends the names of the non-null kinds after the share label, joined with 、, so images and
     * files give share, image, 、, file.
     */
    fun shareText(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(MyApp.instance.string(R.string.share))

        val tempList = mutableListOf<String>()
        videos?.let { tempList.add(MyApp.instance.string(R.string.video)) }
        audios?.let { tempList.add(MyApp.instance.string(R.string.audio)) }
        images?.let { tempList.add(MyApp.instance.string(R.string.image)) }
        files?.let { tempList.add(MyApp.instance.string(R.string.file)) }
        tempList.forEach {
            stringBuilder.append(it)
            if (tempList.indexOf(it) != tempList.size - 1) {
                stringBuilder.append("、")
            }
        }
        return stringBuilder.toString()
    }
}
