/*
 * Decides how to remove a member after a member check. Free or non-refundable members are removed
 * at once. Refundable members first see a confirmation dialog with the refund amount, and
 * confirming kicks the member instead. The removeData flag is passed unchanged to either call.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.request.formatDecimal
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.feed.isFreeMember
import com.renrorel.german.ui.home.coterie.feed.isNotRefundable
import com.renrorel.german.ui.home.coterie.feed.isRefundable
import com.renrorel.german.widget.dialog.AskDialog

class RefundCheckHandler(
    private val holder: MemberCardHolder,
    private val removeData: Boolean
) {
    fun handleMemberCheck(response: MemberCheckResponse) {
        // 免费会员或无权退款 - 直接执行
        if (response.isFreeMember || response.isNotRefundable) {
            holder.removeMember(removeData)
            return
        }

        // 可退款 - 显示退款确认对话框
        if (response.isRefundable) {
            // Without a fragment manager, no dialog appears and nothing is removed.
            val fragmentManager = holder.getFragmentManager() ?: return
            val askDialog = AskDialog.newInstance()

            askDialog.title = (
                string(
                    R.string.return_money_title
                )
            )
            val desc = string(R.string.return_money_desc)
            // The localized description is used as a format pattern, with the formatted amount as
            // its only argument.
            val string = String.format(desc, response.amount.formatDecimal())
            askDialog.message = string
            askDialog.sureClick {
                holder.kickMember(removeData)
            }
            askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
        }
    }
}
