/*
 * Handles a tap in an image-source menu. It first dismisses the object returned by the activity's
 * onPageFinished. Position 0 then requests camera permission, and position 1 opens a photo picker.
 * The camera path continues in ImageSourcePermissionCallback, which reads the activity field back
 * from this listener.
 */
package com.renrorel.german.ui.editor

import android.Manifest
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.R
import com.renrorel.german.ui.common.photopicker.PhotoPicker2.PhotoPickerBuilder
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener

class ImageSourceClickListener(internal val activity: AbsEditorActivity) : MoreClickListener() {
    
    override fun onItemClick(view: View, position: Int) {
        // The dismissal runs before the branch, so it happens for every position, including ones
        // that match neither case.
        activity.onPageFinished().dismissAllowingStateLoss()
        
        when (position) {
            // 拍照
            0 -> handleCameraSource()
            // 从相册选取
            1 -> handlePhotoGallerySource()
        }
    }
    
    
    private fun handleCameraSource() {
        Azure(activity as FragmentActivity)
                .permissions(Manifest.permission.CAMERA)
                .subscribe(ImageSourcePermissionCallback(this))
                .request()
    }
    
    private fun handlePhotoGallerySource() {
        val userId = activity.getCoterie()?.identifier ?: ""
        
        PhotoPickerBuilder(activity, userId)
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
