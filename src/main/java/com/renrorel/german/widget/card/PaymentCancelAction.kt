/*
 * Cancel callback: when isPayment equals KindMode.pay's name it calls showDeleteMenu with the
 * money and false, otherwise removeMember(false). PaymentConfirmAction mirrors this with true.
 */
package com.renrorel.german.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.model.KindMode

class PaymentCancelAction(
    private val activity: AppCompatActivity,
    private val holder: MemberCardHolder,
    private val isPayment: String,
    private val money: String
) : () -> Unit {
    override fun invoke() = cancelPayment()

    private fun cancelPayment() {
        if (isPayment == KindMode.pay.name) {
            holder.showDeleteMenu(money, false)
        } else {
            holder.removeMember(false)
        }
    }
}
