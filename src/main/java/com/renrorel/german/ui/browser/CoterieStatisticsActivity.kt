/*
 * Shows a statistics page for one coterie in a WebView, with toolbar text taken from the cached
 * coterie. startUp passes the page URL and the coterie id as extras. onCreate reads them, binds
 * the WebView through WebViewController with this activity as the BrowserCallback, fills the
 * toolbar and then loads the URL. updateTitle overwrites the middle title with page titles, and
 * onBackPressed uses that title text to choose between going back in history and closing.
 */
package com.renrorel.german.ui.browser

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import kotlinx.android.synthetic.main.activity_coterie_statistics.*

class CoterieStatisticsActivity : AppBaseActivity(), BrowserCallback {
    private var loading: Boolean = false
    private var url = ""
    // Coterie id used to look up the cached coterie; empty when the extra is absent.
    private var circleId = ""
    private lateinit var mWebViewConfig: WebViewController

    companion object {
        val launcher: Companion get() = this
        /**
         * A null activity turns both calls into no-ops, so nothing starts.
         */
        fun startUp(activity: Activity?, url: String?, identifier: String) {
            val intent = Intent(activity, CoterieStatisticsActivity::class.java)
            intent.putExtra(Config.BROWSER_URL, url)
            intent.putExtra(KeyConstants.keys.coterieId(),identifier)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(intent)
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }


    override fun updateTitle(title: String, isloading: Boolean) {
        midTitle.text = title;
    }

    override fun onPageStarted() {
        loading = true

    }

    override fun onPageFinished(): Boolean {
        loading = false
        return true
    }

    override fun showFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        return false
    }

    override fun onPageError() {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntentExtras(intent)
    }

    private fun readIntentExtras(intent: Intent?) {
        intent ?: return

        // Missing extras fall back to empty strings rather than null.
        this.url = intent.getStringExtra(Config.BROWSER_URL) ?: ""
        this.circleId = intent.getStringExtra(KeyConstants.keys.coterieId()) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_statistics)

        readIntentExtras(intent)

        mWebViewConfig = WebViewController(this, progressBar, this)
        mWebViewConfig.bindWebView(mWebView)

        clearFloatAudio()
        mWebView.loadUrl(url)
    }

    private fun clearFloatAudio() {
        // The toolbar is filled only when the coterie is found in SingleCoterieCache; otherwise
        // the title, navigation icon and subtitle are left untouched.
        val response = SingleCoterieCache.instance.getCoterie(circleId)
        if (response != null) {
            val title1 =  midTitle.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
            title1.text = string(R.string.space_count)
            toolbar.setNavigationIcon(this.getSvgDrawable(R.drawable.svg_back_dark))
            toolbar.setNavigationOnClickListener { onBackPressed() }
            // The subtitle shows the space name only when both space and its name are non-null.
            val subTitle =response?.space
            subTitle?.let {space->
                space.name?.let {
                    midSubTitle.text = it
                }
            }
        }
    }

    // While the middle title still reads the space_count text set in clearFloatAudio, back closes
    // the activity even if the WebView has history. Once updateTitle has replaced that text, back
    // steps through history until none is left.
    override fun onBackPressed() {
        if (mWebView.canGoBack()) {
            if (midTitle.text.toString() != string(R.string.space_count)) {
                mWebView.goBack()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    // Plays the reverse of the slide used by startUp.
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWebView.onPause()
    }

    // Child views are removed before the WebView is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        mWebView.removeAllViews()
        mWebView.destroy()
    }
}
