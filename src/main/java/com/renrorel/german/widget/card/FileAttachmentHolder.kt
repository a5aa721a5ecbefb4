/*
 * Shows one AttachmentFile as a square tile in a three-column grid. The tile has either a
 * file-type label or a generic icon, a formatted size, and a background tinted by file type. The
 * tile size is fixed once in init from the screen width, and bindData only fills in content. The
 * item view is tagged with the file and registered for clicks.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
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

class FileAttachmentHolder(containerView: View) : MoreViewHolder<AttachmentFile>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null
    private val context: Context = containerView.context
    /**
     * Grid width is the screen width minus dp2px(40f), computed once when the holder is created.
     */
    private val itemSize: Int = screenWidth(context) - dp2px(context, 40f)


    init {
        val spacing = dp2px(context, 8f)
        // Three tiles and two gaps share itemSize. For example, if itemSize is 960 and spacing is
        // 24, each tile is (960 - 48) / 3 = 304 px square.
        val size = (itemSize - spacing * 2) / 3

        containerView.layoutParams.apply {
            width = size
            height = size
        }
    }

    override fun bindData(data: AttachmentFile, payloads: List<Any>) {

        val type = FileData.getFileType(data.filename)

        // A type of "?" switches the tile to the generic icon; otherwise the type text is shown.
        // Both visibilities are set on every bind because holders are reused.
        if (type == "?") {
            (a(ViewIds.defaultFile) as AppCompatImageView).visibility = View.VISIBLE
            (a(ViewIds.fileType) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.fileType) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.defaultFile) as AppCompatImageView).visibility = View.GONE
            (a(ViewIds.fileType) as EmojiAppCompatTextView).setText(type)
        }

        (a(ViewIds.fileSize) as EmojiAppCompatTextView).text =
            EditorFileUtils.formatFileSize(data.filesize)

        // SRC_IN keeps the shape's alpha but paints it in the color FileIconColors returns for the
        // file type.
        val drawable = context.shapeDrawable(R.drawable.widget_view_feed_file)

        drawable.setColorFilter(
            context.color(FileIconColors.instance.colorFor(
                    FileData.getFileType(data.filename)
                )
            ), PorterDuff.Mode.SRC_IN
        )

        (a(ViewIds.file) as AppCompatImageView).apply {
            background = drawable
        }

        // The bound file is stored as the item view's tag so the click registered next can tell
        // which attachment was tapped.
        containerView.tag = data

        addOnClickListener(containerView)
    }

    /**
     * Same lazy id-to-view cache as in the other holders: a miss searches containerView and stores
     * whatever findViewById returned.
     */
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
