/*
 * Exercises password login under Robolectric against a backend server per test, reading the
 * session back from the main_config preferences. typeAndLogin seeds one user and opens the
 * password screen with the country code and phone extras the phone screen passes. It then types a
 * password and taps login. A correct password must finish the screen with RESULT_OK and store user
 * and token, while a wrong one must show the server's message and store no token. The full chain
 * from the login screen must close all three screens and fill SessionStore.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.utils.Param
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: a phone + password login on the app's password screen, as InputPhoneNumActivity opens it. */
@RunWith(RobolectricTestRunner::class)
class LoginWithPwdActivityTest {

    private val server = BackendServer()
    private val base = serve(server)
    /**
     * The preferences file that the app writes the logged-in user and token into.
     */
    private val prefs = MyApp.instance.getSharedPreferences("main_config", Context.MODE_PRIVATE)

    @After
    fun stop() = server.stop()

    private fun typeAndLogin(password: String): Activity {
        // Seeds the same user each time; every test instance has its own server.
        server.seedUser("13800000001", "secret", "Ada")
        val intent = Intent(MyApp.instance, LoginWithPwdActivity::class.java)
            .putExtra(Param.CODE, "86").putExtra(Param.PHONE, "13800000001")
        val screen = Robolectric.buildActivity(LoginWithPwdActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.pwd).setText(password)
        screen.findViewById<View>(R.id.login_button).performClick()
        return screen
    }

    @Test
    fun passwordLoginStoresTheSessionAndCloses() {
        val screen = typeAndLogin("secret")
        assertTrue("the screen closes on success", settleUntil { screen.isFinishing })
        // The caller sees RESULT_OK only on a successful login.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(prefs.getString("user", "")!!.contains("Ada"))
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val screen = typeAndLogin("wrong-pw")
        // The text shown is the server's error message, matched exactly.
        assertTrue("the error shows", settleUntil { screen.window.decorView.hasText("wrong phone number or password") })
        assertFalse(screen.isFinishing)
        // A null default tells a missing token apart from an empty one.
        assertNull(prefs.getString("token", null))
    }

    /** Job 1 from its start: the login screen's phone button, the number, then the password; the login closes the screens before it. */
    @Test
    fun phoneLoginFromTheLoginScreenClosesIt() {
        server.seedUser("13800000002", "secret", "Bob")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.phone).performClick()
        // Each screen is built from the intent the one before it started, because Robolectric does
        // not launch it.
        val phone = Robolectric.buildActivity(InputPhoneNumActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        phone.findViewById<EditText>(R.id.phone_num).setText("13800000002")
        phone.findViewById<View>(R.id.next_step_button).performClick()
        // The password screen is only started after the server's verdict on the number arrives.
        assertTrue(settleUntil { shadowOf(phone).peekNextStartedActivity() != null })
        val pwd = Robolectric.buildActivity(LoginWithPwdActivity::class.java, shadowOf(phone).nextStartedActivity).setup().get()
        pwd.findViewById<EditText>(R.id.pwd).setText("secret")
        pwd.findViewById<View>(R.id.login_button).performClick()
        assertTrue("the password screen closes on success", settleUntil { pwd.isFinishing })
        // Success must also finish the earlier login and phone screens, not just the password
        // screen.
        assertTrue("the login screen closes", settleUntil { login.isFinishing && phone.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // SessionStore must hold the logged-in user.
        assertEquals("Bob", SessionStore.user?.nickname)
    }

    private fun View.hasText(text: String): Boolean =
        this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) }
}
