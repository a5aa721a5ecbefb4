/*
 * Checks each named permission with ContextCompat against the context in MyApp.instance, stopping
 * at the first one not granted.
 */
package com.renrorel.german.utils

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.renrorel.german.MyApp

//检查权限列表是否全部授权
fun hasAllPermissions(vararg permissions: String): Boolean {
    var hasPermission = true
    for (permission in permissions) {
        hasPermission = ContextCompat.checkSelfPermission(
            MyApp.instance,
            permission
        ) ==
                PackageManager.PERMISSION_GRANTED
        // An empty argument list skips the loop and yields true.
        if (!hasPermission) {
            return false
        }
    }
    return hasPermission
}
