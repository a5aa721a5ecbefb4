/*
 * Wraps LoadingDialog in a DialogFragment with its own show path. That path returns early when the
 * host activity is finishing or the FragmentManager is destroyed. It then sets DialogFragment's
 * private mDismissed and mShownByMe flags by reflection and adds itself with
 * commitNowAllowingStateLoss, so showing runs synchronously and does not throw after state has
 * been saved.
 */
package com.renrorel.german.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class Loading : DialogFragment() {

    companion object {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return LoadingDialog(activity!!)
    }

    override fun show(manager: FragmentManager, tag: String?) {

        val activity: Activity? = activity

        if (activity != null && activity.isFinishing) {
            return
        }

        if (manager.isDestroyed) {
            return
        }

        setDialogFieldValue("mDismissed", false)
        setDialogFieldValue("mShownByMe", true)
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitNowAllowingStateLoss()
    }

    /**
     * Writes a declared field of DialogFragment on this instance; if the field is missing or
     * inaccessible, the stack trace is printed and show carries on without that flag set.
     */
    private fun setDialogFieldValue(name: String, value: Boolean) {
        try {
            val declaredField = DialogFragment::class.java.getDeclaredField(name)
            declaredField.isAccessible = true
            declaredField[this] = value
        } catch (e1: NoSuchFieldException) {
            e1.printStackTrace()
        } catch (e2: IllegalAccessException) {
            e2.printStackTrace()
        }

    }
}
