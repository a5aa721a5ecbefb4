package com.renrorel.german.ui.me

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.dialog.AskDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The account page's log-out (jobs 1 and 20): the session ends on the device and the server stops taking its token. */
@RunWith(RobolectricTestRunner::class)
class MyInfoActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun logoutEndsTheSessionHereAndAtTheServer() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        val prefs = MyApp.instance.getSharedPreferences("main_config", Context.MODE_PRIVATE)
        val token = JSONObject(prefs.getString("token", "")!!).getString("token")

        val screen = Robolectric.buildActivity(MyInfoActivity::class.java, Intent(MyApp.instance, MyInfoActivity::class.java)).setup().get()
        screen.findViewById<View>(R.id.exitLayout).performClick()
        settle(200)
        val ask = screen.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as DialogFragment
        ask.dialog!!.findViewById<View>(R.id.sure).performClick()

        assertTrue("the server drops the token", settleUntil { server.userIdOf(token) == null })
        assertTrue(settleUntil { prefs.getString("token", null) == null })
        assertNull(prefs.getString("user", null))
    }
}
