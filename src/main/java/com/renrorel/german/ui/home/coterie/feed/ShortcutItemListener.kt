/*
 * On a row click, requests the launcher's install-shortcut permission and, once granted, adds a
 * home-screen shortcut for the fragment's current coterie space.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.os.Build
import android.view.View
import com.renrorel.german.utils.ShortcutUtil
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener

class ShortcutItemListener(
        private val fragment: CoterieSettingFragment
) : MoreClickListener() {

    override fun onItemClick(view: View, i: Int) {
        // Does nothing when no detail or space is loaded, so no permission is requested.
        fragment.coterieDetail?.space?.let { coterie ->

            val azure = Azure(fragment.requireActivity())
            azure.permissions("com.android.launcher.permission.INSTALL_SHORTCUT").subscribe { granted ->
                if (granted) {
                    // Android 8.0 (O) and later use a pinned shortcut; older versions use the
                    // plain add call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutUtil.addPinnedShortcut(coterie, fragment.requireActivity())
                    } else {
                        ShortcutUtil.addShortcut(coterie, fragment.requireActivity())

                    }
                }
            }.request()
        }
    }
}
