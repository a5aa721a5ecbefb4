package com.renrorel.german.widget.dialog

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tip sheet: a web page shown at the bottom of the screen. */
@RunWith(RobolectricTestRunner::class)
class SettingTipDialogTest {

    /** The page the sheet is given before it is shown is the one its web view loads. */
    @Test
    fun theWebViewLoadsThePageItIsGiven() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val tip = SettingTipDialog().apply { url = "http://127.0.0.1/tip" }
        tip.show(host.supportFragmentManager, "tip")
        settle(300)
        assertEquals("http://127.0.0.1/tip", shadowOf(tip.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
