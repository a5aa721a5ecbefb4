/*
 * Turns an incoming launch into a NewRedirect and then either routes it in place or hands it to
 * SplashActivity. The launch can be an OpenInstall wake-up, an https, circles or query-string
 * link, or a link found on the clipboard. When isOtherUIExisting is true, DeepLinkRouter handles
 * the link and delayFinish schedules a fallback finish. Otherwise SplashActivity starts with a
 * PushNotify JSON extra whose skip field wraps the link. When OpenInstall claims the intent, a
 * delayed clipboard check runs as well. finish cancels both pending jobs.
 */
package com.renrorel.german

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.fm.openinstall.OpenInstall
import com.fm.openinstall.listener.AppWakeUpAdapter
import com.fm.openinstall.model.AppData
import com.google.gson.Gson
import com.renrorel.german.extension.findClipBoardDeepLink
import com.renrorel.german.extension.isOtherUIExisting
import com.renrorel.german.model.NewRedirect
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.Skip
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putBoolean
import com.renrorel.german.widget.card.DeepLinkRouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ThirdLaunchActivity : AppBaseActivity() {

    /**
     * This callback holds the activity, and onDestroy clears the field so the activity no longer
     * keeps it.
     */
    private var wakeUpListener: AppWakeUpAdapter? = WakeUpCallback(this)
    private var finishJob:Job? = null
    private var splashJob:Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // If OpenInstall does not claim the intent, dealData parses the intent directly. Otherwise
        // the clipboard is read after a one-second delay.
        if(!OpenInstall.getWakeUp(intent,wakeUpListener)){
            intent?.apply {
                dealData(this)
            }
        }else{
            splashJob = lifecycleScope.launch(Dispatchers.Main) {
                delay(1000)
                // On Android 10 and later, the clipboard check runs through a programmatic click
                // on the app icon rather than by a direct call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    findViewById<AppCompatImageView>(R.id.appIcon).setOnClickListener {
                        findClickBoard()
                    }
                    findViewById<AppCompatImageView>(R.id.appIcon).performClick()
                }else{
                    findClickBoard()
                }
            }
        }
    }

    override fun finish() {
        splashJob?.cancel()
        finishJob?.cancel()
        super.finish()
    }

    /**
     * A clipboard link becomes a PushNotify whose skip field is JSON for Skip(deeplink = jumpUrl).
     * If no link is found, notify stays null.
     */
    private fun findClickBoard(){
        val gson = Gson()
        var redirect:NewRedirect? = findClipBoardDeepLink()
        var notify:PushNotify? = null
        if (redirect!=null) {
            notify = PushNotify()
            notify.skip = gson.toJson(Skip(deeplink = redirect.jumpUrl))
        }
        if (isOtherUIExisting()) {
            redirect?.apply {
                DeepLinkRouter(this@ThirdLaunchActivity)
                    .handleDeepLink(this.jumpUrl) {
                        this@ThirdLaunchActivity.finish()
                    }
                delayFinish()
            }?: let {
                finish()
            }
        } else {
            val intent = Intent(this@ThirdLaunchActivity, SplashActivity::class.java)
            notify?.apply {
                intent.putExtra(KeyConstants.PUSH_NOTIFY, gson.toJson(this))
            }
            // SplashActivity starts either way, but it gets the notify extra only when a link was
            // found.
            startActivity(intent)
            finish()
        }
    }

    /**
     * Cancelling first keeps a single timer, so finish runs 3000 ms after the latest call unless
     * finish has already run and cancelled it.
     */
    private fun delayFinish(){
        finishJob?.cancel()
        finishJob = lifecycleScope.launch(Dispatchers.Main) {
            delay(3000)
            finish()
        }
    }

    internal class WakeUpCallback(private val activity:ThirdLaunchActivity) :  AppWakeUpAdapter(){
        override fun onWakeUp(data: AppData?) {
            var redirect:NewRedirect? = activity.findClipBoardDeepLink()
            val gson = Gson()
            // The wake-up data string is parsed as NewRedirect JSON, and this result replaces the
            // clipboard value.
            redirect = gson.fromJson(data?.data, NewRedirect::class.java)
            // This is the same jumpType normalization that dealData's circles branch applies.
            if (redirect.jumpType == 0){
                redirect.jumpType = 1
            }

            val notify = PushNotify()

            notify.skip = gson.toJson(Skip(deeplink = redirect.jumpUrl))

            if (activity.isOtherUIExisting()) {
                DeepLinkRouter(activity)
                    .handleDeepLink(redirect.jumpUrl) {
                        activity.finish()
                    }
                activity.delayFinish()
            } else {
                // Unlike findClickBoard, this launch always carries the notify extra.
                val intent = Intent(activity, SplashActivity::class.java).apply {
                    putExtra(KeyConstants.PUSH_NOTIFY, gson.toJson(notify))
                }
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    /**
     * The when checks its branches in order and stops at the first match, so an IDENTIFIER extra
     * takes priority over any data URI.
     */
    private fun dealData(intent:Intent){
        val gson = Gson()

        val intent1 = Intent(this@ThirdLaunchActivity, SplashActivity::class.java)

        var newRedirect:NewRedirect? = null

        this.putBoolean(AppConfig.LAUNCH_FLAG, false)

        var identifier = intent.getStringExtra(AppConfig.IDENTIFIER) ?: ""
        var postId = ""

        when {
            identifier.isNotEmpty() -> {}
            // Elvis binds tighter than ==, so when the data URI or its scheme is missing, this
            // comparison is simply false.
            intent.data?.scheme ?: "" == "https" -> {
                // The whole https URL becomes a redirect of jumpType 1 and the deeplink for the
                // notify extra.
                newRedirect = NewRedirect(1, intent.data.toString())
                intent1.putExtra(
                    KeyConstants.PUSH_NOTIFY,
                    gson.toJson(
                        PushNotify().apply {
                            skip = gson.toJson(Skip(deeplink = intent.data.toString()))
                        }
                    )
                )
            }
            intent.data?.scheme ?: "" == "circles" && intent.data?.host == "deeplink" && intent.data?.getQueryParameter("link") != null -> {
                val decodeString = String(
                    android.util.Base64.decode(
                        intent
                            .data!!.getQueryParameter("link"),
                        android.util.Base64.DEFAULT
                    )
                )

                logDebug("findClipBoardDeepLink", "decodeString:$decodeString")

                newRedirect = gson.fromJson(decodeString, NewRedirect::class.java)
                if (newRedirect!=null){
                    if (newRedirect.jumpType == 0){
                        newRedirect.jumpType = 1
                    }
                    intent1.putExtra(
                        KeyConstants.PUSH_NOTIFY,
                        gson.toJson(
                            PushNotify().apply {
                                skip = gson.toJson(Skip(deeplink = newRedirect.jumpUrl))
                            }
                        )
                    )
                }

            }
            // Example: ?identifier=abc&topic=42 gives identifier "abc" and postId "42".
            intent.data?.query?.isBlank() == false -> {
                identifier = intent.data?.getQueryParameter("identifier") ?: ""
                postId = intent.data?.getQueryParameter("topic") ?: ""
            }
        }

        // At most one of these two extras gets a non-null value. For "abc" with topic "42",
        // POST_PATH is "abc/post/42" and IDENTIFIER is null. With identifier alone, only
        // IDENTIFIER is set. With no identifier, both are null.
        intent1.putExtra(AppConfig.IDENTIFIER, identifier.takeIf{it.isNotEmpty() && postId.isEmpty()})
        intent1.putExtra(AppConfig.POST_PATH, "$identifier/post/$postId".takeIf{identifier.isNotEmpty() && postId.isNotEmpty()})

        // This logs every extra that will be forwarded, as a debug trace.
        intent1.extras?.apply extras@{
            this.keySet()?.apply {
                forEach {
                    logDebug(msg = "$it-------${this@extras.get(it)}")
                }
            }
        }
        // With another UI open, a parsed redirect is routed in place. Otherwise NewHomeActivity
        // receives intent1's extras. In both cases the 3-second fallback finish is scheduled.
        if (isOtherUIExisting()) {
            newRedirect?.apply {
                DeepLinkRouter(this@ThirdLaunchActivity)
                    .handleDeepLink(newRedirect.jumpUrl) {
                        this@ThirdLaunchActivity.finish()
                    }
            } ?: NewHomeActivity.startWithDeepLink(this, extras = intent1.extras)

            delayFinish()
        } else {
            startActivity(intent1)
            finish()
        }
    }


    /**
     * Clearing this field drops the reference to WakeUpCallback, which points back at this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        wakeUpListener = null
    }
}
