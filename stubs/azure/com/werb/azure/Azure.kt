// Stand-in for com.werb.azure.Azure (werb's runtime-permission helper, not served): asks the platform for the
// permissions that are not granted yet and tells the subscriber whether all of them are granted.
package com.werb.azure

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class Azure(private val activity: FragmentActivity) {
    private val permissions = mutableListOf<String>()
    private var onResult: ((Boolean) -> Unit)? = null

    fun permissions(vararg permissions: String): Azure {
        this.permissions += permissions
        return this
    }

    /** [onResult] receives true when every requested permission is granted. */
    fun subscribe(onResult: (Boolean) -> Unit): Azure {
        this.onResult = onResult
        return this
    }

    /**
     * Answers at once when every permission is already granted; otherwise asks for the missing ones and answers with
     * the user's choice. An activity that can no longer show the request is answered false.
     */
    fun request() {
        val onResult = onResult ?: return
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            onResult(true)
            return
        }
        val fragmentManager = activity.supportFragmentManager
        if (activity.isFinishing || fragmentManager.isStateSaved) {
            onResult(false)
            return
        }
        val fragment = fragmentManager.findFragmentByTag(AzureFragment.TAG) as? AzureFragment
            ?: AzureFragment().also {
                fragmentManager.beginTransaction().add(it, AzureFragment.TAG).commitNow()
            }
        fragment.request(missing.toTypedArray(), onResult)
    }
}
