/*
 * Square attachment cell that shows a file-type icon. The type comes from the filename through
 * FileData.getFileType, and getFileIconRes maps it to an SVG drawable that becomes the background
 * of default_file.
 */
package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.renrorel.german.R
import com.renrorel.german.extension.getFileIconRes
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.ui.editor.main.FileData
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_file)
class FileAttachmentHolder2 constructor(containerView: View) : MoreViewHolder<AttachmentFile>(containerView) {

    private val context = containerView.context

    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun bindData(data: AttachmentFile, payloads: List<Any>) {
        val type = FileData.getFileType(data.filename)
        val iconSvg = type.getFileIconRes()
        // -1 means the type has no icon, so the method returns early and leaves the view's current
        // background in place.
        if (iconSvg == -1) {
            return
        }
        (a(R.id.default_file) as AppCompatImageView).background = context.getSvgDrawable(iconSvg)
    }
}
