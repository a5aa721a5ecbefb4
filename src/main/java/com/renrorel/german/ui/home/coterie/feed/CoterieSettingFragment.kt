package com.renrorel.german.ui.home.coterie.feed

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getColor3
import com.renrorel.german.extension.getString2
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.MeItem
import com.renrorel.german.model.Menu
import com.renrorel.german.model.UserRole
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.a.a_2
import com.werb.library.d.e
import java.lang.ref.WeakReference

    // 空间设置菜单的点击处理：转让、解散、举报、退出
    inner class ReportMenuHandler : a_2() {
        override fun a(view: View, position: Int) {
            // The menu dialog is dismissed before any branch runs, so even the cancel item and the
            // early returns below still close it.
            feedDialog?.dismissAllowingStateLoss()
            // The clicked view's tag must hold a Menu; any other tag makes this cast throw
            // ClassCastException.
            val ssItem = view.tag as Menu
            when {
                ssItem.title == getString2(R.string.transfer_space) -> {
                    UserSelectActivity.start(
                        requireActivity(),
                        this@CoterieSettingFragment.identifier,
                        null,
                        UserSelectActivity.adminType
                    )
                }
                // Items are matched by their displayed title, formatted with the current
                // spaceName. If the menu was built with a different name, no branch matches and
                // the click only closes the dialog.
                ssItem.title == String.format(
                    getString2(R.string.dissolve_space),
                    spaceName
                ) -> {
                    val dialog = AskDialog.create()
                    dialog.setTitle(
                        String.format(
                            getString2(R.string.dissolve_space),
                            spaceName
                        )
                    )
                    dialog.setMessage(getString2(R.string.dissolve_space_info))
                    dialog.sureClick {
                        // The space is deleted only after the user confirms; dismissing the dialog
                        // leaves it untouched.
                        deleteSpace()
                    }
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                ssItem.title == String.format(
                    getString2(R.string.report_space),
                    spaceName
                ) -> {
                    // Without a space identifier, no report dialog is shown.
                    identifier?.also { i ->
                        val dialog = ListDialog.create()
                        // The card layout is registered before any item is added, so each Menu
                        // renders as a MenuFeedCard wired to ReportOptionListener.
                        val reportHandler = dialog.onPageError()
                        reportHandler.a(
                            e(
                                R.layout.layout_menu_feed,
                                MenuFeedCard::class.java,
                                ReportOptionListener(
                                    reportHandler,
                                    requireActivity() as AppCompatActivity,
                                    null,
                                    i,
                                    dialog
                                )
                            )
                        )
                        // Order is the on-screen order: six report reasons, a 10dp divider, a 3dp
                        // line, then cancel in a muted colour.
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_1)))
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_2)))
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_3)))
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_4)))
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_5)))
                        reportHandler.b(Menu(MyApp.instance().getString3(R.string.report_6)))
                        reportHandler.b(Division(getColor3(R.color.colorWindowBg), dp2px(MyApp.instance(), 10f), false))
                        reportHandler.b(Line(1, dp2px(MyApp.instance(), 3f)))
                        reportHandler.b(
                            Menu(
                                MyApp.instance().getString3(R.string.cancel),
                                MyApp.instance().getColor2(R.color.color_758C94)
                            )
                        )
                        dialog.show(childFragmentManager, ListDialog::class.java.simpleName)
                    }
                }
                ssItem.title == String.format(
                    getString2(R.string.exit_space),
                    spaceName
                ) -> {
                    // If the detail, the member or the member count is missing, nothing is shown.
                    val me = coterieDetail?.me ?: return

                     val usersCount = coterieDetail?.space?.users_count ?: return

                     // An admin may not leave while other members remain; they get an info-only
                     // dialog with a single button and no quit action.
                     if (me.role == UserRole.admin) {
                         if (usersCount > 1) {
                             // 成员大于 1 人时，管理员不能退出
                             val dialog = AskDialog.create()
                             dialog.setTitle(
                                 String.format(
                                     getString2(R.string.exit_space),
                                     spaceName
                                 )
                             )
                             dialog.setMessage(getString2(R.string.exit_space_admin_info))
                             dialog.setSingleButton(true)
                             dialog.show(childFragmentManager, AskDialog::class.java.simpleName)

                         } else {
                             // An admin who is the only member gets no dialog here.
                             return
                         }
                     } else {
                         // 普通用户退出
                         if (coterieDetail?.space?.name == null || coterieDetail?.space?.name == null) {
                             // Without a space name the exit dialog is not offered.
                             return
                         }
                         // The identifier is read once here, so the later confirm click quits this
                         // id even if coterieDetail changes while the dialog is open.
                         val id = coterieDetail?.space?.identifier ?: return
                         val dialog = AskDialog.create()
                         dialog.setTitle(String.format(getString2(R.string.exit_space), spaceName))
                         dialog.setMessage(getString2(R.string.exit_space_ask))
                         dialog.sureClick {
                             quitSpace(id)
                         }

                         dialog.show(
                             childFragmentManager,
                             AskDialog::class.java.simpleName
                         )
                     }


                }
                // Cancel needs no action beyond the dismiss at the top.
                ssItem.title == getString2(R.string.cancel) -> {
                }
            }
        }
    }

    class CoterieSettingItemListener(val fragment: CoterieSettingFragment) {

        /**
         * True only for MeItem instances; null gives false.
         */
        val meItemPredicate: (Any?) -> Boolean = { it is MeItem }

        fun showShareDialog(view: View) {
            // Sharing is offered only when the space has a QR url.
            if ((fragment.coterieDetail?.share?.qr_url) == null) return

            val dialog = ShareTopicDialog.create()
            dialog.setShareItem(fragment.requireActivity(), true)
            dialog.setOnShareItemClick(ShareSelectListener(dialog, fragment.requireActivity(), this))

            dialog.show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
        }

        class ShareSelectListener(
            private val dialog: ShareTopicDialog,
            private val context: Context,
            private val listener: CoterieSettingItemListener
        ) : ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {
            @SuppressLint("SwitchIntDef")
            override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
                // The share dialog closes before the share starts, whichever target was picked.
                dialog.dismiss()

                when (data.shareTo) {
                    ShareTo.WECHAT.name -> {
                        // The WeChat targets are dispatched without an activity. The other app
                        // targets need one and are skipped when the fragment is detached.
                        ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.LINK.name, app = ShareApp()))
                    }
                    ShareTo.WECHAT_MOMENT.name -> {
                        ShareDispatcher().share(ShareData(ShareTo.WECHAT_MOMENT.name, ShareType.LINK.name, app = ShareApp()))
                    }
                    ShareTo.QQ.name -> {
                        listener.fragment.activity?.let {
                            // The activity is held weakly, so a pending share does not keep a
                            // finished activity alive.
                            ShareDispatcher(WeakReference(it)).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, app = ShareApp()))
                        }
                    }
                    ShareTo.WEIBO.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, app = ShareApp()))
                        }
                    }
                    ShareTo.COPY_URL.name -> {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                        // This copies the app base url from AppUrlConfig, not the space's QR url
                        // checked above.
                        clipboard.setText(AppUrlConfig.getUvwAppBaseUrl())
                        ToastUtils.show(context, context.getString(R.string.copy_success))
                    }
                    ShareTo.MORE.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.MORE.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                    ShareTo.FACEBOOK.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.FACEBOOK.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                    ShareTo.TWITTER.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.TWITTER.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * Uses the OPEN_WECHAT share type rather than LINK, unlike the share dialog's WeChat
         * items.
         */
        val weChatShareAction: () -> Unit = {
            ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT.name, app = ShareApp()))
        }
    }
