package com.renrorel.german.ui.home.coterie.punch

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.login.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 9, check-in: the owner starts a check-in activity, then checks in from its calendar through the punch editor;
 * a second check-in on the same day is refused with the server's reason.
 */
@RunWith(RobolectricTestRunner::class)
class PunchCalendarActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** A space of the logged-in owner [phone] with a running all-day check-in activity. */
    private fun spaceWithCheckIn(phone: String): Pair<String, SpaceActivity> {
        val owner = server.seedUser(phone, "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        var created = false
        PunchViewModel().addPunch(id, PunchRequestModel(id, "0", "0", "1", "1", "0", "0", "1", "Daily words")) { created = true }
        assertTrue("the check-in activity is created", settleUntil { created })
        var cached = false
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        return id to SpaceActivityRequest.fetchSpaceActivity(id).blockingFirst().body()!!
    }

    /** Taps the calendar's check-in button and sends [text] from the punch editor it opens. */
    private fun checkIn(id: String, activity: SpaceActivity, text: String): NewEditorActivity {
        val calendar = Robolectric.buildActivity(PunchCalendarActivity::class.java,
            Intent(MyApp.instance, PunchCalendarActivity::class.java).putExtra("identifier", id).putExtra("spaceActivity", activity)).setup().get()
        val button = { calendar.findViewById<View>(R.id.punch_calendar_remaining_opportunity_btn) }
        assertTrue("the calendar shows the check-in button", settleUntil { button()?.isShown == true })
        button()!!.performClick()
        assertTrue("the punch editor opens", settleUntil { shadowOf(calendar).peekNextStartedActivity() != null })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(calendar).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText(text)
        editor.findViewById<TextView>(R.id.publish).performClick()
        return editor
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun notes() = synchronized(server.db) { server.db.topics.values.filter { it.type == "Topic::CheckInNote" } }

    @Test
    fun ownerCreatesACheckInAndChecksIn() {
        val (id, activity) = spaceWithCheckIn("13800000001")

        val editor = checkIn(id, activity, "Heute: der Apfel")

        assertTrue("the editor closes once the note is sent", settleUntil { editor.isFinishing })
        val mine = notes().filter { it.identifier == id }
        assertEquals(1, mine.size)
        assertTrue(mine[0].body, mine[0].body.contains("Heute: der Apfel"))
    }

    @Test
    fun secondCheckInOnADayIsRefused() {
        val (id, activity) = spaceWithCheckIn("13800000002")
        val first = checkIn(id, activity, "Erster Eintrag")
        assertTrue(settleUntil { first.isFinishing })

        val second = checkIn(id, activity, "Zweiter Eintrag")

        assertTrue("the refusal is shown", settleUntil { texts(second.window.decorView).any { it.startsWith("already checked in") } })
        assertFalse(second.isFinishing)
        assertEquals(1, notes().count { it.identifier == id })
    }
}
