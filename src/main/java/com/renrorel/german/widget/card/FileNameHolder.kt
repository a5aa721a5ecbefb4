package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.model.AttachmentFile
import com.werb.library.c_2

class FileNameHolder(containerView: View) : c_2<AttachmentFile>(containerView) {
    private val context = containerView.context

    override fun a(data: AttachmentFile, payloads: List<Any>) {
        // The file name is shown verbatim, with no shortening or extension handling here.
        a().findViewById<AppCompatTextView>(ViewIds.fileName).text = data.filename
    }
}
