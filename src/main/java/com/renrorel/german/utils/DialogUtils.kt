/*
 * All three forward to Context.showDialog. showMessage omits the OK callback, and showTips also
 * omits the identifier, leaving those arguments to showDialog's defaults.
 */
package com.renrorel.german.utils

import android.content.Context
import com.renrorel.german.model.Error

/**
 * A server message (error JSON or plain text) in a one-button dialog over the top screen, under
 * the names the screens use; see Context.showDialog.
 */
object DialogUtils {
    fun showDialog(context: Context, message: String, onOK: ((Error) -> Unit)? = null, identifier: String? = null) =
        context.showDialog(message, onOK, identifier)

    fun showMessage(context: Context, message: String, identifier: String? = null) =
        context.showDialog(message, identifier = identifier)

    fun showTips(context: Context, message: String) = context.showDialog(message)
}
