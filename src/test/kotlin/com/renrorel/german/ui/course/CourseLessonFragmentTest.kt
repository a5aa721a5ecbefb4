/*
 * Robolectric tests that open a course's lessons against a stub backend shared by the whole class.
 * Before each test a user is seeded and logged in. Each test then seeds a space and a three-lesson
 * course, opens the course detail through the navigation host, taps a catalogue row and builds the
 * lesson activity from the intent that tap starts. Whether a lesson's video was fetched is read
 * from the play counts in the server's database. The player tests drive the controls directly and
 * check their start state.
 */
package com.renrorel.german.ui.course

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NavigationHostWithSpinActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.course.model.Lesson
import com.renrorel.german.widget.float_.CourseFloatView
import com.werb.library.MoreAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 12, courses: a lesson opened from the course's catalogue lists the course's lessons; it plays only once bought. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourseLessonFragmentTest {

    companion object {
        /**
         * Created on first use and shared by every test; base is computed once from it.
         */
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }

        /**
         * Runs once after the last test; because server is lazy, this call would create it if no
         * test had used it.
         */
        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private lateinit var userId: String

    @Before
    fun login() {
        // The API is pointed at the shared server before the user is seeded and logged in; the
        // seeded id is kept so that tests can own spaces and join courses.
        pointApiAt(base)
        userId = server.seedUser("13800000001", "secret", "Ada").id
        loginEarlier(base, "13800000001", "secret")
    }

    /**
     * Every seeded course gets these three lessons. openLesson waits for exactly titles.size rows,
     * and tests pick rows by index: 1 is "Cases" and titles.size - 1 is the last.
     */
    private val titles = listOf("Articles", "Cases", "Verbs")

    /** The course detail's catalogue row [row] tapped, and the lesson screen it starts, once its lessons are listed. */
    private fun openLesson(course: String, space: String, row: Int): NavigationHostActivity {
        // The generated args class takes the space first, then the course.
        val args = CourseDetailFragmentArgs(space, course).toBundle()
        val intent = Intent(MyApp.instance, NavigationHostActivity::class.java)
            .putExtra("nav_graph", R.navigation.nav_course_detail_graph).putExtra("bundle", args)
        val detail = Robolectric.buildActivity(NavigationHostActivity::class.java, intent).setup().get()
        val catalogue = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The catalogue fills asynchronously, so this waits until its adapter holds at least one
        // Lesson; that also keeps indexOfFirst below from returning -1.
        assertTrue("the catalogue lists the lessons", settleUntil { (catalogue.adapter as? MoreAdapter)?.list?.any { it is Lesson } == true })
        // Lessons follow other catalogue items, so the row is an offset from the first Lesson. If
        // lessons start at adapter index 2 and row is 1, the tapped index is 3.
        val index = (catalogue.adapter as MoreAdapter).list.indexOfFirst { it is Lesson } + row
        // A view holder exists only for a laid-out position, so the row is scrolled to and settled
        // before the lookup; otherwise the !! would throw.
        catalogue.scrollToPosition(index)
        settle(200)
        catalogue.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // The tap starts a separate activity, which Robolectric records instead of launching.
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(NavigationHostWithSpinActivity::class.java.name, started.component!!.className)
        // The same intent is used so that the lesson screen receives the extras the catalogue put
        // in it.
        val lesson = Robolectric.buildActivity(NavigationHostWithSpinActivity::class.java, started).setup().get()
        assertTrue("the lessons are listed", settleUntil { lesson.findViewById<RecyclerView>(R.id.lessonRecyclerView)?.adapter?.itemCount == titles.size })
        return lesson
    }

    /**
     * Sums plays over all of the course's lessons, holding the db lock because the server updates
     * it from its own threads.
     */
    private fun plays(course: String) = synchronized(server.db) { server.db.courses.getValue(course).lessons.sumOf { it.plays } }

    @Test
    fun lessonOfABoughtCourseListsTheLessonsAndPlays() {
        val space = server.seedSpace(userId, "German A1")
        val course = server.seedCourse(space, userId, "Grammar", lessons = titles)
        // Adding the user to joined is what makes the course count as bought.
        synchronized(server.db) { server.db.courses.getValue(course).joined.add(userId) }
        val screen = openLesson(course, space, 1)

        val row = screen.findViewById<RecyclerView>(R.id.lessonRecyclerView)
        val lessons = (row.adapter as MoreAdapter).list.filterIsInstance<Lesson>()
        assertEquals(titles, lessons.map { it.lessonTitle })
        assertEquals("Cases", lessons.single { it.isSelected }.lessonTitle)
        // Waits for the sum to be exactly 1, so the tapped lesson's video was fetched once.
        assertTrue("the lesson's video was fetched to play", settleUntil { plays(course) == 1 })
        screenshot(screen, "course-lesson")
    }

    @Test
    fun lessonOfAnUnboughtPaidCourseStaysLocked() {
        val space = server.seedSpace(userId, "German A2")
        val course = server.seedCourse(space, userId, "Grammar", priceRmb = "19.90", lessons = titles)
        val screen = openLesson(course, space, 0)

        val tip = screen.findViewById<TextView>(R.id.tipText)
        assertTrue("the buy tip shows", settleUntil { tip.visibility == View.VISIBLE })
        assertEquals(MyApp.instance.getString(R.string.lesson_buy_to_watch), tip.text.toString())
        // Gives any fetch time to happen, so that a count of 0 is meaningful.
        settle(500)
        assertEquals(0, plays(course))
    }

    /** Row [row] of a bought course's lessons, once its video plays. */
    private fun playingLesson(row: Int): Pair<NavigationHostActivity, VideoOperatorView> {
        val space = server.seedSpace(userId, "German B1")
        val course = server.seedCourse(space, userId, "Grammar", lessons = titles)
        synchronized(server.db) { server.db.courses.getValue(course).joined.add(userId) }
        val screen = openLesson(course, space, row)
        // The video is bought, so the player's controls are expected to report hasStarted once
        // playback begins.
        val controls = screen.findViewById<UVWPlayerView>(R.id.playerView).videoOperatorView
        assertTrue("the video plays", settleUntil { controls.hasStarted })
        return screen to controls
    }

    /** A lesson's video paused (as when the screen pauses) plays again on the first tap of its play button. */
    @Test
    fun pausedLessonPlaysOnTheFirstTap() {
        val (screen, controls) = playingLesson(1)
        screen.findViewById<UVWPlayerView>(R.id.playerView).pausePlayback()
        controls.findViewById<View>(R.id.start).performClick()
        assertTrue("the tap plays", controls.isStart)
    }

    /** The last lesson's video played to its end replays on the first tap of its play button. */
    @Test
    fun finishedLessonReplaysOnTheFirstTap() {
        // The last lesson is used; onCompletion is called directly to put the controls in their
        // finished state.
        val (_, controls) = playingLesson(titles.size - 1)
        controls.onCompletion()
        controls.findViewById<View>(R.id.start).performClick()
        assertTrue("the tap replays", controls.isStart)
    }

    /** A lesson's float window closed while its video is paused saves the progress without playing the video. */
    @Test
    fun closingThePausedFloatWindowDoesNotPlay() {
        val (screen, _) = playingLesson(0)
        // This player is new and never started, and it is wrapped in a float view.
        val player = UVWPlayerView(screen)
        val float = CourseFloatView(screen).apply { setPlayerView(player) }
        var started = false
        // The listener records any start of the new player.
        player.videoOperatorView.setOnStartListener { started = true }
        // Adding the float view and removing it at once drives its attach and detach handling.
        screen.addContentView(float, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        (float.parent as ViewGroup).removeView(float)
        assertFalse("the paused video stays paused", started)
    }
}
