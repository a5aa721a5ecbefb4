/*
 * Checks where the phone number screen sends a number, under Robolectric with a fresh backend
 * server per test. enter types a number and taps next; nextScreenFor also waits until an activity
 * is started and returns its class name. A seeded number must lead to the password screen and an
 * unseeded one to registration. A number outside the mainland mobile pattern must show the
 * invalid-number text and start nothing.
 */
package com.renrorel.german.ui.login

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

/**
 * Job 1's phone step (country code 86 by default): the server's verdict on the number sends a known number to the
 * password screen, a new one to registration; a number that is no mainland mobile number is refused on the spot.
 */
@RunWith(RobolectricTestRunner::class)
class InputPhoneNumActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    private fun nextScreenFor(phone: String): String? {
        val screen = enter(phone)
        // The poll's result is not checked. On timeout the class name returned is null, and the
        // caller's assertEquals fails.
        settleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity?.component?.className
    }

    private fun enter(phone: String): InputPhoneNumActivity {
        val screen = Robolectric.buildActivity(InputPhoneNumActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.phone_num).setText(phone)
        screen.findViewById<View>(R.id.next_step_button).performClick()
        return screen
    }

    @Test
    fun knownNumberGoesToPasswordLogin() {
        server.seedUser("13800000001", "secret", "Ada")
        assertEquals(LoginWithPwdActivity::class.java.name, nextScreenFor("13800000001"))
    }

    @Test
    fun newNumberGoesToRegistration() {
        assertEquals(RegisterActivity::class.java.name, nextScreenFor("13800000009"))
    }

    @Test
    fun malformedNumberIsRefused() {
        val screen = enter("23800000001")
        // The refusal is searched for across the whole decor view, wherever the screen shows it.
        assertTrue(settleUntil { screen.window.decorView.hasText(screen.getString(R.string.invalide_phone_num)) })
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    /**
     * A depth-first search for a TextView whose text equals the given one exactly.
     */
    private fun View.hasText(text: String): Boolean =
        this is TextView && this.text.toString() == text ||
            this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) }
}
