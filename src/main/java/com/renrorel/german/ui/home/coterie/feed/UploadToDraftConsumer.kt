/*
 * Turns a queued upload topic back into a local draft. It parses the topic's JSON file list into
 * an Att holder grouped by media type, copies content, title, vote, tags and topic id, and ties
 * the draft to the fragment's current coterie. An existing draft for the coterie lends its id
 * through DraftIdConsumer. The draft is then saved and the upload topic deleted.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.google.gson.Gson
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Label
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.Config
import io.reactivex.functions.Consumer

class UploadToDraftConsumer(menu: UploadMenuClickListener) : Consumer<UploadTopic> {
    private val fragment: CoterieFragment = menu.item.fragment
    override fun accept(topic: UploadTopic) {
        val draft = DraftTopic()
        // topic.fileList must be a JSON array of FileData. The token supplies the generic type
        // Gson needs.
        val fileList: List<FileData> = Gson().fromJson(topic.fileList, FileDataListToken().type)
        // Nullable because Gson returns null when topic.tags is null. toJson later writes that as
        // the JSON null.
        val tags: List<Label>? = Gson().fromJson(topic.tags, LabelListToken().type)
        val att = Att()
        // Each attachment is keyed by its index in the full list, so keys never clash across the
        // four maps. For example, [image, file, image] gives images keys 0 and 2 and files key 1.
        fileList.forEachIndexed { index: Int, fileData: FileData ->
            when (fileData.type) {
                0 -> {
                    // Each map is created only when its first item arrives, so media types that
                    // never occur stay null in att.
                    if (att.images == null) {
                        att.images = linkedMapOf()
                    }
                    att.images?.put(
                        index.toString(),
                        AttachmentImage(index, fileData)
                    )
                }
                2 -> {
                    if (att.videos == null) {
                        att.videos = linkedMapOf()
                    }
                    att.videos?.put(
                        index.toString(),
                        AttachmentVideo(index, fileData)
                    )
                }
                3 -> {
                    if (att.audios == null) {
                        att.audios = linkedMapOf()
                    }
                    att.audios?.put(
                        index.toString(),
                        AttachmentAudio(index, fileData)
                    )
                }
                else -> {
                    // Any type code other than 0, 2 or 3, including 1, is stored as a file.
                    if (att.files == null) {
                        att.files = linkedMapOf()
                    }
                    att.files?.put(
                        index.toString(),
                        AttachmentFile(index, fileData)
                    )
                }
            }
        }

        draft.content = topic.content
        // groupId comes from the fragment's current coterie, not from the topic.
        draft.groupId = fragment.coterieId
        draft.topicId = topic.topicId
        draft.tags = Config.GSON.toJson(tags)

        draft.attachments = Config.GSON.toJson(att)
        draft.vote = topic.vote
        draft.title = topic.title
        // saveDraftTopic gets whatever id DraftIdConsumer has set by the time it runs. If no draft
        // exists, IgnoreErrorConsumer drops the error and the id stays as DraftTopic() made it.
        val disposable = fragment.mTopicEditorRepository.queryDraftTopic(fragment.coterieId)
            .subscribe(DraftIdConsumer(draft), IgnoreErrorConsumer)
        disposable.bindToFragmentLifecycle(fragment)
        fragment.mTopicEditorRepository.saveDraftTopic(draft)
        // Deleted after the draft save call, so the topic's content has already been copied into
        // the draft.
        fragment.mTopicEditorRepository.deleteUploadTopic(topic)
    }

}
