/*
 * Robolectric tests of the account page that run against a stub backend. Each test seeds a user on
 * the shared BackendServer, logs in with loginEarlier, drives the screens with taps, then polls
 * with settleUntil until the server and the device agree. The @Before hook points the API at the
 * same base before every test, and @AfterClass stops the server. Tests run in name order, and each
 * uses its own phone number because seeded users stay on the server between tests.
 */
package com.renrorel.german.ui.me

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.dialog.AskDialog
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account page (jobs 1 and 20): renaming the user; log-out ends the session on the device and the server stops taking its token. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MyInfoActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    @Test
    fun logoutEndsTheSessionHereAndAtTheServer() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        val prefs = MyApp.instance.getSharedPreferences("main_config", Context.MODE_PRIVATE)
        // The stored "token" preference is a JSON object whose "token" field holds the raw token,
        // which is kept so the server can be asked about it after log-out.
        val token = JSONObject(prefs.getString("token", "")!!).getString("token")

        val screen = Robolectric.buildActivity(MyInfoActivity::class.java, Intent(MyApp.instance, MyInfoActivity::class.java)).setup().get()
        screen.findViewById<View>(R.id.exitLayout).performClick()
        // This gives the exit tap time to show the AskDialog, which is then found by its class's
        // simple name as tag.
        settle(200)
        val ask = screen.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as DialogFragment
        ask.dialog!!.findViewById<View>(R.id.sure).performClick()

        // A null userIdOf means the server no longer maps the token to a user.
        assertTrue("the server drops the token", settleUntil { server.userIdOf(token) == null })
        assertTrue(settleUntil { prefs.getString("token", null) == null })
        assertNull(prefs.getString("user", null))
    }

    /** The name row's new name reaches the server, and the row and the me page's header show it. */
    @Test
    fun theNameRowRenamesTheUser() {
        val ada = server.seedUser("13800000002", "secret", "Ada")
        loginEarlier(base, "13800000002", "secret")
        // The me page is built before the rename, so its header must update while it is already
        // open.
        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val screen = Robolectric.buildActivity(MyInfoActivity::class.java, Intent(MyApp.instance, MyInfoActivity::class.java)).setup().get()
        screen.findViewById<View>(R.id.nicknameLayout).performClick()
        // The name screen is built from the intent the nickname row's tap started, with whatever
        // extras it carries.
        val name = Robolectric.buildActivity(MyNameActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        name.findViewById<EditText>(R.id.nameEdit).setText("Ada Lovelace")
        name.findViewById<View>(R.id.descLayout).performClick()

        assertTrue("the server holds the new name", settleUntil { server.db.users.getValue(ada.id).nickname == "Ada Lovelace" })
        assertTrue("the name row shows it", settleUntil { screen.findViewById<TextView>(R.id.nickname).text.toString() == "Ada Lovelace" })
        // The first row of the list may not be laid out yet, so the chain is null-safe and the
        // check is polled.
        val header = { me.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)?.findViewById<TextView>(R.id.name)?.text?.toString() }
        assertTrue("the me page shows it, got ${header()}", settleUntil { header() == "Ada Lovelace" })
    }
}
