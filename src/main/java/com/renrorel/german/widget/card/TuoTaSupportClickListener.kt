/*
 * Stateless click listener that only shows a fixed toast string.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as appString
import com.renrorel.german.utils.showToast

internal class TuoTaSupportClickListener : View.OnClickListener {

    companion object {
        /**
         * A single instance serves every view, since the listener keeps no state.
         */
        val instance = TuoTaSupportClickListener()
    }

    override fun onClick(v: View?) {
        showToast(appString(R.string.tuo_ta_support_myself))
    }
}
