/*
 * Handles taps on the coterie settings list. Each tapped view carries a MeItem tag, and the item's
 * localized name picks the action. Most branches start another screen or intent from the owning
 * CoterieSettingFragment. Others open share or confirmation dialogs, copy text to the clipboard,
 * or start a version check. The listener reads and writes state that lives on the fragment:
 * unreadBadge, ruleAccepted, isUpdatePending and the adapter's rows. The notification branch
 * therefore clears the badge and rewrites that row after navigating.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.MeItem
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.german.ui.me.AboutUsActivity
import com.renrorel.german.ui.me.MyWalletActivity
import com.renrorel.german.ui.me.PushSettingsActivity
import com.renrorel.german.ui.notify.NotifyFragmentArgs
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAppVersionName
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class CoterieSettingItemListener(val fragment: CoterieSettingFragment) :
    MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // The row's tag must be a MeItem; any other tag makes this cast throw ClassCastException.
        val meItem = view.tag as MeItem
        // Branches compare against localized string resources, so a row only reacts if its name
        // equals one of these strings exactly; unmatched names fall to the empty else.
        when (meItem.name) {
            string(R.string.me_wallet) -> {
                MyWalletActivity.start(fragment.activity)
            }

            string(R.string.uvw_notification) -> {
                val arguments = Bundle().apply {
                    putString("type", NewNoticeType.mine.name)
                    putString("title", "")
                }
                // Opens the notification screen with type set to the mine notice type and an empty
                // title, packed through NotifyFragmentArgs.
                NavHostFragment.findNavController(fragment).navigate(
                    R.id.NotifyFragment,
                    NotifyFragmentArgs.create(arguments).toBundle()
                )
                // Only a positive badge is cleared. For example, a badge of 3 becomes 0 and the
                // row is redrawn, while null or 0 leaves the list untouched.
                if (fragment.unreadBadge != null && (fragment.unreadBadge ?: 0) > 0) {
                    fragment.unreadBadge = 0
                    fragment.ruleAccepted = true
                    // Finds the notification row by matching its localized name among MeItem
                    // entries only, skipping other row types in the adapter list.
                    fragment.adapter.list
                        .asSequence()
                        .filter { menuItem -> menuItem is MeItem }
                        .find { item ->
                            (item as MeItem).name == MyApp.instance.string(
                                R.string.uvw_notification
                            )
                        }?.apply {
                            val index = fragment.adapter.getDataIndex(this)
                            // Replaces the row in place with a fresh MeItem carrying the now-zero
                            // badge, so the adapter shows the cleared count.
                            fragment.adapter.replaceData(
                                index, MeItem(
                                    R.drawable.svg_my_notication,
                                    fragment.getString(R.string.uvw_notification),
                                    fragment.unreadBadge,
                                    redIconShow = true
                                )
                            )
                        }
                } else {
                    return
                }
            }

            string(R.string.push_settings) -> {
                PushSettingsActivity.launch(fragment.activity, fragment.identifier)
            }

            string(R.string.dark_mode_settings) -> {
                SettingDarkModeActivity.launcher.start(
                    fragment.requireActivity(),
                    fragment.identifier
                )
            }

            string(R.string.me_feed_back) -> {
                // Ten leading blank lines leave room at the top of the mail body, followed by OS,
                // brand, system version, model and app version lines.
                val body =
                    "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "OS:Android" + "\nPhone Brand:" + Build.BRAND + "\nSystem Version:" + Build.VERSION.RELEASE + "\nDevice Model:" + Build.MODEL + "\nApp Version:" + fragment.context?.getAppVersionName()
                val uri = Uri.parse("mailto:support@app.example")
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                intent.putExtra(Intent.EXTRA_SUBJECT, MyApp.instance.string(R.string.comments_feedback)) // 主题
                intent.putExtra(Intent.EXTRA_TEXT, body) // 正文
                fragment.startActivity(Intent.createChooser(intent, MyApp.instance.string(R.string.place_select_email_app)))
                // Applies the custom enter and exit animations to the transition into the chooser.
                fragment.requireActivity().overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_scale_1_09)
            }

            string(R.string.me_praise) -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Points at the store listing for this app's own package name; if no app
                    // handles the market scheme, startActivity throws and the catch shows a toast.
                    intent.data = Uri.parse("market://details?id=" + fragment.requireContext().packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    fragment.startActivity(intent)
                    // Reached only when startActivity did not throw.
                    fragment.systemVm.reportEvent("", 0, "circle_setting")
                } catch (e: Exception) {
                    ToastUtils.showToast(fragment.requireContext(), string(R.string.praise_error))
                    e.printStackTrace()
                } finally {
                }
            }

            string(R.string.me_recommend) -> {
                // Returns without showing the dialog when the fragment has no context, for example
                // when it is detached.
                val context = fragment.context ?: return
                val topics = ShareDispatcher().getLinkShareTargets()
                val shareDialog = ShareTopicDialog(context, topics)
                // The recommend listener gets the dialog, the context and this listener.
                shareDialog.setListener(ShareRecommendListener(shareDialog, context, this))
                shareDialog.show()
            }

            string(R.string.me_attention) -> {
                // The whole block is skipped when the fragment has no context.
                fragment.context?.apply {
                    val clipboard =
                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clipboard already holds the team text by the time the dialog appears.
                    clipboard.text = fragment.getString(R.string.coterie_team)
                    val childFragmentManager = fragment.childFragmentManager
                    AskDialog.create().apply {
                        title = string(R.string.me_attention_dialog)
                        // The confirm button is labeled with the open_wx string and runs
                        // OpenWechatAction.openWechat.
                        sureClick(string(R.string.open_wx)) {
                            OpenWechatAction().apply {
                                openWechat()
                            }
                        }
                        show(childFragmentManager, AskDialog::class.java.simpleName)
                    }

                }
            }

            string(R.string.me_new_check2) -> {
                // The flag is set before checkVersion(true) starts, so it is already true while
                // the check runs.
                fragment.isUpdatePending = true
                // 新版本
                fragment.newVersionVm.checkVersion(true)
            }

            string(R.string.about_us) -> {
                AboutUsActivity.start(fragment.requireActivity())
            }

            else -> {}
        }
    }
}
