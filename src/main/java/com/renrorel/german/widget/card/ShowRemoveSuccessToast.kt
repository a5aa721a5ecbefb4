package com.renrorel.german.widget.card

import com.renrorel.german.R
import com.renrorel.german.extension.string as getString2
import com.renrorel.german.utils.ToastUtils

/**
 * Shows the removal-succeeded toast when run; it holds no state.
 */
object ShowRemoveSuccessToast : Runnable {
    override fun run() {
        ToastUtils.showToast(getString2(R.string.remove_user_succeed))
    }
}
