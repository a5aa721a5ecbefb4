/*
 * Handles taps in a member card's menu dialog. It first dismisses the menu, then reads the tapped
 * view's tag as a TitleColor (aliased Menu) and picks a branch by comparing its title with
 * localized resource strings. Each branch either calls a method on MemberCardHolder, starts
 * BanUserActivity, or opens a confirmation dialog whose callbacks receive the holder. Because
 * matching is done on displayed text, menu titles must equal those resource strings exactly, and
 * any other title does nothing.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.ui.common.BanUserActivity
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.AskMoreDialog
import com.renrorel.german.widget.dialog.GiveVipDialog
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.werb.library.action.MoreClickListener

/**
 * The holder supplies the context, user, coterie id, fragment manager and menu dialog. The anchor
 * is used only to build the VipSubmitHandler in the give-VIP flow.
 */
internal class MenuItemClickListener(val holder: MemberCardHolder, val anchor: View) : MoreClickListener() {
    override fun onItemClick(view: View, pos: Int) {
        holder.menuDialog?.dismiss()
        // Each menu item view must carry its TitleColor as the tag, because this unchecked cast
        // throws for anything else.
        val menu = view.tag as Menu
        // Branches are tried in order and the first equal string wins, so two entries with
        // identical text would always reach the earlier branch.
        when (menu.title) {
            holder.context.string(R.string.look_other_calendar_punch) -> holder.lookOtherCalendarPunch()
            holder.context.string(R.string.look_other_apply_detail) -> holder.lookOtherApplyDetail()
            // 封禁用户
            holder.context.string(R.string.ban_user) -> {
                // Nothing launches when holder.user is null.
                holder.user?.let {
                    BanUserActivity.start(holder.context as Activity, it, holder.coterieId)
                }
            }

            // 解封用户
            holder.context.string(R.string.unban_user) -> {
                // Without a fragment manager no confirmation appears. The user's nickname fills
                // the format string, and RefreshAction runs only on the sure click.
                holder.fragmentManager?.let { fragmentManager ->
                    AskDialog.newInstance().apply {
                        title = String.format(R.string.unban_user_info.string(), holder.user?.nickname)
                        sureClick(onClick = RefreshAction(holder))
                        show(fragmentManager, AskDialog::class.java.simpleName)
                    }
                }
            }
            holder.context.string(R.string.kick_space) -> {
                // The fee kind falls back to free, and the amount falls back to an empty string,
                // when the coterie is not cached or lacks space data.
                val fee = SingleCoterieCache.getCoterie(holder.coterieId)?.space?.kind
                    ?: KindMode.free.name
                val amount =
                    SingleCoterieCache.getCoterie(holder.coterieId)?.space?.membership_fee?.formattedAmount
                        ?: ""
                (holder.context as? AppCompatActivity)?.apply activity@{
                    val fragment = supportFragmentManager
                    AskMoreDialog.newInstance().apply {
                        setTitle(holder.context.string(R.string.space_pay_alert_title))
                        message = holder.context.string(R.string.kick_message)
                        setMessageColor(holder.context.color(R.color.colorAccent))
                        // There are three buttons: kick_1 runs PaymentConfirmAction, kick_2 runs
                        // PaymentCancelAction, and cancel runs NoOpAction. The first two get the
                        // same fee and amount.
                        setSureButton(
                            holder.context.string(R.string.kick_1),
                            PaymentConfirmAction(
                                this@activity,
                                holder,
                                fee,
                                amount
                            )
                        )
                        setNegativeButton(
                            holder.context.string(R.string.kick_2),
                            PaymentCancelAction(this@activity, holder, fee, amount)
                        )
                        setCancelButton(
                            holder.context.string(R.string.cancel),
                            holder.context.color(R.color.colorAccent), NoOpAction
                        )
                        show(fragment, "dialog")
                    }
                }
            }

            // 设为副管理员
            holder.context.string(R.string.set_to_co_admin) -> holder.setToCoAdmin()

            // 赐予会员
            holder.context.string(R.string.give_vip) -> {
                val fragment = (holder.context as AppCompatActivity).supportFragmentManager
                GiveVipDialog.newInstance().apply {
                    // The bound method reference routes the dialog's confirm callback to a new
                    // VipSubmitHandler that holds the anchor view and the holder.
                    confirmListener = VipSubmitHandler(anchor, holder)::submitVipRequest
                    show(fragment, GiveVipDialog::class.java.simpleName)
                }
            }

            // 取消副管理员身份
            holder.context.string(R.string.cancel_co_admin) -> {
                holder.fragmentManager?.let { fragmentManager ->
                    AskDialog.newInstance().apply {
                        title = R.string.cancel_co_admin_confirm.string()
                        // Unlike unban, which runs RefreshAction, confirming here runs
                        // ReloadAction.
                        sureClick(onClick = ReloadAction(holder))
                        show(fragmentManager, AskDialog::class.java.simpleName)
                    }
                }
            }
            // The menu is already dismissed before dispatch, so the cancel entry needs no further
            // work.
            holder.context.string(R.string.cancel) -> {
                holder.menuDialog?.dismiss()
            }
            else -> Unit
        }
    }

}
