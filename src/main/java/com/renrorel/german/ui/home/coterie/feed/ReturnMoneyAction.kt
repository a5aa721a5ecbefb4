/*
 * Shows a single-button dialog with the return-money message. Confirming it sends CoterieExit for
 * the ident to the shared cache, shows a success toast, and then posts the coterie after a short
 * delay. Nothing happens on confirm unless the fragment's coterieDetail has a space.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.lifecycle.lifecycleScope
import com.renrorel.german.CoterieAction
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.SingleCoterieCache
import kotlinx.coroutines.launch

class ReturnMoneyAction(private val fragment: CoterieSettingFragment, private val ident: String) :
    () -> Unit {
    override fun invoke() {
        val childFragmentManager = fragment.childFragmentManager
        AskDialog.create().apply {
            message = string(R.string.return_money)
            singleButton = true
            sureClick {
                fragment.coterieDetail?.space?.let { coterie ->
                    SingleCoterieCache.instance.dispatch(CoterieAction.CoterieExit(ident))
                    ToastUtils.toast(string(R.string.operation_succeed))
                    // The lifecycleScope cancels the delayed post if the fragment's lifecycle is
                    // destroyed before the delay ends.
                    fragment.lifecycleScope.launch {
                        leaveDelayThenPost(coterie)
                    }
                }
            }
            show(childFragmentManager, AskDialog::class.java.simpleName)
        }
    }
}
