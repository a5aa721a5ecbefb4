/*
 * Links web page loading to the swipe-refresh spinner in the setting tip layout: the spinner turns
 * on when a page starts and off when it finishes, and the other events do nothing.
 */
package com.renrorel.german.widget.dialog

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.renrorel.german.ui.browser.BrowserCallback
import kotlinx.android.synthetic.main.dialog_setting_tip.view.*

class RefreshCallback(val view: View) : BrowserCallback {
    override fun onPageStarted() {
        // The view must be inflated from dialog_setting_tip, because the synthetic refresh lookup
        // reads that layout.
        view.refresh.isRefreshing = true
    }


    override fun onPageError() {
    }

    override fun showFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        it: WebChromeClient.FileChooserParams?
    ): Boolean {
        return false
    }

    override fun onPageFinished(): Boolean {
        // This runs only on finish, so the spinner stays on until onPageFinished is called.
        view.refresh.isRefreshing = false
        return true
    }

    override fun updateTitle(title: String, isReceived: Boolean) {
    }

}
