/*
 * Holds one subject's exposed fields and builds two attachment views from its Att object. Each
 * view getter reads the image, file, audio and video maps. It writes each entry's key into that
 * entry as index, then merges the maps. attachmentsList returns at most five entries plus an
 * AttachmentMore marker, in numeric key order. attachmentsDetailList returns every entry. Both
 * getters change the same entry objects inside subjectAttachments, and each sets some markers the
 * other does not.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.renrorel.german.widget.ContentSerializable
import java.io.Serializable
import java.util.TreeMap

@Keep
data class Subject(val activityId: String,
                   val id: String): Serializable{
@Expose
var parsed_link: ParsedLink? = null

@Expose
var subjectDate: String = ""

@Expose
var subjectAbstract: String = ""

@Expose
var subjectTitle: String = ""

@Expose
var subjectStatus: Int = 0

@Expose
val subjectText: String = ""

@Expose
val partitionId: String? = null

    get() {
        return field
    }

@Expose
val userCount: Int = 0

@Expose
var subjectAttachments: Att? = null

@Expose
var themeSpannableString: ContentSerializable? = null

// 附件缩略列表
var attachmentsList: List<Any> = ArrayList()
    get() {
        if (field == null) {
            field = ArrayList()
        }

        // The list is rebuilt from subjectAttachments on every read, and the backing field only
        // receives the finished result.
        val list = ArrayList<Any>()

        if (subjectAttachments != null) {

            // All four kinds share one map, so a later kind whose key equals an earlier key
            // replaces that entry here.
            val attaList = TreeMap<String, Any>()

            if (subjectAttachments!!.getImages() != null) {
                // The map and toSet chain runs only for its side effects. It parses each key as
                // index, which throws NumberFormatException on a non-numeric key, and sets one
                // when allSize is 1.
                subjectAttachments!!.getImages()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getImages()!!.get(it)!!.index = it.toInt()
                    subjectAttachments!!.getImages()!!.get(it)!!.one = subjectAttachments!!.allSize == 1
                    it
                }.toSet()
                attaList += subjectAttachments!!.getImages()!!
            }

            if (subjectAttachments!!.getFiles() != null) {
                subjectAttachments!!.getFiles()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getFiles()!!.get(it)!!.index = it.toInt()
                    // Only files in this view get the subject id as topicId.
                    subjectAttachments!!.getFiles()!!.get(it)!!.topicId = id
                    subjectAttachments!!.getFiles()!!.get(it)!!.one = subjectAttachments!!.allSize == 1
                    it
                }.toSet()
                attaList += subjectAttachments!!.getFiles()!!
            }

            if (subjectAttachments!!.getAudios() != null) {
                // Audio entries get index only, not one.
                subjectAttachments!!.getAudios()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getAudios()!!.get(it)!!.index = it.toInt()
                    it
                }.toSet()
                attaList += subjectAttachments!!.getAudios()!!
            }

            if (subjectAttachments!!.getVideos() != null) {
                subjectAttachments!!.getVideos()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getVideos()!!.get(it)!!.index = it.toInt()
                    subjectAttachments!!.getVideos()!!.get(it)!!.one = subjectAttachments!!.allSize == 1
                    it
                }.toSet()
                attaList += subjectAttachments!!.getVideos()!!
            }

            // Numeric ordering puts "2" before "10", which the map's own string order would not.
            val sortAttaList = attaList.toSortedMap(SubjectIdComparator())

            for (attr in sortAttaList.values) {
                if (list.size < 6) {
                    list += attr
                }

                // Trace with 7 entries: after the fifth is added, an AttachmentMore is appended
                // and the six items are returned. It carries each kind's count (null for a missing
                // kind) and the fifth entry. Six entries give the same result; five entries give
                // no marker.
                if ((list.size == 5) && (sortAttaList.size > 5)) {
                    val attachmentMore = AttachmentMore()
                    attachmentMore.images = subjectAttachments!!.getImages()?.size
                    attachmentMore.files = subjectAttachments!!.getFiles()?.size
                    attachmentMore.video = subjectAttachments!!.getVideos()?.size
                    attachmentMore.audio = subjectAttachments!!.getAudios()?.size

                    attachmentMore.lastAttr = attr

                    list += attachmentMore
                    // the stored list is left as it was on this path
                    return list
                }
            }
        }

        // This line is reached only with five or fewer entries or no attachments; the latter
        // stores an empty list.
        field = list
        return field
    }

// 附件详情列表
var attachmentsDetailList: TreeMap<String, Any> = TreeMap()
    get() {
        if (field == null) {
            field = TreeMap()
        }

        // Entries go into the existing field without clearing it, so keys from earlier reads
        // remain and equal keys are overwritten.
        if (subjectAttachments != null) {

            if (subjectAttachments!!.getImages() != null) {
                subjectAttachments!!.getImages()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getImages()!!.get(it)!!.index = it.toInt()
                    subjectAttachments!!.getImages()!!.get(it)!!.one = subjectAttachments!!.allSize == 1
                    // Only this view gives each image the allImages value.
                    subjectAttachments!!.getImages()!!.get(it)!!.allImage = subjectAttachments!!.allImages
                    it
                }.toSet()
                field.putAll(subjectAttachments!!.getImages()!!)
            }

            if (subjectAttachments!!.getFiles() != null) {
                subjectAttachments!!.getFiles()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getFiles()!!.get(it)!!.index = it.toInt()
                    subjectAttachments!!.getFiles()!!.get(it)!!.one = subjectAttachments!!.allSize == 1
                    it
                }.toSet()
                field.putAll(subjectAttachments!!.getFiles()!!)
            }

            if (subjectAttachments!!.getAudios() != null) {
                subjectAttachments!!.getAudios()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getAudios()!!.get(it)!!.index = it.toInt()
                    it
                }.toSet()
                field.putAll(subjectAttachments!!.getAudios()!!)
            }

            if (subjectAttachments!!.getVideos() != null) {
                // Videos here get index only, while attachmentsList also sets one on them.
                subjectAttachments!!.getVideos()!!.map { it.key }.toSet().map {
                    subjectAttachments!!.getVideos()!!.get(it)!!.index = it.toInt()
                    it
                }.toSet()
                field.putAll(subjectAttachments!!.getVideos()!!)
            }

        }
        // The map keeps TreeMap string order, so "10" precedes "2", unlike attachmentsList.
        return field
    }
}
