/*
 * Collects the fields of a post to upload into one Serializable object: label ids, title, body,
 * identifier, partition id and an optional vote, plus attachments grouped by media kind. The
 * constructor copies its arguments once. It leaves label_ids, partition_id and the vote fields
 * null when their inputs are empty, but keeps the title even when it is null. Attachments start
 * absent; each add method creates the Att holder and the list for its kind on first use and then
 * appends, so items keep the order they were added in.
 */
package com.renrorel.german.ui.editor

import com.google.gson.annotations.SerializedName
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Vote
import java.io.Serializable

class UploadAttachmentObject(
    ids: List<String>,
    content: String,
    identifier: String,
    partition_id: String?,
    votes: List<Vote>?,
    topicTitle: String?
) : Serializable {

    private var label_ids: List<String>? = null

    private var title: String? = null

    private var body: String? = null

    private var identifier: String? = null

    private var partition_id: String? = null

    /**
     * Stays null until the first add call, so an object with no attachments carries no Att at all.
     */
    private var attachments: Att? = null

    @SerializedName("topic_type")
    private var topicType: String? = null//投票topic_type=vote

    @SerializedName("type_content")
    private var typeContent: Vote? = null//投票选项 取第一个

    companion object {
        /**
         * Each list is created only when the first item of its kind arrives, so a null list means
         * no item of that kind was added.
         */
        class Att : Serializable {
            var images: MutableList<AttachmentImage>? = null

            var files: MutableList<AttachmentFile>? = null

            var videos: MutableList<AttachmentVideo>? = null

            var audios: MutableList<AttachmentAudio>? = null

            // True only when no attachment list has been created yet
            fun isEmpty(): Boolean {
                val isEmpty = files == null &&
                        images == null &&
                        videos == null &&
                        audios == null
                return isEmpty
            }
        }
    }

    init {
        if (ids.size > 0) {
            this.label_ids = ids
        }

        title = topicTitle

        body = content

        this.identifier = identifier
        if (!partition_id.isNullOrEmpty()) {
            this.partition_id = partition_id
        }
        // Only the first vote is kept: with three votes, topicType becomes "vote" and typeContent
        // is votes[0]; a null or empty list leaves both fields null.
        if (!votes.isNullOrEmpty()) {
            this.topicType = "vote"
            this.typeContent = votes[0]
        }
    }

    /**
     * Adding the same file twice stores it twice; nothing here checks for duplicates.
     */
    fun addFile(file: AttachmentFile) {
        if (attachments == null) {
            attachments = Att()
        }
        if (attachments!!.files == null) {
            attachments!!.files = mutableListOf()
        }
        attachments!!.files!!.add(file)
    }

    fun addImage(image: AttachmentImage) {
        if (attachments == null) {
            attachments = Att()
        }
        if (attachments!!.images == null) {
            attachments!!.images = mutableListOf()
        }
        attachments!!.images!!.add(image)
    }

    fun addVideo(video: AttachmentVideo) {
        if (attachments == null) {
            attachments = Att()
        }
        if (attachments!!.videos == null) {
            attachments!!.videos = mutableListOf()
        }
        attachments!!.videos!!.add(video)
    }

    fun addAudio(audio: AttachmentAudio) {
        if (attachments == null) {
            attachments = Att()
        }
        if (attachments!!.audios == null) {
            attachments!!.audios = mutableListOf()
        }
        attachments!!.audios!!.add(audio)

    }


}
