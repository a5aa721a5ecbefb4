// Part of the stand-in for com.werb.azure.Azure (werb's runtime-permission helper, not served): the view-less fragment
// that asks the platform for permissions and receives its answer.
package com.werb.azure

import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.fragment.app.Fragment

class AzureFragment : Fragment() {
    private val pending = SparseArray<(Boolean) -> Unit>()
    private var lastRequestCode = 0

    fun request(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        // Fragment request codes must fit in 16 bits; a small cycle is enough for the requests open at once.
        lastRequestCode = lastRequestCode % 0xff + 1
        pending.put(lastRequestCode, onResult)
        requestPermissions(permissions, lastRequestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val onResult = pending.get(requestCode) ?: return
        pending.remove(requestCode)
        onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    companion object {
        const val TAG = "com.werb.azure.AzureFragment"
    }
}
