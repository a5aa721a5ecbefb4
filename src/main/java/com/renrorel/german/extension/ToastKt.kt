/*
 * Shows a non-null message as a dialog tagged with the optional identifier, and ignores null.
 */
package com.renrorel.german.extension

import com.renrorel.german.MyApp
import com.renrorel.german.utils.showDialog

/**
 * 显示提示，使用 Dialog
 */
fun String?.showToast(identifier: String? = null) {
    if(this != null) {
        MyApp.instance.showDialog(this, identifier = identifier)
    }

}
