/*
 * BrowserActivity.start is called with the application context, and the intent it starts is taken
 * from the application's shadow to build the browser. The WebView's shadow then shows the loaded
 * URL and exposes the object registered as "webViewApp", whose copyH5 is called directly, as the
 * page would call it.
 */
package com.renrorel.german.ui.browser

import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.serve
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 23, web pages: a link opens in the in-app browser, and the page copies a text through the app's bridge. */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun linkOpensInTheBrowserAndThePageCopiesAText() {
        val app = MyApp.instance
        BrowserActivity.start(app, "$base/files/help")
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // lastLoadedUrl records the URL passed to loadUrl, so the check holds without any page
        // being fetched.
        val web = shadowOf(browser.findViewById<WebView>(R.id.mWebView))
        assertEquals("$base/files/help", web.lastLoadedUrl)

        (web.getJavascriptInterface("webViewApp") as BrowserActivity.Companion.ClipboardBridge).copyH5("Kapitel 3")
        // The bridge's copy is read back from the system clipboard.
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Kapitel 3", clip.text.toString())
    }
}
