/*
 * Checks the daily subject screen of a check-in activity against a stub backend: its text, the
 * notes listed under it, sorting them by likes, a past day's subject, and checking in from it. The
 * class shares one server, started lazily, and each test builds a fresh PunchSpace on it, whose
 * seeded members, subject and notes the assertions rely on. Screens run on a 1600dp-tall display.
 * A note is any on-screen text containing ": ", read as author then body. The last test calls
 * addSubjectNote on bare MoreAdapters and opens no screen.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.extension.addSubjectNote
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.started
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.texts
import com.renrorel.german.widget.card.SubjectRank
import com.werb.library.MoreAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The day's subject of a check-in activity: its text and the notes the members checked in under it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class DailySubjectActivityTest {

    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** Opens the day's subject of [activity] as the app's subject link does; returns it once [note] shows. */
    private fun open(space: PunchSpace, activity: SpaceActivity, note: String, fromHistory: Boolean = false): DailySubjectActivity {
        // started runs the app's own start call and hands back the DailySubjectActivity it
        // launched.
        val screen = started(DailySubjectActivity::class.java) { DailySubjectActivity.start(it, space.id, activity, fromHistory) }
        // Searches every text under the decor view, because notes load asynchronously after the
        // screen opens.
        assertTrue("the notes load", settleUntil { texts(screen.window.decorView).any { it.contains(note) } })
        return screen
    }

    private fun DailySubjectActivity.notes() = texts(window.decorView).filter { it.contains(": ") }

    @Test
    fun memberSeesTheDaysSubjectAndItsNotes() {
        val space = PunchSpace(server, base)

        // openAs with this phone returns the activity as that member sees it.
        val screen = open(space, space.openAs("13800000003"), "Cy: Der Apfel ist gruen")

        screenshot(screen, "daily-subject")
        val shown = texts(screen.window.decorView)
        assertTrue(shown.toString(), "Der Apfel" in shown && "Ein Satz mit Apfel" in shown && "Checked in 2 days" in shown)
        // The viewer's own note comes before Bob's.
        assertEquals("today's notes, mine first", listOf("Cy: Der Apfel ist gruen", "Bob: Ich esse einen Apfel"), screen.notes())
    }

    @Test
    fun mostLikedSortPutsTheLikedNoteFirst() {
        val space = PunchSpace(server, base)
        // Cy likes Bob's note, so only the sort order can move it.
        space.post(space.cy.token, "v2/${space.id}/topics/${space.bobsNote}/like", JsonObject())
        val screen = open(space, space.openAs("13800000001"), "Bob: Ich esse einen Apfel")
        // The default order still puts Cy's note first, despite the like.
        assertEquals("Cy: Der Apfel ist gruen", screen.notes().first())

        screen.findViewById<View>(R.id.comment_rank_layout).performClick()
        // The sort menu is the app's latest PopupWindow, and its first child is the list of sort
        // options.
        val sorts = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup).getChildAt(0) as RecyclerView
        assertTrue(settleUntil { sorts.childCount == 4 })
        // Index 3, the fourth option, is the most-liked sort.
        sorts.getChildAt(3).performClick()

        assertTrue(screen.notes().toString(), settleUntil { screen.notes().first() == "Bob: Ich esse einen Apfel" })
    }

    @Test
    fun pastSubjectShowsItsDaysNotesAndCannotBeCheckedInOn() {
        val space = PunchSpace(server, base)
        // Ada adds a subject titled Die Birne for yesterday; the date is a string of epoch
        // seconds.
        space.post(space.ada.token, "v2/activities/${space.activityId}/subjects",
            JsonObject().apply { addProperty("subjectDate", space.yesterday); addProperty("subjectTitle", "Die Birne") })
        space.openAs("13800000003")
        // Seconds are multiplied by 1000 for Date and formatted as yyyy-MM-dd in the default time
        // zone. For example, 86400 becomes 1970-01-02 in UTC.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(space.yesterday.toLong() * 1000))
        // Fetches the activity for that day, blocking until the first response arrives.
        val past = SpaceActivityRequest.fetchActivity(space.id, space.activityId, date).blockingFirst().body()!!

        val screen = open(space, past, "Bob: Der Apfel war rot", fromHistory = true)

        assertTrue(texts(screen.window.decorView).contains("Die Birne"))
        assertEquals(listOf("Bob: Der Apfel war rot"), screen.notes())
        // A past subject hides the check-in button.
        assertFalse(screen.findViewById<View>(R.id.goPunch).isShown)
    }

    @Test
    fun checkingInFromTheSubjectListsTheNoteUnderIt() {
        val space = PunchSpace(server, base)
        val screen = open(space, space.openAs("13800000001"), "Bob: Ich esse einen Apfel")

        screen.findViewById<View>(R.id.goPunch).performClick()
        // Builds the editor from the intent the subject screen just started.
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText("Ada: Apfelkuchen")
        editor.findViewById<View>(R.id.publish).performClick()

        assertTrue("the note shows under the subject", settleUntil { screen.notes().firstOrNull() == "Ada: Apfelkuchen" })
        val subject = synchronized(server.db) { server.db.subjects.values.single { it.activityId == space.activityId }.id }
        // The stored note is linked to the activity's only subject.
        assertEquals(subject, synchronized(server.db) { server.db.topics.values.single { it.body.contains("Apfelkuchen") }.subjectId })
    }

    /** The first page of notes shows on a list that holds nothing yet, and also when it comes without a rank row. */
    @Test
    fun firstPageOfNotesShowsOnAnEmptyListAndWithoutARank() {
        val note = Topic()
        val rank = SubjectRank("2 notes", 0)

        // On an empty adapter, page 1 puts the rank row first, then the note.
        val empty = MoreAdapter().apply { addSubjectNote(1, listOf(note), rank) }
        // With no rank, the note follows the item already loaded.
        val noRank = MoreAdapter().apply { loadData("subject"); addSubjectNote(1, listOf(note), null) }

        assertEquals(listOf(rank, note), empty.list)
        assertEquals(listOf("subject", note), noRank.list)
    }
}
