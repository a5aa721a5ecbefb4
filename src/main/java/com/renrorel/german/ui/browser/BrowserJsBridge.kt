/*
 * Exposes methods that JavaScript in a WebView can call, turning each call into a native action on
 * the hosting activity: opening editors, profiles, live rooms and replays, a pay dialog or the
 * image picker, or finishing the page with a result. JSON arguments are parsed with
 * CoterieUtils.gson(), and parse errors are caught and dropped, so a bad payload does nothing.
 * @JavascriptInterface methods do not run on the main thread, so UI work goes through
 * runOnActivity, though several methods touch the activity directly. Hosting code reacts to theme
 * colour, right button, share and user home events by setting the four callback properties.
 */
package com.renrorel.german.ui.browser

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.loadJs as evaluateJavascript
import com.renrorel.german.extension.string
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.live.ReplayLiveActivity
import com.renrorel.german.ui.home.coterie.live.viewModel.accessLive
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.success
import com.renrorel.german.utils.warning
import com.renrorel.german.widget.dialog.PayDialog
import com.werb.azure.Azure

/**
 * Many methods cast context to AppCompatActivity or AppBaseActivity, while runOnActivity simply
 * skips its block when context is not an AppCompatActivity.
 */
class BrowserJsBridge(val context: Context, val coterieId: String?, val webView: WebView) {
    /**
     * Callbacks left null mean the matching page event is ignored; all except userHomeCallback are
     * invoked on the UI thread.
     */
    var themeColorCallback: ((ThemeColor) -> Unit)? = null
    var rightButtonCallback: ((RightButton) -> Unit)? = null
    var liveShareCallback: ((String) -> Unit)? = null
    var userHomeCallback: ((String) -> Unit)? = null

    @JavascriptInterface
    fun cutCover() {
        logDebug("jsParams", "cutCover")
        runOnActivity {
            // The picker starts only after the storage permission is granted; a denial does
            // nothing. The chosen image comes back to the activity under
            // RequestCodes.pickImageCode().
            Azure(it)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                        if (granted) {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            it.startActivityForResult(intent, RequestCodes.pickImageCode())
                            it.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
                        }
                    }.request()
        }
    }

    @JavascriptInterface
    fun liveContentDes(editDesc: String) {
        logDebug("jsParams", "liveContentDes:$editDesc")
        // A null coterieId is passed to the editor as an empty string.
        NewEditorActivity.start(context as AppCompatActivity,
                coterieId ?: "",
                RequestCodes.liveContentType(),
                editDesc,
                string(R.string.content_desc),
                hint = string(R.string.input_editor_live))
    }

    @JavascriptInterface
    fun guestDes(editDesc: String) {
        logDebug("jsParams", "guestDes:$editDesc")
        NewEditorActivity.start(context as AppCompatActivity,
                coterieId ?: "",
                RequestCodes.guestDescType(),
                editDesc,
                string(R.string.guest_desc),
                true,
                hint = string(R.string.input_editor_live))
    }

    @JavascriptInterface
    fun setUpRightButton(rightButtonStr: String) {
        logDebug("jsParams", "setUpRightButton:$rightButtonStr")
        try {
            // Parsing happens on the bridge thread, and only the callback is posted to the UI
            // thread.
            val rightButton = CoterieUtils.gson().fromJson(rightButtonStr, RightButton::class.java)
            runOnActivity { rightButtonCallback?.invoke(rightButton) }
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun onSuccessBackTrigger(successParamsStr: String) {
        logDebug("jsParams", "onSuccessBackTrigger:$successParamsStr")
        try {
            // A JSON literal null yields null here, so the activity finishes with RESULT_OK and no
            // data Intent; otherwise the caller reads the parsed object from the "successParams"
            // extra.
            val successParams = CoterieUtils.gson().fromJson(successParamsStr, SuccessParams::class.java)
            (context as AppCompatActivity).setResult(Activity.RESULT_OK, successParams?.let { s ->
                Intent().apply {
                    putExtra("successParams", s)
                }
            })
            context.finish()
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun backTrigger() {
        // Finishes with RESULT_OK but no data, so a caller can tell it apart from
        // onSuccessBackTrigger only by the missing extra.
        logDebug("jsParams", "backTrigger")
        (context as AppCompatActivity).setResult(Activity.RESULT_OK)
        context.finish()
    }

    @JavascriptInterface
    fun userHome(uid: String) {
        logDebug("jsParams", "userHome:$uid")
        // invoke returns Unit, which is non-null, so the fallback runs only when userHomeCallback
        // is null. The fallback opens the profile only if coterieId is set, and this callback runs
        // on the bridge thread.
        userHomeCallback?.invoke(uid) ?: run {
            if (coterieId != null) {
                val activity = context as AppCompatActivity
                ProfileActivity.launch(activity, coterieId, UserInfo().also {
                    it.id = uid
                })
            }
        }
    }

    @JavascriptInterface
    fun shareLive(liveId: String) {
        logDebug("jsParams", "shareLive:$liveId")
        runOnActivity { liveShareCallback?.invoke(liveId) }
    }

    @JavascriptInterface
    fun changeNavigationBarColor(themeColorStr: String) {
        // Logs a fixed label, not the received payload.
        logDebug("jsParams", "themeColorStr")
        try {
            val themeColor = CoterieUtils.gson().fromJson(themeColorStr, ThemeColor::class.java)
            runOnActivity { themeColorCallback?.invoke(themeColor) }
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun payToken(price: Int) {
        logDebug("jsParams", "payToken:$price")
        val context = this.context as AppCompatActivity
        // If the user is sent off to bind a phone, no pay dialog is created.
        if (context.redirectToBindPhoneIfNeeded()) return
        val dialog = PayDialog.newInstance()
        dialog.description = string(R.string.pay_dialog_tuo_ta_title)
        dialog.onPageError().price = price
        // After payment the dialog closes and the page's confirmPay() is run, so the page learns
        // of the payment only through this call.
        dialog.setOnPayCallback { coins, type ->
            dialog.dismiss()
            webView.evaluateJavascript("javascript:confirmPay();")
        }
        // The dialog is built on the bridge thread but shown on the UI thread.
        runOnActivity {
            val fragmentManager = it.supportFragmentManager
            dialog.show(fragmentManager, "payDialog")
        }
    }

    @JavascriptInterface
    fun showLiveRoom(liveId: String) {
        // Calls judged rapid by isRapidClick(1000) are dropped before anything else, logging
        // included.
        if (isRapidClick(1000)) return
        logDebug("jsParams", "showLiveRoom:$liveId")
        if (coterieId != null) {
            // The live room opens only when the cached coterie and its current member exist;
            // otherwise the call does nothing.
            SingleCoterieCache.instance.getCoterie(coterieId)?.me?.let {
                runOnActivity { context -> context.accessLive(coterieId, it.id, liveId) }
            }
        }
    }

    @JavascriptInterface
    fun showLiveReplay(liveId: String) {
        logDebug("jsParams", "showLiveReplay:$liveId")
        if (coterieId != null) {
            ReplayLiveActivity.start(context as AppBaseActivity, coterieId, liveId)
        }
    }

    @JavascriptInterface
    fun messageEmit(emitStr: String) {
        logDebug("jsParams", "messageEmit:$emitStr")
        try {
            val messageEmit = CoterieUtils.gson().fromJson(emitStr, MessageEmit::class.java)
            // A missing message does nothing, and a type matching neither EmitType name is
            // ignored.
            messageEmit.message?.let { message ->
                runOnActivity {
                    when (messageEmit.type) {
                        EmitType.success.name -> message.success()
                        EmitType.warning.name -> message.warning()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    @JavascriptInterface
    fun chooseGuest(choosedGuest: String) {
        logDebug("jsParams", msg = "choosedGuest:$choosedGuest")
        var userInfo: UserInfo? = null
        try {
            // A failed parse leaves userInfo null, so the selection screen still opens, just with
            // no preselected user.
            userInfo = CoterieUtils.gson().fromJson(choosedGuest, UserInfo::class.java)
        } catch (e: Exception) {
        }
        if (coterieId != null) {
            UserSelectActivity.start(context as AppCompatActivity,
                    coterieId,
                    userInfo?.let { listOf(it) },
                    UserSelectActivity.noneType)
        }
    }

    /**
     * 主线程
     * */
    private fun runOnActivity(b: (AppCompatActivity) -> Unit) {
        // Without an activity context the block is dropped silently, not queued.
        if (context is AppCompatActivity) {
            context.runOnUiThread { b(context) }
        }
    }
}
