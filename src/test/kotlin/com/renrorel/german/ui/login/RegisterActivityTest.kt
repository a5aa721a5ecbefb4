/*
 * Checks the SMS-code step of registration under Robolectric, against a BackendServer that each
 * test instance starts afresh. enterCode starts RegisterActivity through its Launcher from a bare
 * activity, waits until the server has recorded a code for the phone, fills one box per digit and
 * taps next. The tests then check what the screen did next. The code the server sent must lead to
 * SetPwdActivity, while any other code must put the verify_code_error text in the window and start
 * no screen.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renrorel.german.R
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1's registration step: the SMS code the server sent lets a new number go on to set a password; another code is refused. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    private val server = BackendServer()
    private val base = serve(server)
    private val phone = "15112345679"

    @After
    fun stop() = server.stop()

    /** Opens the code screen as InputPhoneNumActivity does for an unused number, waits for the SMS and types [code] (or the one sent). */
    private fun enterCode(code: String?): Activity {
        val starter = Robolectric.buildActivity(Activity::class.java).setup().get()
        RegisterActivity.Launcher.start(starter, "49", phone, 1)
        // The intent that RegisterActivity.Launcher.start recorded on starter is reused, so the
        // screen receives exactly the extras the launcher puts in.
        val screen = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(starter).nextStartedActivity).setup().get()
        assertTrue("a code is sent", settleUntil { server.lastSmsCode(phone) != null })
        val boxes = screen.findViewById<ViewGroup>(R.id.verify_code)
        (code ?: server.lastSmsCode(phone)!!).forEachIndexed { i, digit -> (boxes.getChildAt(i) as EditText).setText("$digit") }
        screen.findViewById<View>(R.id.next_button).performClick()
        return screen
    }

    @Test
    fun sentCodeLeadsToSettingAPassword() {
        val screen = enterCode(null)
        // peek leaves the started intent queued, so the next line can still take it.
        assertTrue(settleUntil { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals(SetPwdActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeShowsTheError() {
        // Uses "000000" unless that is the code the server holds for the phone at this moment, and
        // then "111111", so the typed code differs from it.
        val screen = enterCode("000000".takeIf { it != server.lastSmsCode(phone) } ?: "111111")
        val error = screen.getString(R.string.verify_code_error)
        assertTrue("the error shows", settleUntil { screen.window.decorView.hasText(error) })
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    /**
     * Depth-first search of the view tree, true at the first TextView whose whole text equals
     * text.
     */
    private fun View.hasText(text: String): Boolean =
        this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) }
}
