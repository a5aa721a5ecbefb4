package com.renrorel.german.ui.notify

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.notify
import com.renrorel.german.ui.login.Token
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.NotificationViewModel
import com.renrorel.german.api.response.NotificationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.KeyConstants
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** Job 11, notifications: the interaction list shows the user's notifications and deletes one; a refused delete keeps the row. */
@RunWith(RobolectricTestRunner::class)
class NotifyFragmentTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** [phone]'s interaction list with [texts] from another member, once it shows them all. */
    private fun interactions(phone: String, vararg texts: String): Pair<String, RecyclerView> {
        val me = server.seedUser(phone, "secret", "Ada")
        val other = server.seedUser("1" + phone.drop(1).reversed(), "secret", "Bob")
        val id = server.seedSpace(me.id, "German A1")
        synchronized(server.db) { texts.forEach { notify(server.db, me.id, server.db.spaces[id], "interact", it, other.id) } }
        return interactionList(phone, texts.size)
    }

    /** [phone]'s interaction list (or the list of notices of [type]), logged in, once it shows [count] rows. */
    private fun interactionList(phone: String, count: Int, type: String = "interact"): Pair<String, RecyclerView> {
        val me = server.seedUser(phone, "secret", "Ada")
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = NotifyFragment().apply { arguments = NotifyFragmentArgs(type, "").toBundle() }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the notifications are listed", settleUntil { list.adapter?.itemCount == count && list.childCount > 0 })
        return me.id to list
    }

    /** Bob comments on Ada's topic; the notification it gives Ada opens that topic. */
    @Test
    fun aCommentsNotificationOpensItsTopic() {
        val ada = server.seedUser("13800000003", "secret", "Ada")
        val bob = server.seedUser("13800000004", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German B1")
        server.seedMember(space, bob.id)
        val topic = server.seedTopic(space, ada.id, "Dativ", "mit, nach, aus")
        val comment = RequestBody.create(MediaType.parse("application/json"), """{"content":"Mit dem Bus!"}""")
        OkHttpClient().newCall(Request.Builder().url("$base/api/v2/$space/topics/$topic/comments")
            .header("Authorization", "token ${bob.token}").post(comment).build()).execute().close()

        val (_, list) = interactionList("13800000003", 1)
        list.getChildAt(0).findViewById<View>(R.id.container).performClick()
        var opened: android.content.Intent? = null
        assertTrue("a screen opens", settleUntil { opened = shadowOf(MyApp.instance).nextStartedActivity; opened != null })
        assertEquals(CoterieDetailActivity::class.java.name, opened!!.component?.className)
        assertEquals(topic, opened!!.getStringExtra(KeyConstants.topicId))
    }

    /** Bob joins Ada's space: the notification helper lists the notice it gives Ada. */
    @Test
    fun theNotificationHelpersNoticeIsListed() {
        val ada = server.seedUser("13800000005", "secret", "Ada")
        val bob = server.seedUser("13800000006", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German C1")
        synchronized(server.db) { notify(server.db, ada.id, server.db.spaces[space], "notification_helper", "Bob joined German C1", bob.id) }

        // the notice under the time it came
        val (_, list) = interactionList("13800000005", 2, "notification_helper")
        val title = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title) }.single()
        assertEquals("Bob joined German C1", title.text.toString())
        assertTrue(title.isShown)
    }

    /** A notification too long for one line, from no user: its title shows the whole text, split over two lines. */
    @Test
    fun aLongNotificationFromNoUserShowsItsWholeTitle() {
        val ada = server.seedUser("13800000007", "secret", "Ada")
        val space = server.seedSpace(ada.id, "German C2")
        val long = List(10) { "Welcome to the new lessons of German C2" }.joinToString(" ")
        synchronized(server.db) { notify(server.db, ada.id, server.db.spaces[space], "interact", long) }

        val (_, list) = interactionList("13800000007", 1)
        val title = list.getChildAt(0).findViewById<TextView>(R.id.title)
        assertEquals(long, title.text.toString().replace("\n", ""))
        assertTrue(title.isShown)
    }

    private fun left(userId: String) = synchronized(server.db) { server.db.notices.values.count { it.userId == userId && !it.deleted } }

    @Test
    fun listsAndDeletesANotification() {
        val (me, list) = interactions("13800000001", "Bob liked your topic", "Bob commented on your topic")

        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()

        assertTrue("the row goes once the server deleted it", settleUntil { list.adapter?.itemCount == 1 })
        assertEquals(1, left(me))
    }

    @Test
    fun refusedDeleteKeepsTheRow() {
        val (me, list) = interactions("13800000002", "Bob liked your topic")
        synchronized(server.db) { server.db.notices.values.filter { it.userId == me }.forEach { it.deleted = true } }

        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        settle(1000)

        assertEquals("the row stays when the server refuses", 1, list.adapter?.itemCount)
    }

    /** Ada opens another screen over her list and comes back: the list reloads and shows what came meanwhile. */
    @Test
    fun theListComingBackFromTheBackStackReloads() {
        val (me, list) = interactions("13800000009", "Bob liked your topic")
        val fragment = FragmentManager.findFragment<NotifyFragment>(list)
        val fm = fragment.parentFragmentManager
        fm.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        fm.executePendingTransactions()
        synchronized(server.db) { notify(server.db, me, null, "interact", "Bob commented on your topic") }
        fm.popBackStack()
        fm.executePendingTransactions()
        val shown = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("both notifications are listed", settleUntil { shown.adapter?.itemCount == 2 })
        assertFalse(fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    /** A reload answered by a page whose list is null ends the reload: the spinner stops. */
    @Test
    fun aPageWithoutAListStopsTheSpinner() {
        val (_, list) = interactions("13800000010", "Bob liked your topic")
        val fragment = FragmentManager.findFragment<NotifyFragment>(list)
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
        refresh.isRefreshing = true
        ViewModelProvider(fragment).get(NotificationViewModel::class.java).notifications.value = Gson().fromJson("""{"notifications":null}""", NotificationResponse::class.java)
        assertFalse("the spinner stops", refresh.isRefreshing)
    }
}
