/*
 * Extension functions on Android activities that size views to the status bar height, complete a
 * successful login, post experience and level-up messages for a coterie, gate actions on a
 * coterie's state, and read deep links from push payloads or the clipboard. Level-up handling
 * reads the member record of the coterie held in SingleCoterieCache, changes it in place and
 * dispatches it back, so it relies on that cache already holding the coterie. The privacy dialogs
 * store agreement in SessionStore. The clipboard reader clears the clipboard once a redirect
 * parses.
 */
package com.renrorel.german.extension

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.renrorel.german.AppContext
import com.renrorel.german.CoterieAction
import com.renrorel.german.ExpToastMsg
import com.renrorel.german.ExtraExpMsg
import com.renrorel.german.LevelUpMsg
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.NewRedirect
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.SignInBean
import com.renrorel.german.model.Skip
import com.renrorel.german.model.Toast
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.ui.login.RegisterAgreementActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.utils.getBoolean
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.isMyNotificationUrl
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showJoinSpaceWarnning as showJoinSpaceWarning
import com.renrorel.german.utils.showToast as showToastMessage
import com.renrorel.german.widget.card.DeepLinkRouter
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.share.ShareActivity
import kotlin.text.Charsets
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.extension.statusBarHeight as getStatusBarHeight
import com.renrorel.german.extension.color as resColor
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.TimeFormatUtils.secondsToMillis

/**
 * Sets only the top padding; any left, right or bottom padding the view had is reset to zero.
 */
fun Activity.replaceStatusBarPaddingHeight(view: View) {
    view.setPadding(0, this.getStatusBarHeight(), 0, 0)
}

/**
 * Writes into the view's existing layout params, so the view must already have them before this
 * runs.
 */
fun Activity.replaceStatusBarHeight(view: View) {
    view.layoutParams.height =
            this.getStatusBarHeight()
}

/**
 * Only MarginLayoutParams get the margin; any other kind of layout params is left unchanged, with
 * no error.
 */
fun Activity.replaceStatusBarMarginTop(view: View) {
    view.layoutParams.let {
        (it as? ViewGroup.MarginLayoutParams)
    }?.let {
        it.topMargin = this.getStatusBarHeight()
    }
}

/**
 * Order matters: the user is stored before the login event is posted, so receivers see the new
 * session. The result is set before finish, so the caller gets RESULT_OK.
 */
fun Activity.onLoginSuccess(response: UserInfo) {
    SessionStore.user = response
    // The permission callback runs only when the flag stored under this key is true; a missing key
    // counts as false.
    if (this.getBoolean(CoterieUtils.loginFlagKey(), false)) {
        ShareActivity.onPermissionGranted(this)
    }
    EventBus.getDefault().post(LoginSuccessEvent())

    setResult(Activity.RESULT_OK)
    finish()
}

/**
 * Does nothing when the toast is null; otherwise it posts the experience message and then checks
 * for a level up.
 */
fun AppCompatActivity.showExpAndLevelDialog(identifier: String, responseToast: Toast?) {
    responseToast?.let {
        AppContext.post(ExpToastMsg(identifier, it, true))

        showLevelUpDialog(identifier, it)
    }
}

fun FragmentActivity.showExtraExpAndLevelDialog(
    identifier: String,
    extraResult: SignInBean?,
    responseToast: Toast?
) {
    // The let block returns the Unit from showLevelUpDialog, which is non-null, so the elvis
    // branch runs only when extraResult is null; either way the level check runs exactly once.
    extraResult?.let {
        AppContext.post(ExtraExpMsg(identifier, it, responseToast))

        showLevelUpDialog(identifier, responseToast)
    } ?: showLevelUpDialog(identifier, responseToast)
}

/**
 * Acts only when the toast, the cached coterie and its member record are all present and the toast
 * level is strictly higher. Example: member level 3 with toast level 5 updates the member to 5 and
 * posts LevelUpMsg; level 5 against 5 does nothing.
 */
fun FragmentActivity.showLevelUpDialog(identifier: String, responseToast: Toast?) {
    responseToast?.let {
        (SingleCoterieCache.getCoterie(identifier))?.me?.let { me ->

            if (me.level < it.level) {

                // Changes the cached member object in place, then dispatches that same object as a
                // CoterieMeUpdate for this identifier.
                me.level = it.level
                me.experiences = it.total_exp
                me.suffer = it.next_exp
                me.title = it.title

                SingleCoterieCache.dispatch(
                    CoterieAction.CoterieMeUpdate(
                        identifier,
                        me
                    )
                )

                AppContext.post(
                    LevelUpMsg(
                        it.level,
                        it.reach_level_flag,
                        it.reach_level_exp,
                        it.reach_level_coins
                    )
                )
            }
        }
    }

}

/**
 * Unlike showExpAndLevelDialog, this posts even when the toast is null and never checks for a
 * level up.
 */
fun FragmentActivity.showExpDialog(identifier: String, responseToast: Toast?) {
    AppContext.post(ExpToastMsg(identifier, responseToast, true))

}

/**
 * Shown only while no agreement is stored; agreeing here or in the follow-up refusal dialog sets
 * the flag, so later calls do nothing.
 */
fun AppCompatActivity.showPrivateProtocolDialog() {
    if (!SessionStore.privateProtocolAgree) {
        val builder = SpannableStringBuilder(resString(R.string.user_private_protocol_content))

        // Each colour span starts at the first occurrence of the link text inside the content
        // string and covers six characters from there.
        builder.setSpan(
            ForegroundColorSpan(resColor(R.color.color_brand)),
            builder.indexOf(resString(R.string.user_protocol)),
            builder.indexOf(resString(R.string.user_protocol)) + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            ForegroundColorSpan(resColor(R.color.color_brand)),
            builder.indexOf(resString(R.string.private_protocol)),
            builder.indexOf(resString(R.string.private_protocol)) + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The clickable span covers the same range as the colour span above; updateDrawState
        // paints it in the brand colour in place of the default link style.
        builder.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                if (isFeatureEnabled()) {
                    // The t parameter carries the current time in milliseconds, so each opened URL
                    // has a distinct query; the extra id parameter is appended only when
                    // isFeatureEnabled returns true.
                    RegisterAgreementActivity.open(
                        this@showPrivateProtocolDialog,
                        AppUrlConfig.getUserProtocolUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj"
                    )
                } else {
                    RegisterAgreementActivity.open(
                        this@showPrivateProtocolDialog,
                        AppUrlConfig.getUserProtocolUrl() + "?t=" + System.currentTimeMillis()
                    )
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = resColor(R.color.color_brand)
            }
        }, builder.indexOf(resString(R.string.user_protocol)),
            builder.indexOf(resString(R.string.user_protocol)) + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(object : ClickableSpan() {

            override fun onClick(widget: View) {
                if (isFeatureEnabled()) {
                    RegisterAgreementActivity.open(
                        this@showPrivateProtocolDialog,
                        AppUrlConfig.getPrivacyPolicyUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj"
                    )
                } else {
                    RegisterAgreementActivity.open(
                        this@showPrivateProtocolDialog,
                        AppUrlConfig.getPrivacyPolicyUrl() + "?t=" + System.currentTimeMillis()
                    )
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = resColor(R.color.color_brand)
            }
        }, builder.indexOf(resString(R.string.private_protocol)),
            builder.indexOf(resString(R.string.private_protocol)) + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val dialog = AskDialog.newInstance()
        dialog.title = resString(R.string.user_private_protocol_title)
        dialog.styledMessage = builder
        dialog.messageGravity = Gravity.START
        dialog.buttonColor = resColor(R.color.color_brand)
        dialog.customTextColor = resColor(R.color.color_757575)
        // Not cancelable, so the user has to pick one of the two buttons.
        dialog.isCancelable = false
        // Disagreeing stores nothing; it opens a second dialog, which either exits or records
        // agreement.
        dialog.cancelClick(resString(R.string.disagree)) {
            dialog.dismiss()
            showDisAgreeDialog()
        }
        dialog.sureClick(resString(R.string.agree)) {
            dialog.dismiss()
            SessionStore.privateProtocolAgree = true
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }
}

/**
 * Shown after a refusal: disagree finishes the current activity, while agree stores the flag just
 * as the first dialog does.
 */
private fun AppCompatActivity.showDisAgreeDialog() {
    val dialog = AskDialog.newInstance()
    dialog.title = resString(R.string.reject_user_private_protocol_title)
    dialog.message = resString(R.string.reject_user_private_protocol_content)
    dialog.messageGravity = Gravity.START
    dialog.buttonColor = resColor(R.color.color_brand)
    dialog.customTextColor = resColor(R.color.color_757575)
    dialog.isCancelable = false
    dialog.cancelClick(resString(R.string.disagree_and_exit)) {
        dialog.dismiss()
        finish()
    }
    dialog.sureClick(resString(R.string.agree)) {
        dialog.dismiss()
        SessionStore.privateProtocolAgree = true
    }
    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
}

/**
 * Informational only, with a single OK button and no click handler set here.
 */
fun AppCompatActivity.showHidePartitionDialog() {
    val dialog = AskDialog.newInstance()
    dialog.title = resString(R.string.hide_partition)
    dialog.message = resString(R.string.hide_partition_message)
    dialog.singleButton = true
    dialog.sureText = resString(R.string.ok)
    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
}

/**
 * Returns true when this function has dealt with the request (blocked, toasted, redirected or
 * refused) and the caller should stop; returns false when the caller may go on. A coterie missing
 * from the cache also returns true, with no message.
 */
fun Activity.handelCoterieStatusAndInfo(
    identifier: String,
    isFromClipBoard: Boolean = false,
    url: String? = null
): Boolean {

    SingleCoterieCache.getCoterie(identifier).run {
        if (this == null) return true

        // The checks run in order, so a blocked space wins over an expired membership: a space
        // that is both blocked and expired shows only the unblocked message.
        if (this.space?.blocked ?: false) {
            this@handelCoterieStatusAndInfo.showToastMessage(
                resString(R.string.try_after_unblocked)
            )

            return true
        }

        if (me?.expired == true) {
            this@handelCoterieStatusAndInfo.showToastMessage(
                resString(R.string.try_after_renew_pay)
            )

            return true
        }

        // Preview state is checked only when the cached coterie has no member record.
        if (this.me == null) {

            if (isFromClipBoard) {
                // From the clipboard, a preview coterie whose space preview value is exactly "all"
                // falls through and returns false; any other value, null included, gets the login
                // check or the join warning.
                if (isPreView && this.space?.preview != "all") {
                    // The receiver is cast to AppCompatActivity, so any caller reaching this
                    // branch must be one. When a login redirect happens, the join warning is
                    // skipped.
                    if (redirectToLoginIfNeeded(this@handelCoterieStatusAndInfo as AppCompatActivity)) return true
                    this@handelCoterieStatusAndInfo.showJoinSpaceWarning(identifier, url)
                    return true
                }
            } else {
                if (isPreView) {

                    if (redirectToLoginIfNeeded(this@handelCoterieStatusAndInfo as AppCompatActivity)) return true
                    this@handelCoterieStatusAndInfo.showJoinSpaceWarning(identifier, url)

                    return true
                }
            }
        }
    }

    return false
}

fun Activity.dealPushIntent(notify: String) {
    // The payload is parsed twice: skip is itself a JSON string that is parsed again into Skip.
    val skip = Gson().fromJson(notify, PushNotify::class.java).skip
    skip?.let {
        val deepLink = Gson().fromJson(it, Skip::class.java)
        // Only the deeplink type is routed; any other type, or a null skip, is ignored.
        if (deepLink.type == "deeplink") {
            // isMyNotificationUrl is compared with true, so a null result takes the generic
            // handleDeepLink path, as does a disabled feature.
            if (isMyNotificationUrl(deepLink.deeplink) == true && isFeatureEnabled()) {
                DeepLinkRouter(this).openCoterieNotice("sBAKAgj", NewNoticeType.mine)
            } else DeepLinkRouter(this).handleDeepLink(deepLink.deeplink)
        }
    }
}

/**
 * Returns a redirect only when the first clipboard item is Base64 text of a JSON NewRedirect whose
 * converted time is no more than 90 minutes old; anything else gives null.
 */
fun Activity.findClipBoardDeepLink(): NewRedirect? {

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    if (clipboard.hasPrimaryClip() && (clipboard.primaryClip?.itemCount ?: 0) > 0) {

        val item = clipboard.primaryClip?.getItemAt(0)
        val content = item?.text

        content?.let {

            try {
                val gson = Gson()
                // Bad Base64 or JSON throws here or just below and is caught, so unreadable
                // clipboard text gives null and leaves the clipboard as it was.
                val decodeString = String(Base64.decode(it.toString(), Base64.DEFAULT), Charsets.UTF_8)

                logDebug("findClipBoardDeepLink", "decodeString:${decodeString}")

                // A jumpType of 0 is changed to 1 before the redirect is checked or returned.
                val lastRedirect = gson.fromJson(decodeString, NewRedirect::class.java)?.also {
                    if (it.jumpType == 0) it.jumpType = 1
                }

                // The clipboard is cleared as soon as a redirect parses, even if it then proves
                // too old, so the same content is not read again.
                if (lastRedirect != null) {

                    // 重置剪贴板
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("", "")
                    )

                    // The window is 1000 × 60 × 90 = 5,400,000 ms, or 90 minutes; a redirect
                    // stamped 100 minutes ago fails this check, and null is returned.
                    if ((System.currentTimeMillis() - lastRedirect.time.secondsToMillis()) <= (1000 * 60 * 90)) {
                        return lastRedirect
                    }
                }
            } catch (e: Exception) {
                logDebug("findClipBoardDeepLink", "${e.javaClass.simpleName}:${e.message}")
            }
        }
    }

    return null
}
