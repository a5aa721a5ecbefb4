/*
 * Runs as the Boolean callback of a permission request: on a grant it builds a PhotoPickerBuilder
 * from the click listener's activity, that activity's coterie identifier and the editor view's
 * image count, then starts it; on a denial nothing happens.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R
import com.renrorel.german.ui.common.photopicker.PhotoPicker2.PhotoPickerBuilder
import com.renrorel.german.ui.editor.main.KoalaRichEditorView

/**
 * Outcome of PermissionClickListener's storage and camera request: when granted, the photo picker
 * opens as from the image menu's album item; a denial does nothing.
 */
internal class PermissionResultListener(private val clickListener: PermissionClickListener) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            val activity = clickListener.activity
            // Without a coterie an empty identifier is passed; existingCount is read from the
            // R.id.editor view when the grant arrives, so it holds the editor's image count at
            // that moment.
            PhotoPickerBuilder(activity, activity.getCoterie()?.identifier ?: "")
                .maxSelectCount(9)
                .maxTotalCount(50)
                .existingCount(activity.findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
                .spanCount(3)
                .showCamera(true)
                .showVideo(true)
                .showEdit(true)
                .start()
        }
    }
}
