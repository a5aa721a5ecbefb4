/*
 * Runs BrowserActivity under Robolectric against a local backend server. Each test launches the
 * browser through its own start(), builds the activity from the intent recorded on the
 * application's shadow, and inspects the WebView through its shadow. Each test instance gets its
 * own server, which is stopped after the test.
 */
package com.renrorel.german.ui.browser

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 23, web pages: a link opens in the in-app browser, and the page copies a text through the app's bridge. */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    private val server = BackendServer()
    /**
     * The URL prefix that serve returns for this server; the tests treat pages under it as the
     * app's own.
     */
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun linkOpensInTheBrowserAndThePageCopiesAText() {
        val app = MyApp.instance
        BrowserActivity.start(app, "$base/files/help")
        // The launch is read back from the application's shadow and used to build and set up the
        // activity.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = shadowOf(browser.findViewById<WebView>(R.id.mWebView))
        assertEquals("$base/files/help", web.lastLoadedUrl)

        (web.getJavascriptInterface("webViewApp") as BrowserActivity.Companion.ClipboardBridge).copyH5("Kapitel 3")
        // After copyH5 is called on the object registered as webViewApp, the system clipboard must
        // hold exactly the copied string.
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Kapitel 3", clip.text.toString())
    }

    private fun open(url: String): WebView {
        BrowserActivity.start(MyApp.instance, url)
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(MyApp.instance).nextStartedActivity).setup().get()
        // onPageStarted is called by hand, so the client's page-start handling, such as setting
        // the user agent checked below, runs for the given URL.
        return browser.findViewById<WebView>(R.id.mWebView).also { shadowOf(it).webViewClient.onPageStarted(it, url, null) }
    }

    /** Logged in, the session token rides in the user agent to the app's own page only, not to a linked site. */
    @Test
    fun theTokenGoesToTheAppsOwnPagesOnly() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        // The two !! make the test fail at once if the login left no token.
        val token = SessionStore.token!!.token!!
        // The app's own page must carry "uvwToken/<token>" in the user agent, while a page on
        // another host must not contain the token anywhere in it.
        assertTrue(open("$base/files/help").settings.userAgentString.contains("uvwToken/$token"))
        assertFalse(open("https://example.org/news").settings.userAgentString.contains(token))
    }

    /** A page with a bad certificate is not shown, even when the user taps "Sure" on the warning. */
    @Test
    fun aBadCertificateIsNotAccepted() {
        val web = open("https://example.org/news")
        var proceeded = false
        // The handler only records whether proceed was called, and cancel does nothing.
        val handler = object : SslErrorHandler() { override fun proceed() { proceeded = true }; override fun cancel() {} }
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://example.org/news"))
        // The positive button is tapped and the main looper drained, so any proceed queued by the
        // tap would run before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(proceeded)
    }
}
