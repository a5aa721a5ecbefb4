/*
 * Checks the notices list against one stub backend that the whole class shares. The server is
 * created once in the companion and started lazily on first use, and pointApiAt sends the app to
 * it before each test. Because the database persists from test to test, each test passes a
 * different phone number. spaceWithNotices seeds a space, flags the given topics as notices, adds
 * one unflagged topic, logs in as owner or member and caches the space. open starts
 * NoticesListActivity through its launch method, and titles reads Topic titles from the adapter,
 * ignoring any other item types.
 */
package com.renrorel.german.ui.home.coterie.notices

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Topic
import com.renrorel.german.stub.backend.BackendServer
import com.werb.library.MoreAdapter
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

/**
 * The space's notices: a member opens the notices list (as the space's settings tab opens it) and sees every pinned
 * topic; an area's list shows only the topics pinned in that area; the owner unpins one from the list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoticesListActivityTest {

    companion object {
        /**
         * Shared by every test in the class, so users, spaces and topics seeded by one test remain
         * for the next.
         */
        private val server = BackendServer()
        /**
         * lazy starts the server the first time point reads base.
         */
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** Ada's space with [pinned] topics pinned as notices and one plain topic; Bob, a member (or Ada, the [owner]), logged in with the space loaded. */
    private fun spaceWithNotices(phone: String, owner: Boolean, vararg pinned: String): String {
        val ada = server.seedUser(phone, "secret", "Ada")
        // The member's phone is derived from the owner's: a 1 followed by the rest reversed, so
        // 13800000011 gives 11100000083.
        val bob = server.seedUser("1" + phone.drop(1).reversed(), "secret", "Bob")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        // Each pinned topic is seeded and then flagged as a notice under the db lock; all of them
        // share the same body.
        pinned.forEach { title -> server.seedTopic(space, ada.id, title, "Bitte lesen").let { synchronized(server.db) { server.db.topics.getValue(it).notice = true } } }
        server.seedTopic(space, ada.id, "Ordinary topic", "nicht angeheftet")
        // Logs in with the owner's phone only when owner is true, and otherwise with the derived
        // member phone.
        loginEarlier(base, if (owner) phone else "1" + phone.drop(1).reversed(), "secret")
        SingleCoterieCache.fetchCoterie(space) {}
        assertTrue(settleUntil { SingleCoterieCache.getCoterie(space)?.me != null })
        return space
    }

    /** The list as NoticesListActivity.launch opens it from [space]'s settings (or from an area's notices header, with its [area]). */
    private fun open(space: String, area: String? = null): NoticesListActivity {
        // A plain host activity gives launch a real Activity to start from; the started intent is
        // then taken from the host's shadow.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NoticesListActivity.launch(host, space, area)
        return Robolectric.buildActivity(NoticesListActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun NoticesListActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.topicsRecyclerView)
        // Falls back to an empty list until the adapter is set, so polling before the list loads
        // yields no titles.
        return ((list.adapter as? MoreAdapter)?.list ?: emptyList<Any>()).filterIsInstance<Topic>().map { it.title }
    }

    @Test
    fun listsTheSpacesNotices() {
        val space = spaceWithNotices("13800000011", false, "Kursplan", "Hausordnung")
        val screen = open(space)
        // Requires both two topics in the adapter and two laid-out rows, so the unflagged topic
        // must not appear.
        assertTrue("the notices are listed", settleUntil { screen.titles().size == 2 && screen.findViewById<RecyclerView>(R.id.topicsRecyclerView).childCount == 2 })
        assertEquals(setOf("Kursplan", "Hausordnung"), screen.titles().toSet())
        screenshot(screen, "notices-list")
    }

    @Test
    fun ownerUnpinsANoticeFromTheList() {
        val space = spaceWithNotices("13800000021", true, "Kursplan")
        val screen = open(space)
        val list = screen.findViewById<RecyclerView>(R.id.topicsRecyclerView)
        assertTrue("the notice is listed", settleUntil { list.childCount == 1 })
        settle(600)
        list.getChildAt(0).findViewById<View>(R.id.moreTopic).performClick()
        assertTrue("the topic menu opens", settleUntil { shadowOf(MyApp.instance).latestPopupWindow?.isShowing == true })
        // The topic menu is a popup window, and its items sit in recyclerView1, each labelled by
        // share_text.
        val menu = shadowOf(MyApp.instance).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView1)
        val items = (0 until menu.childCount).map { menu.getChildAt(it) }
        // single fails unless exactly one menu item reads the cancel_to_notice text.
        items.single { it.findViewById<TextView>(R.id.share_text).text == screen.getString(R.string.cancel_to_notice) }.performClick()

        assertTrue("the notice leaves the list", settleUntil { screen.titles().isEmpty() })
        // Read under the db lock, just as the seeding writes are made.
        assertFalse("the server no longer pins it", synchronized(server.db) { server.db.topics.values.single { it.identifier == space && it.title == "Kursplan" }.notice })
    }

    @Test
    fun anAreasListShowsOnlyItsNotices() {
        val space = spaceWithNotices("13800000041", false, "Kursplan")
        val area = server.seedPartition(space, "Grammatik")
        // The plain topic is moved into the area and pinned there, while the space-wide notice
        // stays outside the area.
        synchronized(server.db) { server.db.topics.values.single { it.identifier == space && it.title == "Ordinary topic" }.apply { partitionId = area; partitionNotice = true } }
        val screen = open(space, area)
        assertTrue("the area's notice is listed", settleUntil { screen.titles().isNotEmpty() })
        // Only the topic pinned in the area is listed, not the space-wide Kursplan notice.
        assertEquals(listOf("Ordinary topic"), screen.titles())
    }
}
