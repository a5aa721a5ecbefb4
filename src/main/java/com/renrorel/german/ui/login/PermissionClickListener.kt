/*
 * On every click, requests storage read permission through Azure; only when it is granted does the
 * activity open the gallery picker, and a denial does nothing.
 */
package com.renrorel.german.ui.login

import android.Manifest
import android.view.View
import com.werb.azure.Azure

internal class PermissionClickListener(private val activity: ImprovePersonalInfoActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        Azure(activity).permissions(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
            if (it) {
                activity.onPageStarted()
            }
        }.request()
    }

}
