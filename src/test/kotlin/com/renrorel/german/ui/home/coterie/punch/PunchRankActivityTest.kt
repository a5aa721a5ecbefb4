/*
 * Robolectric tests of the check-in rank screen for a PunchSpace. rankRows opens the screen as a
 * member, clicks the tab whose title matches a string resource, waits until that tab's page
 * fragment shows "Cy", and then returns all the page's texts in drawing order. The tests assert on
 * positions in that flat list: the viewer's summary at the top and four texts per ranked member at
 * the end.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.started
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The check-in rank of an activity: members ordered by their check-ins, by week, month and in total. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class PunchRankActivityTest {

    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** Opens the rank as [phone] and taps its tab titled [tab]; returns the texts of that page once its rows show. */
    private fun rankRows(space: PunchSpace, phone: String, tab: Int): List<String> {
        val activity = space.openAs(phone)
        val screen = started(PunchRankActivity::class.java) { PunchRankActivity.start(it, space.id, activity) }
        // Searches the tab bar for the TextView whose text equals the tab's title; the click goes
        // to that view's parent.
        fun find(v: View): View? = if (v is TextView && v.text == screen.getString(tab)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(screen.findViewById(R.id.tabLayout))!!.parent as View).performClick()
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // Pager page fragments are tagged "android:switcher:<pager id>:<position>", so this finds
        // the fragment of the current page. It is looked up again on each call because the page is
        // created after the tab changes.
        val page = { screen.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${pager.currentItem}")?.view }
        assertTrue("the rank loads", settleUntil { page()?.let { texts(it).contains("Cy") } == true })
        screenshot(screen, "punch-rank-${pager.currentItem}")
        return texts(page()!!)
    }

    @Test
    fun memberSeesTheTotalRankOrderedByCheckIns() {
        // Opened as Cy, with tab holding the title resource of the total rank.
        val rows = rankRows(PunchSpace(server, base), "13800000003", R.string.punch_total_rank)

        assertEquals("my place", listOf("Cy", "1", "#2 overall"), rows.take(3))
        // The last eight texts are two rows of place, name, count and points: Bob with two
        // check-ins, today and yesterday, is first, and Cy with one is second.
        assertEquals(listOf("1", "Bob", "2 in total", "0 points", "2", "Cy", "1 in total", "0 points"), rows.takeLast(8))
    }

    @Test
    fun weeklyRankCountsOnlyThisWeeksCheckIns() {
        val space = PunchSpace(server, base)
        val now = System.currentTimeMillis() / 1000
        // Adds two check-ins for Cy dated 40 and 41 days back, so Cy has three in total but only
        // today's one falls in this week.
        for (days in listOf(40, 41)) space.checkIn(space.cy.token, "Cy: frueher", (now - days * 86_400).toString())

        val rows = rankRows(space, "13800000001", R.string.punch_week_rank)

        assertEquals("1 this week", rows[rows.indexOf("Cy") + 1])
    }

    @Test
    fun adminsWhoChoseNotToBeRankedAreLeftOut() {
        val space = PunchSpace(server, base)
        space.checkIn(space.ada.token, "Ada: Apfel")
        // Ada checks in first and then sets ownerJoin to "0", so her check-in exists but she
        // should not be ranked.
        space.post(space.ada.token, "v2/${space.id}/activities/${space.activityId}/setting", JsonObject().apply { addProperty("ownerJoin", "0") })

        val rows = rankRows(space, "13800000001", R.string.punch_total_rank)

        assertTrue(rows.toString(), "Admins are not ranked" in rows)
        // drop(1) removes the first of the three names on the page, which sits in the viewer's
        // summary at the top; only Bob and Cy remain ranked.
        assertEquals(listOf("Bob", "Cy"), rows.filter { it in listOf("Ada", "Bob", "Cy") }.drop(1))
    }
}
