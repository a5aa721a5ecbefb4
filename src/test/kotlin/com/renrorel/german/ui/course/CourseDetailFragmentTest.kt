/*
 * Exercises the course detail screens against a test backend shared by the whole class. detail
 * opens the detail screen the way the app's navigator does: NavigationHostActivity with a nav
 * graph and an args bundle. It waits for the title, and each call builds a fresh screen, so the
 * screen reflects what the server holds at that moment. Tests seed spaces and courses on the
 * server, drive taps, and check both the lock banner (rlNotBuy) and the server's orders and
 * ratings, read under the db's lock. ratingPage follows a tap into the activity the host starts
 * next.
 */
package com.renrorel.german.ui.course

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.punch.RatingBar
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 12, courses: a paid course stays locked while its Alipay order is unpaid and opens once the order is settled; a member rates a course. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourseDetailFragmentTest {

    /** One server and user for the class: the app keeps its first session and API clients across tests. */
    companion object {
        /**
         * Lazy, so the server starts only when a test first needs it; base is computed once too,
         * so every test points the app at the same URL.
         */
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }

        /**
         * Stops the shared server after the last test of the class.
         */
        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private lateinit var userId: String

    @Before
    fun login() {
        // Points the app's API at the server before logging in, so the login request reaches it.
        pointApiAt(base)
        // Seeds the user before each test and keeps the returned id, which the tests use as owner
        // of the spaces and courses they seed.
        userId = server.seedUser("13800000001", "secret", "Ada").id
        loginEarlier(base, "13800000001", "secret")
    }

    /** The course detail as AppNavigator.openCourseDetail opens it, once loaded. */
    private fun detail(space: String, course: String): NavigationHostActivity {
        val args = CourseDetailFragmentArgs(space, course).toBundle()
        val intent = Intent(MyApp.instance, NavigationHostActivity::class.java)
            .putExtra("nav_graph", R.navigation.nav_course_detail_graph).putExtra("bundle", args)
        val host = Robolectric.buildActivity(NavigationHostActivity::class.java, intent).setup().get()
        // Waits for the title text, so this helper only suits courses titled "Grammar"; every
        // caller here seeds that title.
        assertTrue(settleUntil { host.findViewById<TextView>(R.id.tvCourseTitle)?.text == "Grammar" })
        return host
    }

    @Test
    fun paidCourseOpensOnlyOnceItsOrderIsPaid() {
        val space = server.seedSpace(userId, "German A1")
        // Passing a price makes the course paid; seeded without priceRmb, as in the free-course
        // tests, it needs no order.
        val course = server.seedCourse(space, userId, "Grammar", priceRmb = "19.90")
        val host = detail(space, course)
        // The order count before buying, so the later wait can tell when one more order exists.
        val orders = server.orders(userId).size
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.rlNotBuy).visibility)

        host.findViewById<View>(R.id.llBuy).performClick()
        val buy = Robolectric.buildActivity(NavigationHostActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        settle(300)
        buy.findViewById<View>(R.id.confirmPay).performClick()
        assertTrue("an order was made", settleUntil { server.orders(userId).size > orders })
        settle(500)
        // The last order is a pair of id and state; an order just made stays in "payment", and a
        // freshly opened detail still shows the lock.
        assertEquals("payment", server.orders(userId).last().second)
        assertEquals(View.VISIBLE, detail(space, course).findViewById<View>(R.id.rlNotBuy).visibility)

        // Settles the order on the server only; the next detail load must see that the course is
        // now bought.
        server.markPaid(server.orders(userId).last().first)
        val paid = detail(space, course)
        // Polled, since the purchase state can arrive after the title.
        assertTrue(settleUntil { paid.findViewById<View>(R.id.rlNotBuy).visibility != View.VISIBLE })
    }

    /** Job 12 from the home screen: the Courses tab lists the space's courses by their titles, and a tapped one opens. */
    @Test
    fun theCoursesTabShowsEachTitleAndOpensTheCourse() {
        val cleo = server.seedUser("13800000003", "secret", "Cleo")
        val space = server.seedSpace(cleo.id, "Kurse")
        server.seedCourse(space, cleo.id, "Grammar")
        server.seedCourse(space, cleo.id, "Listening")
        // Logging in as the second user replaces the session, so the home screen loads that user's
        // space.
        loginEarlier(base, "13800000003", "secret")
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup().get()
        home.selectTab(1)
        // Re-evaluated on each call: the tab's fragment and list appear asynchronously and rows
        // get recycled, so views are looked up fresh; a missing list yields an empty list instead
        // of failing.
        val rows = { home.findTabFragmentAt(1)?.childFragmentManager?.primaryNavigationFragment?.view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList() }
        val titled = { name: String -> rows().firstOrNull { it.findViewById<TextView>(R.id.courseTitle)?.text?.toString() == name } }
        assertTrue("the tab lists the courses", settleUntil { titled("Grammar") != null && titled("Listening") != null })
        settle(300)
        screenshot(home, "courses-tab")
        listOf("Grammar", "Listening").forEach { name ->
            val title = titled(name)!!.findViewById<TextView>(R.id.courseTitle)
            // A title narrower than its measured text would be cut off; the message gives the
            // actual width.
            assertTrue("$name is drawn, ${title.width} px wide", title.isShown && title.width >= title.paint.measureText(name))
        }
        // Drops activities started while the tab loaded, so the next started one is the detail
        // opened by the tap.
        shadowOf(home).clearNextStartedActivities()
        titled("Grammar")!!.performClick()
        val detail = Robolectric.buildActivity(NavigationHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(settleUntil { detail.findViewById<TextView>(R.id.tvCourseTitle)?.text == "Grammar" })
    }

    @Test
    fun freeCourseIsJoinedWithoutAnOrder() {
        val space = server.seedSpace(userId, "German A2")
        val course = server.seedCourse(space, userId, "Grammar")
        val orders = server.orders(userId).size
        val host = detail(space, course)
        host.findViewById<View>(R.id.llBuy).performClick()
        // A free course unlocks from the buy tap alone, and the order count must stay the same.
        assertTrue(settleUntil { host.findViewById<View>(R.id.rlNotBuy).visibility != View.VISIBLE })
        assertEquals(orders, server.orders(userId).size)
    }

    @Test
    fun alipaySuccessTheServerDidNotConfirmKeepsTheCourseLocked() {
        val space = server.seedSpace(userId, "German B1")
        val course = server.seedCourse(space, userId, "Grammar", priceRmb = "19.90")
        val host = detail(space, course)
        host.findViewById<View>(R.id.llBuy).performClick()
        val buy = Robolectric.buildActivity(NavigationHostActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Queues the answer PayTask gives to the next payment, so the buy page gets a payment
        // answer while the server never marks the order paid.
        PayTask.answerNextPaymentForTest("9000")
        buy.findViewById<View>(R.id.confirmPay).performClick()
        assertTrue("the buy page closes", settleUntil { buy.isFinishing })
        // The lock follows the server's record of the order, not the answer the client got.
        assertEquals(View.VISIBLE, detail(space, course).findViewById<View>(R.id.rlNotBuy).visibility)
    }

    /** The course's rating page, opened from the detail's ratings by the member's [button] (add or edit). */
    private fun ratingPage(host: NavigationHostActivity, button: Int): NavigationHostActivity {
        // The ratings tab shows the member's add or edit button only once loaded, so the wait
        // comes before the tap.
        host.findViewById<View>(R.id.tabAppraise).performClick()
        assertTrue("the ratings show the button", settleUntil { host.findViewById<View>(button)?.isShown == true })
        host.findViewById<View>(button).performClick()
        val page = Robolectric.buildActivity(NavigationHostActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // A fixed wait for the rating page to load the member's existing rating, if any.
        settle(1000)
        return page
    }

    /**
     * A member who hasn't rated the course (no Edit review shows) opens its rating page without an error, gives 4 stars
     * with a word, and finds them on reopening through Edit review, which shows once rated.
     */
    @Test
    fun aMemberRatesACourseAndFindsTheRatingOnReopening() {
        val space = server.seedSpace(userId, "German C1")
        val course = server.seedCourse(space, userId, "Grammar")
        val host = detail(space, course)
        // Joining the free course first makes the user a member who may rate it.
        host.findViewById<View>(R.id.llBuy).performClick()
        assertTrue(settleUntil { host.findViewById<View>(R.id.rlNotBuy).visibility != View.VISIBLE })

        val page = ratingPage(host, R.id.addAppraise)
        screenshot(host, "course-ratings-unrated")
        assertFalse("no Edit review before rating", host.findViewById<View>(R.id.editAppraise).isShown)
        // An error would put text in text_view; null means no error shows.
        assertNull("no error shows", page.window.decorView.findViewById<TextView>(R.id.text_view)?.text)
        val bar = page.findViewById<RatingBar>(R.id.ratingBar)
        val t = SystemClock.uptimeMillis()
        // A tap at 80% of the bar's measured width, half-way down: a down and an up event 50 ms
        // apart, which the bar turns into a score.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.measuredWidth * 0.8f, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.measuredWidth * 0.8f, bar.height / 2f, 0))
        page.findViewById<EditText>(R.id.content).setText("Klar erklärt")
        page.findViewById<View>(R.id.complete).performClick()
        assertTrue("the page closes once the rating is sent", settleUntil { page.isFinishing })
        // The server holds exactly one rating, with score 4 from that tap; it is read under the
        // db's lock because server threads write it.
        assertEquals(4, synchronized(server.db) { server.db.courses.getValue(course).ratings.single().score })

        // A new detail screen, so the ratings tab reloads and now offers Edit review.
        val rated = detail(space, course)
        val again = ratingPage(rated, R.id.editAppraise)
        screenshot(rated, "course-ratings-rated")
        assertFalse("no Write a review once rated", rated.findViewById<View>(R.id.addAppraise).isShown)
        screenshot(again, "course-rating-reopened")
        // The reopened page shows the stored rating as a starMark of 80.0, and the same text.
        assertEquals(80.0, again.findViewById<RatingBar>(R.id.ratingBar).starMark, 0.0)
        assertEquals("Klar erklärt", again.findViewById<EditText>(R.id.content).text.toString())
    }
}
