/*
 * Tests finding and joining a space under Robolectric with native graphics: typing in the search
 * screen lists matching spaces, a tapped result opens its preview, and joining makes the user a
 * member and opens the home screen. The server is an instance field served at construction and
 * stopped after each test. JUnit creates a new test instance per test method, so every test gets a
 * fresh server. Each test seeds its data, sometimes logs in, and drives the screens only by typing
 * and tapping, building each next activity from its recorded intent.
 */
package com.renrorel.german.ui.home.search

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Empty
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 3, find and join a space: the search screen lists the spaces matching what the user types, a tapped result
 * opens the space's preview, and its join button makes the user a member at the server and opens the space at home.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchActivityTest {

    /**
     * As instance fields, the server and its base URL are new for each test method.
     */
    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun searchOpenPreviewAndJoin() {
        val owner = server.seedUser("13800000002", "secret", "Bob")
        val me = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(owner.id, "German Club")
        // This second space does not match, so the one-result assertion shows that the search
        // filters.
        server.seedSpace(owner.id, "Cooking")
        loginEarlier(base, "13800000001", "secret")

        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Only text is set here, with no button pressed; the results that follow are driven by the
        // typed text alone.
        search.findViewById<EditText>(R.id.searchEdit).setText("german")
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // This waits until the first row's name reads "German Club" for the lowercase query
        // "german".
        assertTrue("one result", settleUntil { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString() == "German Club" })
        screenshot(search, "search-1-results")
        assertEquals(1, list.adapter!!.itemCount)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue("the preview is opened", settleUntil { shadowOf(search).peekNextStartedActivity() != null })
        val next = shadowOf(search).nextStartedActivity
        assertEquals(NewCoteriePreviewActivity::class.java.name, next.component!!.className)

        val preview = Robolectric.buildActivity(NewCoteriePreviewActivity::class.java, next).setup().get()
        val join = preview.findViewById<TextView>(R.id.joinSpace)
        // The join button gets its listener only once the preview has loaded, so the test waits
        // for it before tapping.
        assertTrue("join button bound", settleUntil { join.hasOnClickListeners() })
        screenshot(preview, "search-2-preview")
        join.performClick()
        // roleIn reads the membership straight from the server's data.
        assertTrue("joined at the server", settleUntil { server.roleIn(space, me.id) == "member" })
        assertTrue("the space is opened", settleUntil { shadowOf(preview).peekNextStartedActivity() != null })
        assertEquals(NewHomeActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedSearchLeavesTheNextOneWorking() {
        server.seedSpace(server.seedUser("13800000002", "secret", "Bob").id, "German Club")
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The server is stopped before the first query, so that search meets a network failure.
        // The 5 s settle lets the failure play out before the server starts again.
        server.stop() // the network fails the first search
        search.findViewById<EditText>(R.id.searchEdit).setText("cooking")
        settle(5000)
        server.start()
        // This second query must still produce results, which shows that the failed search left
        // the screen working.
        search.findViewById<EditText>(R.id.searchEdit).setText("german")
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the next search is shown", settleUntil { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString() == "German Club" })
    }

    @Test
    fun aSearchWithNoMatchShowsTheEmptyState() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.findViewById<EditText>(R.id.searchEdit).setText("physics")
        val adapter = search.findViewById<RecyclerView>(R.id.recyclerView).adapter as MoreAdapter
        // singleOrNull is Empty only when the list holds exactly one item and it is the Empty row.
        assertTrue("the empty row is shown", settleUntil { adapter.list.singleOrNull() is Empty })
    }
}
