/*
 * Sets up a WebView and wires its events back to a BrowserCallback and an optional progress bar.
 * bindWebView must run first. It enables scripts and storage, appends app version, platform and
 * dark-mode tags to the user agent, and installs a download listener, a chrome client and a
 * BrowserWebViewClient. That client calls setTokenFor on each page start, which keeps a token at
 * the end of the user agent only while the URL's host is one of the listed app hosts.
 */
package com.renrorel.german.ui.browser

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.renrorel.german.extension.isDarkMode
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.logDebug
import java.lang.reflect.Method

/**
 * Configures a WebView and forwards its events to a [BrowserCallback] and an optional progress bar.
 */
class WebViewController(
    internal val context: Context,
    private val progressBar: ProgressBar?,
    internal val callback: BrowserCallback?
) {
    private var webView: WebView? = null
    
    /**
     * Setup and configure the WebView with all necessary settings
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun bindWebView(webView: WebView) {
        this.webView = webView
        this.webView?.apply {
            settings.apply {
                javaScriptEnabled = true
                setSupportZoom(false)
                blockNetworkImage = false
                builtInZoomControls = false
                displayZoomControls = false
                useWideViewPort = true
                domStorageEnabled = true
                databaseEnabled = true
                setAppCachePath(this@WebViewController.context.applicationContext.cacheDir.absolutePath)
                cacheMode = WebSettings.LOAD_DEFAULT
                setAppCacheEnabled(true)
                // These tags are computed once, at bind time, so a later dark-mode switch leaves
                // them unchanged. They sit before any token, so setTokenFor can cut at the token
                // marker without losing them.
                userAgentString +=
                    " uvwAppVersion/" + context.packageManager.getPackageInfo(webView.context.packageName, 0)?.versionName +
                    " uvwPlatform/android" +
                    " uvwDarkMode/${if (context.isDarkMode()) 1 else 0}"
            }
            
            // Enable debugging in non-release builds
            if (!AppUrlConfig.isPublish() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            
            // The WebView does not save downloads here. The URL is handed to an ACTION_VIEW
            // intent, and a failure is only printed.
            setDownloadListener(object : DownloadListener {
                override fun onDownloadStart(
                    url: String?,
                    userAgent: String?,
                    contentDisposition: String?,
                    mimetype: String?,
                    contentLength: Long
                ) {
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        this@WebViewController.context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // At 100 the bar is hidden. Any lower value shows it again and sets its
                    // progress, so a new load after a finished one brings the bar back.
                    if (newProgress == 100) {
                        progressBar?.visibility = View.GONE
                    } else {
                        if (progressBar?.visibility == View.GONE) {
                            progressBar?.visibility = View.VISIBLE
                        }
                        progressBar?.progress = newProgress
                    }
                    super.onProgressChanged(view, newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // With no title, the page URL is passed instead, and the flag is true when a
                    // view was given. A real title is always passed with false.
                    if (title.isNullOrEmpty()) {
                        callback?.updateTitle(view?.url ?: "", view != null)
                    } else {
                        callback?.updateTitle(title, false)
                    }
                }
                
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // With no callback, the chooser is declined by returning false.
                    return callback?.showFileChooser(filePathCallback, fileChooserParams) ?: false
                }
            }
            
            // Inside apply, this is the WebView itself, so the client receives the same WebView
            // twice.
            webViewClient = BrowserWebViewClient(this, this@WebViewController, webView)
            try {
                // getMethod throws instead of returning null when the method is missing, so that
                // case ends in the catch and is logged there.
                var method: Method? = WebSettings::class.java.getMethod(
                    "setMixedContentMode",
                    Int::class.javaPrimitiveType
                )
                if (method == null) {
                    logDebug("Error getting setMixedContentMode method")
                } else {
                    method.invoke(
                        settings,
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    )
                    logDebug("Successfully set MIXED_CONTENT_COMPATIBILITY_MODE")
                }
            } catch (e: Exception) {
                logDebug("Error calling setMixedContentMode: " + e.message)
            }
        }
    }

    /**
     * The session token rides in the user agent only on the app's own hosts; changed while a page
     * starts, the user agent makes the WebView load that page again with it.
     */
    internal fun setTokenFor(view: WebView, url: String?) {
        val hosts = AppUrlConfig.run { listOf(getHost(), getAppHost(), uvwAppHost, getH5Host(), getWebHost(), getShareHost(), getAltShareHost()) }
        // substringBefore returns the whole string when the marker is absent, so a first call
        // keeps the agent as it is. Example: "UA uvwPlatform/android uvwToken/abc" becomes "UA
        // uvwPlatform/android".
        val agent = view.settings.userAgentString.substringBefore(" uvwToken/")
        // On a listed host, the session token is appended, or the visitor token when there is no
        // session token. Any other host leaves the agent with no token.
        view.settings.userAgentString = if (Uri.parse(url ?: "").authority in hosts) "$agent uvwToken/${SessionStore.token?.token ?: AppUrlConfig.visitorToken}" else agent
    }
}
