/*
 * Handles clicks on the upload progress row. The delete icon rebuilds the shared upload option
 * dialog: it sets a menu, wires the menu, show and dismiss handlers, and shows the dialog. The
 * tips button refreshes the progress row, or adds one if the list has none, and then starts the
 * upload service for the activity's identifier.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.addFirstItem as addUploadProgress
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.widget.card.TextHolder
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlin.jvm.internal.Ref
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine

class UploadItemClickListener(internal val activity: AreaFeedActivity) : MoreClickListener() {
  override fun onItemClick(
    view: View,
    position: Int
  ) {
    when (view.id) {
      R.id.ivUploadDelete -> {
        // A single holder for a view reference, shared by UploadViewCapture,
        // UploadMenuClickListener and UploadDismissHandler. It is reset to empty each time the
        // dialog is opened.
        val tagView = Ref.ObjectRef<View?>()
        tagView.element = null

        activity.uploadOptionDialog.setOnViewListener(
          UploadViewCapture(tagView)
        )
        // Order matters here, because UploadMenuClickListener treats position 0 as update and
        // position 1 as discard.
        val m = mutableListOf<Any>(
          activity.string(R.string.update_topic),
          activity.string(R.string.drop_and_delete_upload),
          Line(
            height = 1,
            margin = dp2px(activity, 3f)
          ),
          activity.string(R.string.cancel)
        )
        val uploadMenuClickListener = UploadMenuClickListener(this, tagView)
        val typedPools = activity.uploadOptionDialog.getAdapter()
        // The row layout is registered with the menu listener, so taps on text rows reach
        // UploadMenuClickListener.
        typedPools.register(
          RegisterItem(
            R.layout.widget_menu_dialog_list_item,
            TextHolder::class.java,
            uploadMenuClickListener
          )
        )
        // Clears the rows left from an earlier opening before the new list is loaded.
        typedPools.removeAllData()

        // With four entries, m.size - 2 is 2. That gives the order update, discard, Division,
        // Line, cancel, so the first two positions are unchanged.
        m.add(m.size - 2, Division(0, MyApp.instance.dp2px(10f)))

        typedPools.loadData(m)
        // PauseUploadAction is set as the show listener and runs when the dialog appears.
        activity.uploadOptionDialog.setOnShowListener(
          PauseUploadAction(
            activity
          )
        )
        activity.uploadOptionDialog.setOnDismissListener(
          UploadDismissHandler(
            activity,
            tagView
          )
        )
        activity.uploadOptionDialog.show(activity.supportFragmentManager, "uploadOptionDialog")
      }
      R.id.tvUploadShowTips -> { // 点击更新按钮手动更新
        val pos = activity.headerAdapter.indexOfUploadProgress()
        // The row exists, so it is rebound in place with a payload instead of a second row being
        // added.
        if (pos != -1) {
          activity.headerAdapter.notifyItemChanged(pos, 0)
        } else { // 列表中还没有上传进度项时添加一个
          activity.headerAdapter.addUploadProgress(UploadProgress(uploadProgress = 0))
        }

        // The upload service is started in both branches.
        ServiceLauncher.start(activity, activity.identifier)
      }
    }
  }
}
