/*
 * Turns a pending upload topic into a draft. It parses the stored file list and tag JSON, sorts
 * each file into image, video, audio or other attachment maps, and fills a DraftTopic with group
 * id, content, vote, tags and attachments. It then looks up an existing draft to reuse its id,
 * saves the draft and deletes the upload record.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Label
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal class UploadSuccessConsumer(
  private val menuClickListener: UploadMenuClickListener
) : Consumer<UploadTopic> {
  override fun accept(uploadTopic: UploadTopic) {
    this.onUploadSuccess(uploadTopic)
  }

  private fun onUploadSuccess(uploadTopic: UploadTopic) {
    logDebug("queryUploadTopic", "onSuccess ${Thread.currentThread().name}")
    val topic = DraftTopic()
    // The TypeToken keeps the generic element type, so Gson builds FileData objects rather than
    // plain maps.
    val fileDataList =
      Gson().fromJson<List<FileData>>(uploadTopic.fileList, object : TypeToken<List<FileData>>() {}.type)
    val labels = Gson().fromJson<List<Label>>(uploadTopic.tags, object : TypeToken<List<Label>>() {}.type)
    val att = Att()
    // The index i is both the map key and the attachment's position. For example, types [0, 3, 0]
    // give images keyed "0" and "2" and audios keyed "1".
    for (i in 0 until fileDataList.size) {
      val fileData = fileDataList[i]
      // Type 0 goes to images, 2 to videos and 3 to audios. Every other value goes to files.
      when (fileData.type) {
        0 -> {
          // Each map is created only when its first entry appears, so kinds with no files stay
          // null in the Att.
          if (att.images == null) {
            att.images = LinkedHashMap()
          }
          att.images?.put(
            i.toString(),
            AttachmentImage(
              i,
              fileData
            )
          )
        }
        2 -> {
          if (att.videos == null) {
            att.videos = LinkedHashMap()
          }
          att.videos?.put(
            i.toString(),
            AttachmentVideo(
              i,
              fileData
            )
          )
        }
        3 -> {
          if (att.audios == null) {
            att.audios = LinkedHashMap()
          }
          att.audios?.put(
            i.toString(),
            AttachmentAudio(
              i,
              fileData
            )
          )
        }
        else -> {
          if (att.files == null) {
            att.files = LinkedHashMap()
          }
          att.files?.put(i.toString(), AttachmentFile(i, fileData))
        }
      }
    }
    // The draft is keyed by the activity's identifier, which is the same key used for the upload
    // and draft queries.
    topic.groupId = menuClickListener.itemClickListener.activity.identifier
    topic.content = uploadTopic.content
    topic.vote = uploadTopic.vote
    // The parsed labels are serialized again with the shared Config.GSON, rather than the original
    // tag string being copied across.
    topic.tags = Config.GSON.toJson(labels)
    topic.attachments = Config.GSON.toJson(att)
    // 转存为草稿，并删除上传记录
    menuClickListener.itemClickListener.activity.mTopicEditorRepository
      .queryDraftTopic(menuClickListener.itemClickListener.activity.identifier)
      .subscribe(DraftIdConsumer(topic), IgnoreErrorConsumer)
      .bindToActivityLifecycle(menuClickListener.itemClickListener.activity)
    menuClickListener.itemClickListener.activity.mTopicEditorRepository
      .saveDraftTopic(topic)
    // The upload record is deleted after the draft save is requested, so the topic's content
    // remains only as the draft.
    menuClickListener.itemClickListener.activity.mTopicEditorRepository
      .deleteUploadTopic(uploadTopic)
  }
}
