/*
 * Confirm callback paired with PaymentCancelAction: for a pay-mode isPayment string it passes the
 * money to showDeleteMenu with true, otherwise it calls removeMember(true).
 */
package com.renrorel.german.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.model.KindMode

class PaymentConfirmAction(
    private val activity: AppCompatActivity,
    private val holder: MemberCardHolder,
    private val isPayment: String,
    private val money: String
) : () -> Unit {
    override fun invoke() = confirmPayment()

    private fun confirmPayment() {
        if (isPayment == KindMode.pay.name) {
            holder.showDeleteMenu(money, true)
        } else {
            holder.removeMember(true)
        }
    }
}
