/*
 * Shows an error message through the context's dialog helper and, from the dialog callback, reacts
 * to the reported error code. One code, balance_not_enough_to_kick, opens a single-button
 * AskDialog with a localized title and an OK button. Any other code shows the message again
 * through the plain dialog helper.
 */
package com.renrorel.german.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.showDialog
import com.renrorel.german.widget.dialog.AskDialog

class ErrorShower(
    private val holder: MemberCardHolder
) {
    fun showError(error: String) {
        holder.context.showDialog(error, { err ->
            when (err.error.code) {
                "balance_not_enough_to_kick" -> {
                    // The as? cast yields null when the holder's context is not an
                    // AppCompatActivity, and then no dialog is shown for this code.
                    val fragmentActivity = holder.context as? AppCompatActivity
                    if (fragmentActivity != null) {
                        val supportFragmentManager = fragmentActivity.supportFragmentManager
                        val askDialog = AskDialog.newInstance()
                        askDialog.title = (
                            fragmentActivity.string(
                                R.string.balance_not_enough_to_kick
                            )
                        )
                        askDialog.singleButton = true
                        askDialog.sureText = fragmentActivity.string(R.string.ok)
                        askDialog.show(
                            supportFragmentManager,
                            AskDialog::class.java.simpleName
                        )
                    }
                }
                else -> {
                    holder.context.showDialog(error)
                }
            }
        })
    }
}
