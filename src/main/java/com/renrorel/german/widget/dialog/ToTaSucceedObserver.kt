/*
 * Observes the ToTaViewModel success flag: on true it shows a success toast in the activity and
 * dismisses the dialog allowing state loss; false or null does nothing.
 */
package com.renrorel.german.widget.dialog

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.showToast

internal class ToTaSucceedObserver(
    private val activity: FragmentActivity,
    private val dialog: ToTaDialog
) : Observer<Boolean> {

    override fun onChanged(success: Boolean?) {

        onSucceed(success = success)
    }

    private fun onSucceed(success: Boolean?) {

        if (success == true) {
            activity.showToast(activity.string(R.string.tota_succeed))
            dialog.dismissAllowingStateLoss()
        }
    }
}
