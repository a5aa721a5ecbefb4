/*
 * Shows the splash screen, folds any clipboard deep link into the launch intent as a push payload,
 * then requests storage permissions before moving on to the home screen. On Android Q and later
 * the flow starts from the app icon's click handler, which is triggered programmatically 100 ms
 * after creation; older versions start it directly. Once permissions are granted, home opens after
 * 600 ms while a background job may initialize the device id in the main process. A refusal shows
 * a dialog whose buttons both end the activity.
 */
package com.renrorel.german

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.renrorel.german.extension.findClipBoardDeepLink
import com.renrorel.german.extension.string
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.Skip
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.SessionEvent
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.DeviceIdInitializer
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.putBoolean
import com.renrorel.german.widget.dialog.AskDialog
import com.netease.nimlib.sdk.util.NIMUtil
import com.werb.azure.Azure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<AppCompatImageView>(R.id.appIcon).setOnClickListener {
                onPageError()
            }
            // Continue via a simulated click shortly after the window is shown
            lifecycleScope.launch(Dispatchers.Main) {
                delay(100)
                findViewById<AppCompatImageView>(R.id.appIcon).performClick()
            }
        } else {
            onPageError()
        }
    }


    /**
     * A push extra already on the intent takes priority; the clipboard link is used only when none
     * exists. The stored value is JSON whose skip field itself holds a JSON string, e.g. a Skip
     * with deeplink set to the jumpUrl.
     */
    private fun onPageError() {
        val deepLink = this.findClipBoardDeepLink()
        deepLink?.let { redirect ->
            if (intent.getStringExtra(KeyConstants.ExtraKeys.pushExtraKey) == null) {
                val gson = Gson()
                val notify = PushNotify().apply {
                    skip = gson.toJson(Skip(deeplink = redirect.jumpUrl))
                }
                intent.putExtra(KeyConstants.ExtraKeys.pushExtraKey, gson.toJson(notify))
            }
        }
        requestStoragePermission(intent)
    }

    /**
     * The new intent is passed straight through without replacing the activity's own intent, so
     * sessionEvent still sees the original one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        requestStoragePermission(intent)
    }

    /**
     * The subscribe callback runs once the permission result arrives; request() starts the prompt.
     */
    private fun requestStoragePermission(intent: Intent?) {
        Azure(this).permissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe { granted ->
            if (!granted) {
                AskDialog.newInstance().run {
                    title = string(this@SplashActivity, R.string.miss_permission)
                    sureClick(string(this@SplashActivity, R.string.me_setting)) {
                        openAppSettings()
                        finish()
                    }
                    cancelClick {
                        finish()
                    }
                    show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
                // Returning here skips both opening home and the device id job.
                return@subscribe
            }
            // A null intent opens nothing, but the device id job below still runs.
            intent?.let {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(600)
                    openHome(it)
                }
            }
            // Runs in parallel with the delayed home launch, so ordering between them is not
            // fixed.
            GlobalScope.launch(Dispatchers.IO) {
                if (NIMUtil.isMainProcess(this@SplashActivity)) {
                    var serial: String? = "unknown"
                    // Reading Build.SERIAL can throw; the value then stays "unknown".
                    try {
                        serial = Build.SERIAL
                    } catch (_: Exception) {
                    }
                    logDebug(
                        "GetDeviceId",
                        "before initDeviceId serial $serial   ${SessionStore.newUuidDeviceId} ----",
                        false
                    )
                    // Initializes only when no usable serial exists and no uuid id is stored, e.g.
                    // serial "unknown" with a null stored id.
                    if ((serial.isNullOrEmpty() || serial == "unknown") && SessionStore.newUuidDeviceId
                            .isNullOrEmpty()
                    ) {
                        DeviceIdInitializer.initialize()
                    }
                }
            }

        }.request()
    }

    /**
     * Every exit path, including both dialog buttons, fades out through these alpha animations.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.toast_anim_alpha_0_1,
            R.anim.toast_anim_alpha_1_0
        )
    }

    private fun openHome(intent: Intent) {
        // The flag is cleared before home is launched with the given intent.
        this.putBoolean(AppConfig.CoterieUtils.openHomeFlagKey(), false)
        NewHomeActivity.launchHome(this, intent)
    }

    /**
     * Delivered on the main thread; opens home with the activity's current intent when the feature
     * check passes and the session is not logged in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        if (isFeatureEnabled() && !event.isLogin()) {
            openHome(intent)
        }
    }

}
