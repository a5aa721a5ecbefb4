/*
 * Events a browser host receives from the WebView wiring: title changes, file-chooser requests,
 * and page start, finish and error.
 */
package com.renrorel.german.ui.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Callback interface for WebViewController to communicate with its host
 */
interface BrowserCallback {
    /**
     * isPageNoFound is true when an empty page title was replaced by the URL.
     */
    fun updateTitle(title: String, isPageNoFound: Boolean)
    fun showFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean
    fun onPageError()
    fun onPageStarted()
    fun onPageFinished(): Boolean
}
