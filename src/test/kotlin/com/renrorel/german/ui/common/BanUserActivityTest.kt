/*
 * The owner's session and the cached space are set up before BanUserActivity is built with Bob as
 * a locally made UserInfo, so the screen starts as it would after entering the space. The test
 * taps seven, then midDesc, then sure in the "AskDialog". It waits for the screen to finish and
 * reads the ban end straight from the server's db.
 */
package com.renrorel.german.ui.common

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.UserInfo
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 5, administer a space: the owner bans a member for seven days from the ban screen. */
@RunWith(RobolectricTestRunner::class)
class BanUserActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun ownerBansAMemberForAWeek() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val member = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(owner.id, "German A1")
        server.seedMember(id, member.id)
        loginEarlier(base, "13800000001", "secret")
        var cached = false
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        // The fetch's callback flips cached once the space is in SingleCoterieCache.
        assertTrue(settleUntil { cached })

        val bob = UserInfo().apply { this.id = member.id; nickname = "Bob" }
        val screen = Robolectric.buildActivity(BanUserActivity::class.java,
            Intent(MyApp.instance, BanUserActivity::class.java).putExtra("user", bob).putExtra("identifier", id)).setup().get()
        screen.findViewById<View>(R.id.seven).performClick()
        screen.findViewById<View>(R.id.midDesc).performClick()
        val ask = { screen.supportFragmentManager.findFragmentByTag("AskDialog") as? DialogFragment }
        assertTrue("the ban is confirmed in a dialog", settleUntil { ask()?.dialog?.isShowing == true })
        ask()!!.dialog!!.findViewById<View>(R.id.sure).performClick()

        assertTrue("the screen closes once the server banned the member", settleUntil { screen.isFinishing })
        // Read under server.db's lock, as every test reads it; bannedUntil is in epoch seconds.
        val until = synchronized(server.db) { server.db.spaces.getValue(id).member(member.id)!!.bannedUntil!! }
        val days = (until - System.currentTimeMillis() / 1000.0) / 86400
        // A ban ending exactly seven days from this moment gives 7.0; because the end was set
        // earlier, up to 0.1 day may have passed.
        assertTrue("banned for a week, got $days days", days > 6.9 && days <= 7.0)
    }
}
