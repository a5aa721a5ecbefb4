/*
 * Routes a WebView's page lifecycle, load errors, SSL problems and link clicks to the owning
 * WebViewController. Each page start first refreshes the token in the user agent through the
 * controller and then notifies the controller's callback. Links are split by scheme between the
 * WebView itself and other apps.
 */
package com.renrorel.german.ui.browser

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.logDebug

/**
 * Custom WebViewClient to handle WebView events and callbacks
 */
class BrowserWebViewClient(
    private val webView: WebView,
    private val controller: WebViewController,
    private val boundWebView: WebView
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // This runs before the callback so that the user agent already matches the new URL's host.
        // It uses the constructor's WebView, not the view argument.
        controller.setTokenFor(webView, url)
        super.onPageStarted(view, url, favicon)
        controller.callback?.onPageStarted()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        controller.callback?.onPageFinished()
    }

    /**
     * Both buttons cancel the request, so a page with a certificate error never proceeds. Back
     * also steps back in history when there is any.
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val builder = AlertDialog.Builder(controller.context)
        builder.setTitle(controller.context.string(R.string.warning))
        builder.setMessage(controller.context.string(R.string.webview_warning))
        builder.setNegativeButton(
            controller.context.string(R.string.back)
        ) { dialog: DialogInterface?, which: Int ->
            handler.cancel()
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
        builder.setPositiveButton(controller.context.string(R.string.sure)) { dialog: DialogInterface?, which: Int ->
            handler.cancel()
        }
        builder.create().show()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        controller.callback?.onPageError()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri: Uri? = Uri.parse(url)
        val scheme = uri?.getScheme() ?: ""
        // This matches on the raw URL text, not the parsed scheme.
        if (url.startsWith("tel")) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.setData(Uri.parse(url))
            view.context.startActivity(intent)
        } else if (scheme.startsWith("http")) {
            return false
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                controller.context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                logDebug(
                    "WebView",
                    "shouldOverrideUrlLoading urlParse=$uri"
                )
            }
        }
        return true
    }
}
