package com.renrorel.german.ui.im

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.standin.NimServer
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.utils.KeyConstants
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.fragment.app.DialogFragment
import android.widget.EditText
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.ui.im.setting.ExploreChildFragment
import com.werb.library.MoreAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 10, IM: the home screen's chat tab lists the user's group chats of the space it shows, not those of other spaces, and opens the one tapped. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImFragmentTest {

    companion object {
        private val server = BackendServer()
        private val base = server.start()
        private val nim = NimServer.get()

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            nim.reset()
        }
    }

    @Test
    fun chatTabListsTheSpacesGroupChats() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val ada = server.seedUser("13800000001", "secret", "Ada").id
        val bob = server.seedUser("13800000002", "secret", "Bob").id
        val space = server.seedSpace(ada, "German A1")
        val other = server.seedSpace(bob, "Not mine")
        loginEarlier(base, "13800000001", "secret")
        ImSession.ensureLoggedIn()
        assertTrue("IM login", settleUntil { ImSession.isLoggedIn() && nim.account() == ada })
        // group chats as the backend makes them: the team's extension names the space
        nim.createTeam("team1", "Grammar", "", """{"identifier":"$space","type":"all","chat_type":"public"}""", ada, "Ada", null)
        nim.createTeam("team2", "Bob's chat", "", """{"identifier":"$other","type":"all","chat_type":"public"}""", bob, "Bob", null)
        nim.addTeamMember("team2", ada, "Ada", null, null) // a chat of a space not shown now

        val home = Robolectric.buildActivity(NewHomeActivity::class.java, Intent(MyApp.instance, NewHomeActivity::class.java)).setup().get()
        assertTrue("the home screen shows the space", settleUntil { home.findTabFragmentAt(home.imTabIndex)?.navController?.currentDestination?.id == R.id.im })
        home.findViewById<View>(R.id.tabIM).performClick()
        val tab = home.findTabFragmentAt(home.imTabIndex)!!.childFragmentManager.fragments.filterIsInstance<ImFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        fun chats() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
        assertTrue("the chat tab lists the space's chat, got ${chats()}", settleUntil { chats() == listOf("Grammar") })
        screenshot(home, "im-tab")
        list.getChildAt(0).performClick()
        assertTrue("the chat opens", settleUntil { (shadowOf(home).nextStartedActivity?.getSerializableExtra(KeyConstants.imConversationKey) as? ViewConversation)?.id == "team1" })
    }

    /** Exploring the space's chats: "Can join" lists a chat Dan is not in; joining it needs Cleo's approval, so Dan applies. */
    @Test
    fun aMemberFindsTheSpacesChatAndAppliesToIt() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val cleo = server.seedUser("13800000003", "secret", "Cleo").id
        val dan = server.seedUser("13800000004", "secret", "Dan").id
        val space = server.seedSpace(cleo, "German B1")
        server.seedMember(space, dan)
        val chat = server.seedChat(space, cleo, "Verbs")
        synchronized(server.db) { server.db.chats.getValue(chat).audit = 1 }
        loginEarlier(base, "13800000004", "secret")

        val intent = Intent(MyApp.instance, ImNavActivity::class.java).putExtra("witch", "exploreChat").putExtra("identifier", space)
        val screen = Robolectric.buildActivity(ImNavActivity::class.java, intent).setup().get()
        val canJoin = { screen.supportFragmentManager.findFragmentById(R.id.imNav)?.childFragmentManager?.primaryNavigationFragment
            ?.childFragmentManager?.fragments?.filterIsInstance<ExploreChildFragment>()?.firstOrNull { it.arguments?.getString("value") == "can_use" } }
        val cards = { canJoin()?.view?.findViewById<RecyclerView>(R.id.rvChatGroupList) }
        assertTrue("Can join lists the chat", settleUntil { (cards()?.adapter as? MoreAdapter)?.list?.filterIsInstance<ChatInfoVo>()?.map { it.chatName } == listOf("Verbs") })
        screenshot(screen, "explore-chats")
        cards()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.join).performClick()
        val dialog = { canJoin()!!.childFragmentManager.findFragmentByTag("ApplyJoinToChatDialog") as? DialogFragment }
        assertTrue("the application form shows", settleUntil { dialog()?.view != null })
        dialog()!!.requireView().findViewById<EditText>(R.id.applyInfo).setText("Ich lerne Verben")
        dialog()!!.requireView().findViewById<View>(R.id.applyButton).performClick()
        val applied = { synchronized(server.db) { server.db.chats.getValue(chat).applies.values.map { it.userId to it.info } } }
        assertTrue("Cleo holds Dan's application, got ${applied()}", settleUntil { applied() == listOf(dan to "Ich lerne Verben") })
        assertEquals(setOf(cleo), synchronized(server.db) { server.db.chats.getValue(chat).members.keys })
    }
}
