/*
 * Drives the check-in calendar end to end under Robolectric, against an in-process backend whose
 * in-memory db the tests both seed and read. spaceWithCheckIn logs an owner in, creates a check-in
 * activity through PunchViewModel, moves its creation three days back and fetches it. checkIn
 * opens PunchCalendarActivity with that activity and taps yesterday's cell, working out where it
 * sits from CalendarManager's month grid and MonthView's private fields. It then presses the
 * offered button and sends text from the NewEditorActivity the calendar starts. spaceWithCheckIn
 * must come first, because it logs the user in and returns the activity that checkIn puts in the
 * intent.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.content.Intent
import android.view.MotionEvent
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
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.started
import com.renrorel.german.ui.home.coterie.punch.widget.CalendarManager
import com.renrorel.german.ui.home.coterie.punch.widget.MonthView
import com.renrorel.german.ui.login.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.util.Calendar
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 9, check-in: the owner starts a check-in activity that lets missed days be filled, then fills yesterday in from
 * its calendar through the punch editor; a second check-in on the same day is refused with the server's reason.
 */
@RunWith(RobolectricTestRunner::class)
class PunchCalendarActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        /**
         * One server for every test in the class: notes() reads its db and spaceWithCheckIn edits
         * it, each under a lock on the db.
         */
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    /**
     * Runs before each test, so the API host is this class's server even when another test class
     * pointed it somewhere else.
     */
    @Before
    fun point() = pointApiAt(base)

    /** A space of the logged-in owner [phone] with an all-day check-in activity, started three days ago, whose missed days may be filled. */
    private fun spaceWithCheckIn(phone: String): Pair<String, SpaceActivity> {
        // The seeded user's id makes it the owner of the space seeded next.
        val owner = server.seedUser(phone, "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        var created = false
        // addPunch is asynchronous: its callback only sets created, and settleUntil polls for
        // that, so the activity exists at the server before the db edit below.
        PunchViewModel().addPunch(id, PunchRequestModel(id, "1", "0", "1", "1", "0", "0", "1", "Daily words")) { created = true }
        assertTrue("the check-in activity is created", settleUntil { created })
        // Moves every activity of this space back 3 × 86,400 = 259,200 in createdTs, which is
        // three days if the field holds seconds, so that yesterday falls inside the activity. The
        // lock matters because the server thread uses the db too.
        synchronized(server.db) { server.db.activities.values.filter { it.identifier == id }.forEach { it.createdTs -= 3 * 86_400 } }
        var cached = false
        // Fills SingleCoterieCache with this space, so screens that read the cache find it.
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        // blockingFirst waits for the first response. body()!! fails the test if the body is
        // empty. The returned copy already carries the moved-back createdTs.
        return id to SpaceActivityRequest.fetchSpaceActivity(id).blockingFirst().body()!!
    }

    /** Taps yesterday in the calendar, then the check-in button it offers for that day, and sends [text] from the punch editor it opens. */
    private fun checkIn(id: String, activity: SpaceActivity, text: String): NewEditorActivity {
        val calendar = Robolectric.buildActivity(PunchCalendarActivity::class.java,
            Intent(MyApp.instance, PunchCalendarActivity::class.java).putExtra("identifier", id).putExtra("spaceActivity", activity)).setup().get()
        // Searches the window again on each call, because the MonthView may not exist or be laid
        // out yet.
        val month = { find(calendar.window.decorView, MonthView::class.java) }
        // A nonzero width means layout has run, and tap needs that to compute coordinates from the
        // cell size.
        assertTrue("the calendar shows the month", settleUntil { (month()?.width ?: 0) > 0 })
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        // If yesterday's day number is larger than today's, yesterday falls in the previous month.
        // For example, when today is the 1st, yesterday is the 30th or 31st, so the calendar flips
        // back a month before the tap.
        if (yesterday.get(Calendar.DAY_OF_MONTH) > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            calendar.findViewById<View>(R.id.title_pre).performClick()
            settle(500)
        }
        tap(month()!!, yesterday)
        val button = { calendar.findViewById<View>(R.id.punch_calendar_remaining_opportunity_btn) }
        // isShown is true only when the button and all of its ancestors are visible.
        assertTrue("the calendar shows the check-in button", settleUntil { button()?.isShown == true })
        button()!!.performClick()
        // peekNextStartedActivity leaves the recorded intent in place, and nextStartedActivity
        // then takes it to build the editor.
        assertTrue("the punch editor opens", settleUntil { shadowOf(calendar).peekNextStartedActivity() != null })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(calendar).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText(text)
        // Returns without waiting: callers wait either for isFinishing or for the refusal text.
        editor.findViewById<TextView>(R.id.publish).performClick()
        return editor
    }

    /** A tap on [day]'s cell of [month], where the month view draws it. */
    private fun tap(month: MonthView, day: Calendar) {
        // getMonthItems takes a month from 1 to 12, while Calendar.MONTH counts from 0, hence the
        // + 1. The grid is a list of week rows.
        val grid = CalendarManager.getInstance().getMonthItems(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1)
        // Finds the week row that holds the day number. Filler cells carry a day of 0 or less, so
        // they never match.
        val row = grid.indexOfFirst { week -> week.any { it.day == day.get(Calendar.DAY_OF_MONTH) } }
        val col = grid[row].indexOfFirst { it.day == day.get(Calendar.DAY_OF_MONTH) }
        // MonthView's cellSize and topPadding are read by reflection from the given instance.
        val field = { name: String -> MonthView::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(month) }
        val cell = field("cellSize")
        // five-row months are drawn below the top padding
        val top = if (grid[4][0].day > 0 && grid[5][0].day <= 0) field("topPadding") else 0
        // Aims at the cell's centre. For example, with cellSize 100, column 2, row 1 and top 0,
        // the tap lands at x 250 and y 150.
        val x = col * cell + cell / 2f
        val y = top + row * cell + cell / 2f
        // A down and an up at the same point, dispatched straight to the view, make one tap. Both
        // use event time 0 and meta state 0.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            month.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }
        settle(500)
    }

    /**
     * Depth-first search in child order that also checks the root, returning the first view of the
     * type, or null.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), type) }.firstOrNull()
        else -> null
    }

    /**
     * Collects the text of every TextView leaf, EditText included, in drawing order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Filters notes by type across every space, and callers narrow them by identifier.
     */
    private fun notes() = synchronized(server.db) { server.db.topics.values.filter { it.type == "Topic::CheckInNote" } }

    @Test
    fun ownerCreatesACheckInAndChecksIn() {
        // Each test uses its own phone number, so users don't clash in the shared server db.
        val (id, activity) = spaceWithCheckIn("13800000001")

        val editor = checkIn(id, activity, "Heute: der Apfel")

        assertTrue("the editor closes once the note is sent", settleUntil { editor.isFinishing })
        val mine = notes().filter { it.identifier == id }
        assertEquals(1, mine.size)
        // The body is the failure message, so a mismatch shows what was stored.
        assertTrue(mine[0].body, mine[0].body.contains("Heute: der Apfel"))
    }

    @Test
    fun secondCheckInOnADayIsRefused() {
        val (id, activity) = spaceWithCheckIn("13800000002")
        val first = checkIn(id, activity, "Erster Eintrag")
        // The first note must reach the server before the second attempt, or the same-day refusal
        // could not happen.
        assertTrue(settleUntil { first.isFinishing })

        val second = checkIn(id, activity, "Zweiter Eintrag")

        // Scans the whole editor window for the server's refusal text.
        assertTrue("the refusal is shown", settleUntil { texts(second.window.decorView).any { it.startsWith("already checked in") } })
        assertFalse(second.isFinishing)
        // The refused attempt adds nothing at the server.
        assertEquals(1, notes().count { it.identifier == id })
    }

    /** Picking another day in a member's calendar shows that day's notes only, not those of the day shown before. */
    @Test
    @Config(qualifiers = "h1600dp")
    fun pickingAnotherDayShowsOnlyItsNotes() {
        // Runs on a screen 1600dp tall. PunchSpace supplies the space, and openAs supplies the
        // activity that the calendar is started with.
        val space = PunchSpace(server, base)
        val activity = space.openAs("13800000002")
        val calendar = started(PunchCalendarActivity::class.java) { PunchCalendarActivity.start(it, space.id, activity) }
        val notes = { texts(calendar.window.decorView).filter { it.startsWith("Bob: ") } }
        // The list must match exactly: a note left over from another day makes it fail.
        assertTrue("today's note shows", settleUntil { notes() == listOf("Bob: Ich esse einen Apfel") })
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        if (yesterday.get(Calendar.DAY_OF_MONTH) > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            calendar.findViewById<View>(R.id.title_pre).performClick()
            settle(500)
        }

        tap(find(calendar.window.decorView, MonthView::class.java)!!, yesterday)

        // The message is the current list, so a failure shows which notes are still shown.
        assertTrue(notes().toString(), settleUntil { notes() == listOf("Bob: Der Apfel war rot") })
    }
}
