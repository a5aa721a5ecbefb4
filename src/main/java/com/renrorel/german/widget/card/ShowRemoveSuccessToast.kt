/*
 * Runnable that shows a localized remove-user-succeeded toast each time it runs.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils

object ShowRemoveSuccessToast : Runnable {
    override fun run() {
        ToastUtils.showToast(string(R.string.remove_user_succeed))
    }
}
