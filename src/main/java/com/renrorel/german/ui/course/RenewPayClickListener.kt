/*
 * Shared click handler that only shows a toast asking the user to renew payment first.
 */
package com.renrorel.german.ui.course

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils

object RenewPayClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        ToastUtils.show(string(R.string.try_after_renew_pay))
    }
}
