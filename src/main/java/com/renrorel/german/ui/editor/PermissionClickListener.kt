/*
 * On click, requests storage read, storage write and camera permissions together through Azure,
 * and hands the result to a PermissionResultListener built from this listener.
 */
package com.renrorel.german.ui.editor

import android.Manifest
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.werb.azure.Azure

internal class PermissionClickListener(internal val activity: AbsEditorActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The activity must be a FragmentActivity, or this cast throws.
        Azure(activity as FragmentActivity)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .subscribe(PermissionResultListener(this))
                .request()
    }

}
