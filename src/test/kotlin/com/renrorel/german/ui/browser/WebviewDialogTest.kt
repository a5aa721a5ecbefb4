/*
 * The WebviewDialog is shown in a bare AppCompatActivity with its url and coterieId set, and its
 * bridge's payToken is called as the page would call it. Tags in the host's fragment manager mark
 * the flow: "payDialog" must show, and its OK tap must bring up "rechargeDialog" because Ada holds
 * no coins. The WebView's shadow then shows whether confirmPay was evaluated.
 */
package com.renrorel.german.ui.browser

import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 23, the page's payment through the bridge: without coins the user is sent to recharge and the page is not told it was paid. */
@RunWith(RobolectricTestRunner::class)
class WebviewDialogTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun pagePaymentWithoutCoinsGoesToRechargeAndIsNotConfirmed() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = WebviewDialog.newInstance().apply { url = "$base/files/live"; coterieId = id }
        page.show(host.supportFragmentManager, "web")
        // The dialog's view exists only after the transaction runs on the main looper, and
        // requireView needs it.
        settle(300)
        val web = shadowOf(page.requireView().findViewById<WebView>(R.id.mWebView))

        (web.getJavascriptInterface("webViewApp") as BrowserJsBridge).payToken(100)
        // Waits for the dialog itself to show, not just for its fragment to be added.
        assertTrue("the payment opens", settleUntil { (host.supportFragmentManager.findFragmentByTag("payDialog") as? DialogFragment)?.dialog?.isShowing == true })
        val pay = host.supportFragmentManager.findFragmentByTag("payDialog") as DialogFragment
        settle(600)
        pay.requireView().findViewById<View>(R.id.payDialogOk).performClick()

        assertTrue("the recharge opens", settleUntil { host.supportFragmentManager.findFragmentByTag("rechargeDialog") != null })
        // Only the most recent script evaluated is compared.
        assertNotEquals("javascript:confirmPay();", web.lastEvaluatedJavascript)
    }
}
