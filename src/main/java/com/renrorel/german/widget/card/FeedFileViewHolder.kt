/*
 * Renders one file attachment as a card with its name, a type label or a default icon, a formatted
 * size and a background tinted by file type. The init block sets the width to the screen width
 * minus side margins. Detail items widen to the full screen and move those margins into padding.
 * Each bind stores the item as the view tag and registers the view for clicks, so the adapter's
 * listener can read which file was tapped.
 */
package com.renrorel.german.widget.card

import android.graphics.PorterDuff
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.FileIconColors
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_feed_one_file.*
import com.werb.library.link.LayoutID

/**
 * Topic文件详情
 */
@LayoutID(R.layout.layout_feed_one_file)
class FeedFileViewHolder(containerView: View) : MoreViewHolder<AttachmentFile>(containerView) {
    private val context = containerView.context
    /**
     * This subtracts 20dp on each side, so on a 1080px screen at density 3 the result is 1080 -
     * 120 = 960px.
     */
    private val contentWidth = screenWidth(context) - dp2px(context, 20 * 2f)

    init {
        containerView.layoutParams.width = contentWidth
    }

    override fun bindData(data: AttachmentFile, payloads: List<Any>) {
        // Width is changed here only for detail items; for other items the width set in init
        // stands.
        if (data.isDetail) {
            containerView.layoutParams.width = screenWidth(context)
            containerView.setPadding(dp2px(context, 20f), 0, dp2px(context, 20f), 0)
        }
        fileName.text = data.filename

        val type = FileData.getFileType(data.filename)
        // When getFileType returns "?", the default icon replaces the text label; the two views
        // are always toggled as a pair.
        if (type == "?") {
            defaultFile.visibility = View.VISIBLE
            fileType.visibility = View.GONE
        } else {
            fileType.visibility = View.VISIBLE
            defaultFile.visibility = View.GONE

            fileType.text = type
        }
        fileSize.text = EditorFileUtils.formatFileSize(data.filesize)

        // SRC_IN keeps the drawable's shape and replaces its colors with the color chosen for this
        // file type.
        val colorBG = context.shapeDrawable(R.drawable.widget_view_file_one)
        colorBG.setColorFilter(
            color(context, FileIconColors.instance.getIconColor(FileData.getFileType(data.filename))),
            PorterDuff.Mode.SRC_IN
        )
        filebg.background = colorBG

        // The tag and click registration let the click handler recover the bound AttachmentFile
        // from the view.
        containerView.tag = data

        addOnClickListener(containerView)
    }

}
