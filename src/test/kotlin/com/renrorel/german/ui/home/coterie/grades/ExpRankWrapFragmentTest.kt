/*
 * Seeds three members with different EXP in one space, opens the grades screen, moves to its EXP
 * rank tab and checks the weekly and total pages against the stub backend. Seeding writes go
 * straight into the server's db under its lock, and loginEarlier must run before the activity is
 * built so the screen loads as the owner. tapTab drives the pager by clicking and drawing frames.
 * list and rowViews dig the rank RecyclerView out of two levels of child fragments, and
 * assertRowsWhole checks each row's geometry on screen. The server is stopped after each test.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.gainExp
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Levels: the EXP ranks of a space in My level, this week's by the EXP gained this week and the total by all of it, each row whole in one line with its number. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
class ExpRankWrapFragmentTest {

    /**
     * Each test instance gets its own server and database; base is the address loginEarlier logs
     * in against.
     */
    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Taps the tab titled [title] under [root]; the window draws frames while the pager slides to its page, as a phone's does. */
    private fun tapTab(root: View, title: String) {
        // Depth-first search for the first TextView whose text equals title, in child order; the
        // click goes to its parent, the tab view, rather than to the label itself.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == title) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(root)!!.parent as View).performClick()
        // One offscreen bitmap the size of the root is reused for every frame: 20 frames with 50
        // ms of settling each give the pager about a second to finish sliding.
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(20) { root.draw(frame); settle(50) }
    }

    /** The list of the rank page [tab]. */
    private fun list(screen: Activity, tab: Int): RecyclerView? = (screen as MyGradesActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments }.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ExpRankFragment>()
        .firstOrNull { it.arguments?.getString("name") == MyApp.instance.getString(tab) }?.view?.findViewById(R.id.recyclerView)

    /** The rank rows of [list], top first. */
    private fun rowViews(list: RecyclerView?): List<View> =
        list?.let { (0 until it.childCount).map { i -> it.getChildAt(i) } }.orEmpty().filter { it.findViewById<View>(R.id.item_name) != null }

    /** Name and EXP of each row the rank page [tab] shows, top first. */
    private fun rows(screen: Activity, tab: Int): List<Pair<String, String>> = rowViews(list(screen, tab))
        .map { it.findViewById<TextView>(R.id.item_name).text.toString() to it.findViewById<TextView>(R.id.item_score).text.toString() }

    /**
     * Screen-space bounds of v: getLocationOnScreen gives the top-left corner and the view's size
     * gives the rest, e.g. a view at (16, 200) that is 48 px square maps to Rect(16, 200, 64,
     * 248).
     */
    private fun rect(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }

    /** The rank page [tab] opens with its divider; each row fits its list, apart from the next, its rank, avatar, name and EXP in one line. */
    private fun assertRowsWhole(screen: Activity, tab: Int) {
        val list = list(screen, tab)!!
        val rows = rowViews(list)
        // Child 0 is taken as the divider item, and its R.id.line view must be exactly as tall as
        // that child, so a divider that does not fill its item fails.
        val line = list.getChildAt(0)
        assertTrue("the list opens with its divider line, ${line.height} px", line.findViewById<View>(R.id.line)?.height == line.height)
        rows.forEach { row ->
            assertTrue("a row ${row.height} px fits the list ${list.height} px", row.height in 1..list.height)
            // Exactly one of these five ids must be hidden in each row, so that four parts are
            // shown; which of the two rank-number views is the hidden one is left to the row.
            val parts = listOf(R.id.item_rank_num, R.id.item_rank_num_text, R.id.item_avatar, R.id.item_name, R.id.item_score)
                .map { row.findViewById<View>(it) }.filter { it.isShown }.map(::rect)
            assertEquals(4, parts.size)
            // Neighbours in this order must not overlap sideways and must share some vertical
            // span, so a wrapped name or an EXP pushed onto a second line fails.
            parts.zipWithNext().forEach { (a, b) -> assertTrue("$a, $b in one line", a.right <= b.left && a.top < b.bottom && b.top < a.bottom) }
        }
        // Rows must stack top to bottom without overlapping, each bottom at or above the next
        // row's top.
        rows.map(::rect).zipWithNext().forEach { (a, b) -> assertTrue("$a above $b", a.bottom <= b.top) }
    }

    @Test
    fun theWeeklyTabRanksByThisWeeksExpAndTheTotalTabByTotals() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val cleo = server.seedUser("13800000003", "secret", "Cleo")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        server.seedMember(space, cleo.id)
        synchronized(server.db) {
            val s = server.db.spaces.getValue(space)
            // Set directly rather than through gainExp, so it counts toward the total but not
            // toward this week.
            s.members.getValue(bob.id).experiences = 400 // earned before this week
            // gainExp credits both counts: Bob goes from 400 to 412 in total and from 0 to 12 this
            // week, and Cleo gets 30 in both. Ada earns nothing, so she is last on both pages with
            // 0.
            gainExp(server.db, s, bob.id, "day_sign_in", 12)
            gainExp(server.db, s, cleo.id, "day_sign_in", 30)
        }
        // Logged in as the space's owner, who appears in both ranks with 0 EXP.
        loginEarlier(base, "13800000001", "secret")

        val screen = Robolectric.buildActivity(MyGradesActivity::class.java,
            Intent(MyApp.instance, MyGradesActivity::class.java).putExtra(KeyConstants.identifier(), space)).setup().get()
        // After this tap the weekly page is checked without being tapped itself; settleUntil polls
        // because the ranks arrive asynchronously from the server.
        tapTab(screen.window.decorView, MyApp.instance.getString(R.string.exp_rank_z))
        val weekly = listOf("Cleo" to "30 EXP", "Bob" to "12 EXP", "Ada" to "0 EXP")
        assertTrue("this week: ${rows(screen, R.string.punch_week_rank)}", settleUntil { rows(screen, R.string.punch_week_rank) == weekly })
        screenshot(screen, "exp-rank-weekly")
        assertRowsWhole(screen, R.string.punch_week_rank)
        // On the total page the order changes: Bob's 412 now beats Cleo's 30.
        tapTab(screen.window.decorView, MyApp.instance.getString(R.string.punch_total_rank))
        val total = listOf("Bob" to "412 EXP", "Cleo" to "30 EXP", "Ada" to "0 EXP")
        assertTrue("in total: ${rows(screen, R.string.punch_total_rank)}", settleUntil { rows(screen, R.string.punch_total_rank) == total })
        screenshot(screen, "exp-rank-total")
        assertRowsWhole(screen, R.string.punch_total_rank)
    }
}
