/*
 * Opens a list dialog of video actions when the media menu is tapped, unless the editor is locked.
 * The dialog is built before it is shown: it registers the menu card, then loads an upload row, an
 * add-URL row and a cancel row, with loadLine called after each of the first two. All rows share
 * one click listener.
 */
package com.renrorel.german.ui.editor

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class MediaMenuClickListener(private val activity: NewEditorActivity):View.OnClickListener{
    override fun onClick(v: View) {
        // While locked the tap is ignored, so the keyboard stays and no dialog opens.
        if (NewEditorActivity.isLocked(activity)) {
            return
        } else {
            NewEditorActivity.hideKeyboard(activity)
            val supportFragmentManager = activity.supportFragmentManager
            var dialog = ListDialog.newInstance()
            val clickListener = object : MoreClickListener() {
                override fun onItemClick(v: View, position: Int) {
                    // Every click first clears the pending action and closes the dialog. Position
                    // 0 then uploads a video, position 3 adds a video URL, and any other position
                    // does nothing more.
                    NewEditorActivity.setPendingAction(activity, -1)
                    dialog.dismiss()
                    when(position){
                        0 -> NewEditorActivity.uploadVideo(activity)
                        3 -> NewEditorActivity.addVideoUrl(activity)
                    }
                }
            }
            // Rows are bound through MenuFeedCard with layout_menu_feed, and item clicks are
            // passed to clickListener.
            dialog.onPageError().register(RegisterItem( R.layout.layout_menu_feed,
                MenuFeedCard::class.java, clickListener))
            // Every call to onPageError here is given the same dialog, and the rows are loaded in
            // display order.
            var orNull = dialog.onPageError()
            orNull.loadData(TitleColor(activity.string(R.string.upload_video)))
            orNull.let { dialog.loadLine(it) }
            orNull.loadData(TitleColor(activity.string(R.string.add_video_url)))
            orNull.let { dialog.loadLine(it) }
            // The cancel row takes its own colour and has no action beyond the shared dismiss.
            orNull.loadData(TitleColor(activity.string(R.string.cancel),
                activity.color(R.color.color_758C94)))
            dialog.show(supportFragmentManager, ListDialog::class.java.simpleName)
        }
    }

}
