/*
 * Handles choices in the upload option menu and the Rx chain that follows them. Update loads the
 * pending upload topic on the io scheduler. UploadTopicConsumer then runs on the main thread,
 * after which UploadSuccessConsumer runs on io, and errors go to PublishErrorConsumer. Discard
 * first asks for confirmation. DraftIdConsumer copies a found draft's id onto a new draft.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref

/**
 * 上传选项菜单的点击处理
 */
class UploadMenuClickListener(
  internal val itemClickListener: UploadItemClickListener,
  private val tagView: Ref.ObjectRef<View?>
) : MoreClickListener() {
  override fun onItemClick(
    view: View,
    position: Int
  ) {
    // Puts the chosen position on the captured view's tag before the dismiss below. If no view was
    // captured, nothing is stored.
    tagView.element?.tag = position
    itemClickListener.activity.uploadOptionDialog.dismiss()
    // Any position other than 0 or 1 only dismisses the dialog, as the spacer, line and cancel
    // rows do.
    when (position) {
      0 -> { // 更新
        // The second observeOn moves the final subscriber back onto io. The subscription is then
        // tied to the activity's lifecycle.
        itemClickListener.activity
          .mTopicEditorRepository
          .queryUploadTopic(itemClickListener.activity.identifier)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnSuccess(UploadTopicConsumer(this))
          .observeOn(Schedulers.io())
          .subscribe(
            UploadSuccessConsumer(this),
            PublishErrorConsumer(this)
          )
          .bindToActivityLifecycle(itemClickListener.activity)
      }
      1 -> { // 放弃并删除
        val supportFragmentManager = itemClickListener.activity.supportFragmentManager
        val dialog = AskDialog.newInstance()
        dialog.title = itemClickListener.activity.string(R.string.publish_drop)
        dialog.message = itemClickListener.activity.string(R.string.publish_drop_tpis)
        dialog.cancelText = itemClickListener.activity.string(R.string.cancel)
        // The discard only happens after the user confirms. Cancel restarts the paused upload.
        dialog.sureClick(
          itemClickListener.activity.string(R.string.confirm),
          LaunchSaveUploadAction(itemClickListener.activity)
        )
        // This branch starts the service with identifierOf, while the update path uses identifier.
        dialog.cancelClick { ServiceLauncher.start(itemClickListener.activity, itemClickListener.activity.identifierOf) }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
      }
    }
  }
}

/**
 * Main-thread step of the update path. If the topic is already in the header list, it is only
 * re-saved. Otherwise it is put at the top with status 0, but only when the activity's
 * isInDakaRange is true. In both cases publish start is signalled and the topic is saved with
 * isUpdate set to true.
 */
class UploadTopicConsumer(private val menuClickListener: UploadMenuClickListener) :
  Consumer<UploadTopic> {
  override fun accept(topic: UploadTopic) {
    logDebug("queryUploadTopic", "onSuccess ${Thread.currentThread().name}")
    if (menuClickListener.itemClickListener.activity.headerAdapter.getItemIndex(topic) != null) {
      menuClickListener.itemClickListener.activity.notifyPublishStart()
      menuClickListener.itemClickListener.activity.mTopicEditorRepository.saveUploadTopic(topic.apply {
        isUpdate = true
      })
    } else {
      if (menuClickListener.itemClickListener.activity.isInDakaRange) {
        menuClickListener.itemClickListener.activity.headerAdapter.addData(0,
          topic.apply {
            status = 0
            isUpdate = true
          })
      }
      menuClickListener.itemClickListener.activity.notifyPublishStart()
      menuClickListener.itemClickListener.activity.mTopicEditorRepository.saveUploadTopic(topic.apply {
        isUpdate = true
      })
    }
  }
}

/**
 * Subscriber for the draft lookup in UploadSuccessConsumer. It writes only the id of the found
 * draft into the target draft.
 */
class DraftIdConsumer(private val topic: DraftTopic) : Consumer<DraftTopic> {
  override fun accept(t: DraftTopic) {
    // 沿用已有草稿的 id，保存时覆盖该草稿
    topic.id = t.id
  }

}
