package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dpToPx
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getColor3
import com.renrorel.german.extension.getString2
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.TitleColor
import com.renrorel.german.model.UserRole
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.ReportDialogs

class CoterieSettingFragment {

    /**
     * Invoked with the chosen gift option; shares a free VIP invite for this coterie as a WeChat
     * mini-program card.
     */
    internal class VipInviteListener(val coterie: Coterie): (GiveVipRequest)->Unit {
        override fun invoke(data: GiveVipRequest) {
            shareVipInvite(data)
        }

        private fun shareVipInvite(data: GiveVipRequest) {
            val dispatcher = ShareDispatcher()
            val shareData = ShareData(ShareTo.WECHAT.name,ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                ShareCoterie(coterie).apply {
                    inviteVip = true
                    // value becomes the gifted membership duration and cell the give type carried
                    // in the shared payload.
                    memberDuration = data.value
                    giveType = data.cell
                })
            dispatcher.share(shareData)
        }
    }

    class MenuClickListener(val fragment: CoterieSettingFragment) : com.werb.library.a.a_2() {
        override fun a(view: View, position: Int) {
            // The dialog is dismissed before the tag is read, so every item, including ones that
            // match no branch, closes the menu.
            fragment.getFeedDialog()?.dismissAllowingStateLoss()
            // The menu is identified by comparing its title to freshly formatted resource strings,
            // so each branch title must be built with the same format argument used when the menu
            // was filled; a changed space name or locale between building and clicking makes no
            // branch match and the click does nothing.
            val menu = view.tag as TitleColor
            when {
                menu.title == getString2(R.string.dissolve_space).format(fragment.getSpaceName()) -> {
                    AskDialog.create()
                        .setTitle(getString2(R.string.dissolve_space).format(fragment.getSpaceName()))
                        .setMessage(getString2(R.string.dissolve_space_info))
                        .sureClick {
                            fragment.sureDissolve()
                        }.show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
                }
                menu.title == getString2(R.string.report_space).format(fragment.getSpaceName()) -> {
                    // 举报空间
                    val identifier = fragment.readIdentifier() ?: return
                    val dialog = ListDialog.create()
                    val adapter = dialog.adapter
                    // targetId is null because the report concerns the whole space, not a single
                    // post.
                    val listener = ReportMenuClickListener(adapter, fragment.requireActivity() as AppCompatActivity, targetId = null, identifier = identifier, dialog = dialog)
                    adapter.a(com.werb.library.d.e(R.layout.layout_menu_feed, MenuFeedCard::class.java, listener))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_1)))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_2)))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_3)))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_4)))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_5)))
                    adapter.b(TitleColor(getString3(MyApp.getInstance(), R.string.report_6)))
                    // The division and line separate the reasons from the cancel entry; they are
                    // not TitleColor items, so clicks on them would fail the cast in
                    // ReportMenuClickListener.
                    adapter.b(Division(color = getColor2(R.color.colorWindowBg), height = dpToPx(MyApp.getInstance(), 10f), false))
                    adapter.b(Line(color = 1, height = dpToPx(MyApp.getInstance(), 3f)))
                    adapter.b(TitleColor(title = getString3(MyApp.getInstance(), R.string.cancel), color = getColor3(MyApp.getInstance(), R.color.color_758C94)))

                    dialog.show(fragment.childFragmentManager, ListDialog::class.java.simpleName)
                }
                menu.title == getString2(R.string.exit_space).format(fragment.getSpaceName()) -> {
                    // Both the member and the space identifier are required; if either is missing
                    // the exit click is silently ignored.
                    val me = fragment.getCoterieDetail()?.let { it.me } ?: return
                    val identifier = fragment.getCoterieDetail()?.let { it.space }?.let { it.identifier } ?: return
                    // An admin cannot leave through this path; the dialog has a single button and
                    // offers no confirmation, so no leave request is sent.
                    if (me.role == UserRole.admin) {
                        AskDialog.create()
                            .setTitle(getString2(R.string.exit_space).format(fragment.getSpaceName()))
                            .setMessage(getString2(R.string.pay_exit_space_message))
                            .setSingleButton(true)
                            .show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
                    } else {
                        // Non-admins are checked with the server first, and the reply decides
                        // which exit warning is shown.
                        fragment.getUserVm().checkMember(identifier, me.id, MemberCheckHandler(this,
                            identifier, me))
                    }
                }
            }
        }


        internal class MemberCheckHandler(private val listener: MenuClickListener, private val identifier: String, private val userInfo: UserInfo) :
            (MemberCheckResponse) -> Unit {
                override fun invoke(resp: MemberCheckResponse) {
                    handleMemberCheck(resp)
                }

                /**
                 * The checks run in order, so a response flagged both free and refundable shows
                 * the free-member message. If no flag is set, nothing is shown and the user stays
                 * in the space.
                 */
                private fun handleMemberCheck(resp: MemberCheckResponse) {
                    when {
                        resp.isFreeMember -> {
                            AskDialog.create()
                                .setTitle(getString2(R.string.exit_space).format(listener.fragment.getSpaceName()))
                                .setMessage(getString2(R.string.free_to_payment))
                                .sureClick(getString2(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }.show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        resp.isRefundable -> {
                            AskDialog.create()
                                .setTitle(getString2(R.string.exit_space).format(listener.fragment.getSpaceName()))
                                .setMessage(getString2(R.string.refund_hours_info).format(resp.refund_hours))
                                .sureClick(getString2(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }
                                .show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        resp.isNotRefundable -> {
                            AskDialog.create()
                                .setTitle(getString2(R.string.exit_space).format(listener.fragment.getSpaceName()))
                                .setMessage(getString2(R.string.refund_hours_not_info).format(TimeFormatUtils.formatYmd(userInfo.expire_ts)))
                                .sureClick(getString2(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }.show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        else -> {}
                    }
                }
        }

        class ReportMenuClickListener(private val adapter: com.werb.library.a_2, private val activity: AppCompatActivity, private val targetId: String?, private val identifier: String, private val dialog: ListDialog) : com.werb.library.a.a_2() {
            override fun a(view: View, position: Int) {
                // The item is taken from the adapter by position rather than from the view tag, so
                // the position must index the same list that was filled in the report branch, with
                // the division and line entries counted too.
                val menu = adapter.a(position) as TitleColor
                dialog.dismiss()

                // each report reason maps to its numeric report type
                when {
                    menu.title == getString3(MyApp.getInstance(), R.string.report_1) -> {
                        ReportDialogs.submitReport(activity, 10, targetId, identifier)
                    }
                    menu.title == getString3(MyApp.getInstance(), R.string.report_2) -> {
                        ReportDialogs.submitReport(activity, 20, targetId, identifier)
                    }
                    menu.title == getString3(MyApp.getInstance(), R.string.report_3) -> {
                        ReportDialogs.submitReport(activity, 30, targetId, identifier)
                    }
                    menu.title == getString3(MyApp.getInstance(), R.string.report_4) -> {
                        ReportDialogs.submitReport(activity, 40, targetId, identifier)
                    }
                    menu.title == getString3(MyApp.getInstance(), R.string.report_5) -> {
                        ReportDialogs.submitReport(activity, 50, targetId, identifier)
                    }
                    menu.title == getString3(MyApp.getInstance(), R.string.report_6) -> {
                        ReportDialogs.submitReport(activity, 60, targetId, identifier)
                    }
                    // Cancel has its own empty branch only to make the intent explicit; the dialog
                    // was already dismissed above.
                    menu.title == getString3(MyApp.getInstance(), R.string.cancel) -> {}
                }
            }
        }
    }

    /**
     * These providers return pixel sizes computed from fixed dp values at call time, so each
     * result follows the current screen density.
     */
    private object MinLeftProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(36f)
        }
    }

    private object MinTopProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(10f)
        }
    }

    private object MinWidthProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(28f)
        }
    }

    private object MaxTopProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(51f)
        }
    }

    private object MaxWidthProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(64f)
        }
    }

}
