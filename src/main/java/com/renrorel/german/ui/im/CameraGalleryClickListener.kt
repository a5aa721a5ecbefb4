/*
 * Click listener that requests camera and external-storage read permissions through Azure and
 * calls the chat activity's openCamera only when the subscribe callback reports the request
 * granted; otherwise nothing happens.
 */
package com.renrorel.german.ui.im

import android.Manifest
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.werb.azure.Azure

class CameraGalleryClickListener(val activity: ImChatActivity) :View.OnClickListener {
    override fun onClick(view: View) {
        //权限
        Azure(activity as FragmentActivity)
            .permissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    activity.openCamera()
                }
            }.request()
    }
}
