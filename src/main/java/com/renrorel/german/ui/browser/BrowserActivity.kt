/*
 * Hosts a web page in a WebView, with a toolbar and a bottom bar for back, forward, share and
 * opening in the system browser. onCreate reads the URL extra and hands the WebView to
 * WebViewController. WebViewController calls back into this activity through BrowserCallback as
 * pages start and finish, and those callbacks flip the loading flag and swap the toolbar and
 * navigation icons. The loading flag is shared with the right toolbar icon, which stops loading
 * while it is true and reloads otherwise. Pages can copy text to the clipboard through
 * ClipboardBridge, which is registered as a JavaScript object.
 */
package com.renrorel.german.ui.browser

import com.renrorel.german.R.id as ViewIds
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_browser.*
import kotlinx.android.synthetic.main.activity_browser.view.*

class BrowserActivity : AppBaseActivity(), BrowserCallback {
    // True between onPageStarted and onPageFinished; it decides whether a tap on the right toolbar
    // icon stops loading or reloads.
    private var loading: Boolean = false
    // URL from the launch intent; it is loaded once in onCreate and reused by the share and
    // system-browser buttons.
    private var url = ""
    private lateinit var webViewConfigurator: WebViewController

    companion object {
        /**
         * Returns the companion itself, so callers can write BrowserActivity.launcher.start(...).
         */
        val launcher: Companion get() = this
        /**
         * Returns without launching when url is null. A non-null isTitleVisible travels as the
         * "value" extra, and onCreate then switches the toolbar to a plain title showing that
         * text.
         */
        fun start(
            context: Context,
            url: String?,
            isTitleVisible: String? = null,
        ) {
            url ?: return
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(Config.BROWSER_URL, url)
            intent.putExtra("value", isTitleVisible)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The slide-in transition is applied only when the caller is an Activity, because
            // overridePendingTransition is an Activity method.
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivity(intent)
                context.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }

        /**
         * Registered in onCreate under the name webViewApp, so page script calls
         * webViewApp.copyH5(text); only methods annotated with JavascriptInterface are visible to
         * scripts.
         */
        class ClipboardBridge(private val ctx: Context) {
            @JavascriptInterface
            fun copyH5(str: String) {
                // Puts the text on the system clipboard, then shows the localized copy-success
                // toast.
                val cmb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.setText(str)
                val toastStr = ctx.getString(R.string.copy_success)
                ToastUtils.show(toastStr)
            }
        }
    }

    // Only the title text is used; isloading is ignored here.
    override fun updateTitle(title: String, isloading: Boolean) {
        val title1 = toolbar.findViewById<AppCompatTextView>(ViewIds.midTitle)
        title1.text = title;
    }

    // While loading, the right icon shows the close drawable, which matches its click handler that
    // stops loading.
    override fun onPageStarted() {
        loading = true
        val rightIcon = toolbar.findViewById<AppCompatImageView>(ViewIds.righIcon)
        rightIcon.background = getSvgDrawable(this, R.drawable.svg_browser_close)
    }

    // Restores the refresh icon and sets the back and forward icons to enabled or greyed according
    // to WebView history; the buttons stay clickable and check history again on tap.
    override fun onPageFinished(): Boolean {
        loading = false
        val righIcon = toolbar.findViewById<AppCompatImageView>(ViewIds.righIcon)
        righIcon.background = getSvgDrawable(this, R.drawable.svg_browser_refresh)

        if (mWebView.canGoBack()) {
            ivBack.background = getSvgDrawable(this, R.drawable.svg_browser_back)
        } else {
            ivBack.background = getSvgDrawable(this, R.drawable.svg_browser_back_disabled)
        }
        if (mWebView.canGoForward()) {
            ivForward.background = getSvgDrawable(this, R.drawable.svg_browser_forward)
        } else {
            ivForward.background = getSvgDrawable(this, R.drawable.svg_browser_forward_disabled)
        }
        return true
    }

    override fun showFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returns false for every file chooser request; no picker is opened here.
        return false
    }

    override fun onPageError() {
    }

    // Only the stored URL changes here; the WebView is not reloaded, but share and open-in-browser
    // use the new value.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readUrlFromIntent(intent)
    }

    // Called from onCreate and onNewIntent. A null intent leaves url unchanged, and an intent
    // without the URL extra throws at the non-null assertion.
    private fun readUrlFromIntent(intent: Intent?) {
        intent ?: return
        url = intent.getStringExtra(Config.BROWSER_URL)!!
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // Must run before loadUrl below, which reads url.
        readUrlFromIntent(intent)

        // The activity serves both as the context and as the BrowserCallback that receives page
        // events.
        webViewConfigurator = WebViewController(this, progressBar, this)
        webViewConfigurator.bindWebView(mWebView)
        mWebView.addJavascriptInterface(
            ClipboardBridge(this),
            "webViewApp"
        )
        clearFloatAudio()
        setupNavigationButtons()
        mWebView.loadUrl(url)
        back.setOnClickListener { finish() }
        // Title-only mode: a non-null "value" extra shows bitTitle with that text and the back
        // arrow, and hides the right icon, the middle title and leftDesc.
        val intent2 = intent
        if (intent2 != null) {
            val kongjian = intent2.getStringExtra("value")
            if (null != kongjian) {
                bitTitle.visibility = View.VISIBLE
                bitTitle.text = kongjian
                back.visibility = View.VISIBLE
                righIcon.visibility = View.GONE
                midTitle.visibility = View.GONE
                leftDesc.visibility = View.GONE
            }
        }
    }

    // Sets up the toolbar: leftDesc finishes the activity, and the right icon starts as close and
    // toggles between stopLoading and reload based on the loading flag.
    private fun clearFloatAudio() {
        val leftDesc = toolbar.findViewById<AppCompatTextView>(ViewIds.leftDesc)
        leftDesc.text = string(R.string.finish)
        leftDesc.setOnClickListener { finish() }
        toolbar.righIcon.background = this.getSvgDrawable(R.drawable.svg_browser_close)
        toolbar.righIcon.setOnClickListener {
            if (loading) {
                mWebView.stopLoading()
            } else {
                mWebView.reload()
            }
        }
    }

    private fun setupNavigationButtons() {
        // Both icons start disabled until onPageFinished checks the history.
        ivBack.background = getSvgDrawable(this, R.drawable.svg_browser_back_disabled)
        ivForward.background = getSvgDrawable(this, R.drawable.svg_browser_forward_disabled)
        goBack.setOnClickListener{
            if(mWebView.canGoBack()){
                mWebView.goBack()
            }
        }
        goForward.setOnClickListener{
            if(mWebView.canGoForward()){
                mWebView.goForward()
            }
        }
        // Shares url as plain text through the system chooser.
        goShare.setOnClickListener{
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            val shareIntent = Intent.createChooser(sendIntent, string(R.string.share))
            startActivity(shareIntent)
        }
        // Hands url to whichever app handles ACTION_VIEW for it.
        goSystemBrowser.setOnClickListener{
            val intent =Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
            }
            startActivity(intent)
        }
    }

    // Walks back through WebView history first and closes the activity only when there is none.
    override fun onBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                finish()
            }
        }

    // Every finish path plays the reverse of the slide used by start.
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    // Forwards the lifecycle so the WebView pauses and resumes together with the activity.
    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWebView.onPause()
    }

    // Child views are removed before destroy releases the WebView.
    override fun onDestroy() {
        super.onDestroy()
        mWebView.removeAllViews()
        mWebView.destroy()
    }
}
