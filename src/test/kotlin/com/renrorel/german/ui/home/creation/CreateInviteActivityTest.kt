/*
 * Walks the space-creation chain under Robolectric against a BackendServer shared by the class. An
 * invitation code leads to the agreement screen, then to the naming screen, and the tests check
 * that the server creates the named space with the logged-in user as owner. They also check that a
 * refused code starts no next screen. Before each test the API is pointed at the server and the
 * seeded user logs in, and each later screen is built from the intent its predecessor recorded.
 */
package com.renrorel.german.ui.home.creation

import android.widget.EditText
import android.widget.TextView
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 4, create a space: an invitation code the server accepts opens the creation chain (agreement, then name),
 * and the named space is created at the server with the user as its owner; a code it refuses keeps the user out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateInviteActivityTest {

    /** One server for the class: the app's request objects keep the API host and session they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        /**
         * The user is seeded once when the companion initializes, and both tests log in as this
         * user.
         */
        private val me = server.seedUser("13800000001", "secret", "Ada")

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun login() {
        pointApiAt(base)
        loginEarlier(base, "13800000001", "secret")
    }

    @Test
    fun aValidCodeLeadsToANewSpace() {
        // The code is seeded before it is typed, so the server accepts it when next is tapped.
        server.seedInvitationCode("WELCOME")
        val invite = Robolectric.buildActivity(CreateInviteActivity::class.java).setup().get()
        invite.findViewById<EditText>(R.id.inviteCode).setText("WELCOME")
        invite.findViewById<TextView>(R.id.next).performClick()
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity on the
        // following line still returns it.
        assertTrue(settleUntil { shadowOf(invite).peekNextStartedActivity() != null })
        val info = Robolectric.buildActivity(CreateSpaceInfoActivity::class.java, shadowOf(invite).nextStartedActivity).setup().get()
        info.findViewById<TextView>(R.id.goNext).performClick()
        val nameIntent = shadowOf(info).nextStartedActivity
        // This checks that the agreement screen's goNext leads to the naming screen.
        assertEquals(CreateSpaceNameActivity::class.java.name, nameIntent.component!!.className)

        val naming = Robolectric.buildActivity(CreateSpaceNameActivity::class.java, nameIntent).setup().get()
        naming.findViewById<EditText>(R.id.name).setText("Grammar Club")
        // The settle gives the screen time to take the typed name before descLayout is tapped to
        // submit it.
        settle(500)
        naming.findViewById<android.view.View>(R.id.descLayout).performClick()
        // spacesOwnedBy returns names, so an exact one-element list means exactly one space, with
        // this name, was created for this user.
        assertTrue("created at the server", settleUntil { server.spacesOwnedBy(me.id) == listOf("Grammar Club") })
        screenshot(naming, "create-space-name")
    }

    @Test
    fun aRefusedCodeKeepsTheUserOut() {
        // A different code is seeded than the one typed, so the server has a code on file but
        // refuses "WRONG".
        server.seedInvitationCode("WELCOME2")
        val invite = Robolectric.buildActivity(CreateInviteActivity::class.java).setup().get()
        invite.findViewById<EditText>(R.id.inviteCode).setText("WRONG")
        invite.findViewById<TextView>(R.id.next).performClick()
        // There is no event to wait for when nothing happens, so a fixed 2 s wait precedes the
        // check that no activity was started.
        settle(2000)
        assertNull(shadowOf(invite).nextStartedActivity)
    }
}
