/*
 * Click listener that requests external-storage read permission through Azure and calls the chat
 * activity's openGallery only when the subscribe callback reports it granted; a denial does
 * nothing.
 */
package com.renrorel.german.ui.im

import android.Manifest
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.werb.azure.Azure

class GalleryPickClickListener(val activity: ImChatActivity) : View.OnClickListener{
    override fun onClick(view: View) {
        //权限
        Azure(activity as FragmentActivity)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    activity.openGallery()
                }
            }.request()
    }
}
