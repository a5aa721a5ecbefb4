/*
 * Runs the live list and the live player against the stub backend and against TimServer's room
 * membership and history. memberBob seeds an owner, a member and a space, logs the member in,
 * loads the stored login into SessionStore and caches the space. Each test then seeds a live,
 * opens the list and taps the first card's action button. What the tap leads to depends on the
 * live: enrolment on the server, a pay dialog with no order created, or the player, which joins
 * the room and sends a message. The tap guard's static time is reset after each test because it
 * survives from one test to the next.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.dialog.PayDialog
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TimServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Live: a member opens the space's live list (as the space's preview opens it) and signs up for a live
 * with the card's button. A paid live asks for payment and signs nobody up; a signed-up member's button on a live on air opens the player,
 * which shows the live, joins its chat room and sends the member's message there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveListActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() {
        server.stop()
        // the double-tap guard keeps the last tap's time, and the next test's clock starts again from zero
        Class.forName("com.renrorel.german.utils.AppUtilsKt").getDeclaredField("LAST_CLICK_TIME").apply { isAccessible = true }.setLong(null, 0)
    }

    /** Bob, a member of Ada's space, logged in, with the space loaded as entering it loads it; returns space, Ada, Bob. */
    private fun memberBob(): Triple<String, String, String> {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        loginEarlier(base, "13800000002", "secret")
        // SessionStore keeps the preferences of the run's first application: the login goes there too, as the app keeps it
        SessionStore.user = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("user", ""), UserInfo::class.java)
        SingleCoterieCache.fetchCoterie(space) {}
        // Waits until the cached space's me is set before any screen opens.
        assertTrue(settleUntil { SingleCoterieCache.getCoterie(space)?.me != null })
        return Triple(space, ada.id, bob.id)
    }

    private fun openList(space: String) = Robolectric.buildActivity(LiveListActivity::class.java,
        Intent(MyApp.instance, LiveListActivity::class.java).putExtra("identifier", space)).setup().get()

    /** Taps the button of the list's first card. */
    private fun tap(list: LiveListActivity) {
        // A lambda rather than a value, so each call looks the holder up again instead of keeping
        // a view that may since have been rebound.
        val card = { list.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(0)?.itemView }
        assertTrue("the live is listed", settleUntil { card()?.findViewById<View>(R.id.action) != null })
        settle(600) // a tap within 500 ms of the run's clock start counts as a double tap
        card()!!.findViewById<View>(R.id.action).performClick()
    }

    @Test
    fun memberSignsUpForAFreeLive() {
        val (space, ada, bob) = memberBob()
        val live = server.seedLive(space, ada, "Konjunktiv II")
        val list = openList(space)
        tap(list)
        // the card tells when the live starts: today, at the server's start time
        val start = Date(server.db.lives.getValue(live).startTs * 1000)
        val time = list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.liveTime)
        // The expected label is built from the app's own today_live_time and hourFormat strings,
        // and SimpleDateFormat uses the default locale and time zone.
        assertEquals(list.getString(R.string.today_live_time, SimpleDateFormat(list.getString(R.string.hourFormat)).format(start)), time.text.toString())
        // Enrolment reaches the server asynchronously, so it is polled for rather than read once.
        assertTrue("Bob is signed up", settleUntil { bob in server.db.lives.getValue(live).enrolled })
        screenshot(list, "live-list")
    }

    @Test
    fun paidLiveAsksForPaymentAndStaysUnpaid() {
        val (space, ada, bob) = memberBob()
        val live = server.seedLive(space, ada, "Konjunktiv II", price = 990)
        val list = openList(space)
        tap(list)
        // single() fails unless the list activity hosts exactly one LiveListFragment.
        val fragment = list.supportFragmentManager.fragments.filterIsInstance<LiveListFragment>().single()
        assertTrue("the pay dialog shows", settleUntil { fragment.childFragmentManager.findFragmentByTag("payDialog") is PayDialog })
        screenshot(list, "live-pay")
        // While the pay dialog is only showing, the member must be neither enrolled nor have an
        // order.
        assertFalse(bob in server.db.lives.getValue(live).enrolled)
        assertTrue(server.orders(bob).isEmpty())
    }

    @Test
    fun signedUpMemberEntersALiveOnAir() {
        val (space, ada, bob) = memberBob()
        val live = server.seedLive(space, ada, "Konjunktiv II")
        // The member is enrolled directly in the db and the status set to 2, so the tap opens the
        // player instead of signing up.
        server.db.lives.getValue(live).apply { status = 2; enrolled.add(bob) }
        val list = openList(space)
        tap(list)
        val started = shadowOf(list)
        assertTrue("the player opens", settleUntil { started.peekNextStartedActivity()?.component?.className == PlayLiveActivity::class.java.name })
        // Consumes the intent, so the player below is built from exactly what the list sent.
        val intent = started.nextStartedActivity
        assertEquals(live, intent.getStringExtra("liveId"))
        // the player, as started: the live's title, Bob in the live's chat room, and a message he sends there
        val player = Robolectric.buildActivity(PlayLiveActivity::class.java, intent).setup().get()
        assertEquals("Konjunktiv II", player.findViewById<TextView>(R.id.titleTxt).text.toString())
        // The input bar must also exist before it can be tapped.
        assertTrue("Bob joins the room", settleUntil { bob in TimServer.get().membersOf(live) && player.findViewById<View>(R.id.llEdit) != null })
        // Waits past the double-tap window, so the next tap is not dropped.
        settle(600)
        player.findViewById<View>(R.id.llEdit).performClick()
        assertTrue(settleUntil { player.supportFragmentManager.fragments.any { it is SendLiveMessageDialog && it.view != null } })
        val dialog = player.supportFragmentManager.fragments.filterIsInstance<SendLiveMessageDialog>().single().requireView()
        dialog.findViewById<EditText>(R.id.etComInput).setText("Hallo!")
        // The same wait again, so the send tap is not taken as a double tap.
        settle(600)
        dialog.findViewById<View>(R.id.goSend).performClick()
        // Keeps only text elements sent by the member, in history order; elements of other kinds
        // and other senders' messages do not count.
        val texts = { TimServer.get().historyOf(live).mapNotNull { (it.getElement(0) as? TIMTextElem)?.takeIf { _ -> it.sender == bob }?.text } }
        assertTrue("the message reaches the room", settleUntil { texts() == listOf("Hallo!") })
        screenshot(player, "live-player")
    }
}
