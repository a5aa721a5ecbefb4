/*
 * Exercises a group chat's info screen against an in-process backend and NimServer. seedChat puts
 * an owner, a member, a space and a chat into the backend. chatInfo logs one of them into both the
 * app and IM, opens ImChatActivity with a ViewConversation and taps its more button. It then
 * builds ImNavActivity from the recorded intent and returns a snapshot of the info rows once they
 * are filled. Tests check those rows, or drive confirmRow or inviteScreen and then read the
 * backend db and TeamService. The backend and NimServer are shared by the whole class and reset
 * after it.
 */
package com.renrorel.german.ui.im

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.standin.NimServer
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.card.AvatarAdd
import com.renrorel.german.widget.card.AvatarTitleWithSub
import com.werb.library.MoreAdapter
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.utils.KeyConstants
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
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.AvatarListView

/** Job 10, IM: a group chat's info screen, opened from the chat, shows its name and members; only its owner may dissolve it or edit its name; a member leaves it there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupChatInfoFragmentTest {

    companion object {
        private val server = BackendServer()
        /**
         * base is what serve returns for this server, worked out once on first use.
         */
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            // Clears NimServer as well as stopping the backend.
            NimServer.get().reset()
        }
    }

    /**
     * Re-points the API host at this class's server before each test.
     */
    @Before
    fun point() = pointApiAt(base)

    /**
     * Formats through the app's resources, so expected texts match the app's own wording.
     */
    private fun string(id: Int, vararg args: Any) = MyApp.instance.getString(id, *args)

    /** [phone] ([me]) in [chat] of [space], as the chat tab opens it: the chat, and its info its top-right button opens. */
    private fun chatInfo(phone: String, me: String, space: String, chat: String): Triple<ImChatActivity, ImNavActivity, List<Any>> {
        loginEarlier(base, phone, "secret")
        ImSession.ensureLoggedIn()
        // Waits until IM is logged in as exactly [me], so the chat opens for the intended user.
        assertTrue("IM login", settleUntil { ImSession.isLoggedIn() && NimServer.get().account() == me })
        var cached = false
        SingleCoterieCache.fetchCoterie(space) { cached = true } // the space the user came from
        assertTrue(settleUntil { cached })
        val conversation = ViewConversation().apply {
            // The space, chat id, group type and PUBLIC chat type are what the chat screen
            // receives. Private chats are set at the server instead, in inviteScreen.
            identifier = space; id = chat; type = NimTeamExt.TeamType.GROUP.get(); chat_type = NimTeamExt.PUBLIC
        }
        val room = Robolectric.buildActivity(ImChatActivity::class.java,
            Intent(MyApp.instance, ImChatActivity::class.java).putExtra(KeyConstants.imConversationKey, conversation)).setup().get()
        // Robolectric only records the intent this starts, so the info screen is built by hand
        // from it next.
        room.findViewById<View>(R.id.im_more).performClick()
        val screen = Robolectric.buildActivity(ImNavActivity::class.java, shadowOf(room).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The AvatarAdd row shows up once the members are loaded, so it marks the rows as filled.
        assertTrue("the chat's info is shown", settleUntil { (list.adapter as MoreAdapter).list.any { it is AvatarAdd } })
        // toList copies the rows at this moment, and later changes to the adapter are not seen.
        return Triple(room, screen, (list.adapter as MoreAdapter).list.toList())
    }

    private fun List<Any>.titles() = filterIsInstance<SettingItemTitle>().map { it.title }

    /** Taps the info screen's row titled [title] and confirms its question. */
    private fun confirmRow(screen: ImNavActivity, title: String) {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Gives -1 if no row has that title, and then the lookup of its view holder fails.
        val at = (list.adapter as MoreAdapter).list.indexOfFirst { it is SettingItemTitle && it.title == title }
        // Scrolling brings the row on screen, and settle lets it bind, so that
        // findViewHolderForAdapterPosition returns a holder.
        list.scrollToPosition(at)
        settle(300)
        list.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        // The info page is the primary navigation fragment inside the imNav host, and its child
        // fragment manager holds the AskDialog.
        val info = screen.supportFragmentManager.findFragmentById(R.id.imNav)!!.childFragmentManager.primaryNavigationFragment!!
        assertTrue("the question shows", settleUntil { info.childFragmentManager.findFragmentByTag("AskDialog") != null })
        (info.childFragmentManager.findFragmentByTag("AskDialog") as DialogFragment).requireView().findViewById<View>(R.id.sure).performClick()
    }

    /**
     * Read under the db's lock. It is null once the chat is dissolved.
     */
    private fun chat(id: String) = synchronized(server.db) { server.db.chats[id] }

    /** The [owner]'s space [spaceName] with the [member], and their chat [chatName]: the space, the chat and the two users' ids. */
    private fun seedChat(owner: Pair<String, String>, member: Pair<String, String>, spaceName: String, chatName: String): List<String> {
        val ownerId = server.seedUser(owner.first, "secret", owner.second).id
        val memberId = server.seedUser(member.first, "secret", member.second).id
        val space = server.seedSpace(ownerId, spaceName)
        server.seedMember(space, memberId)
        // Returns space, chat, owner id and member id, in the order the tests destructure them.
        return listOf(space, server.seedChat(space, ownerId, chatName, memberId), ownerId, memberId)
    }

    @Test
    fun ownerSeesTheChatsNameAndMembers() {
        val (space, chat, ada) = seedChat("13800000001" to "Ada", "13800000002" to "Bob", "German A1", "Grammar")

        val (_, screen, rows) = chatInfo("13800000001", ada, space, chat)
        screenshot(screen, "group-chat-info")
        assertEquals("Grammar", rows.filterIsInstance<AvatarTitleWithSub>().single().title)
        // The count of 2 is the owner plus the one seeded member.
        assertEquals(string(R.string.people_count, 2), rows.filterIsInstance<SettingItemRight>().single { it.title == string(R.string.group_chat_member) }.desc)
        // Owner first, then the member.
        assertEquals(listOf("Ada", "Bob"), rows.filterIsInstance<AvatarAdd>().single().list.map { it.nickname })
        assertTrue(rows.titles().contains(string(R.string.group_chat_dissolve)))
    }

    @Test
    fun memberWhoIsNotTheOwnerMayOnlyLeave() {
        val (space, chat, _, dan) = seedChat("13800000003" to "Cleo", "13800000004" to "Dan", "German B1", "Verbs")

        val (_, screen, rows) = chatInfo("13800000004", dan, space, chat)
        // An exact list: a plain member gets no dissolve row.
        assertEquals(listOf(string(R.string.clear_chat), string(R.string.group_chat_exit)), rows.titles())
        assertFalse("the name is not editable", rows.filterIsInstance<SettingItemRight>().single { it.title == string(R.string.group_chat_name) }.isEnable)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rightAction).visibility)
    }

    @Test
    fun aMemberLeavesTheChat() {
        val (space, chat, _, finn) = seedChat("13800000005" to "Eva", "13800000006" to "Finn", "German C1", "Idioms")

        val (room, screen, _) = chatInfo("13800000006", finn, space, chat)
        confirmRow(screen, string(R.string.group_chat_exit))
        // Compares with false, so a chat that is missing altogether does not pass.
        assertTrue("Finn left at the server", settleUntil { chat(chat)?.members?.containsKey(finn) == false })
        // A null member block gives null, which is not false, so the check fails unless the member
        // is found and out of the team.
        assertTrue("and the chat's team", NIMClient.getService(TeamService::class.java).queryTeamMemberBlock(chat, finn)?.isInTeam == false)
        assertTrue("the info and the chat close", settleUntil { screen.isFinishing && room.isFinishing })
    }

    @Test
    fun theOwnerDissolvesTheChat() {
        val (space, chat, gus) = seedChat("13800000007" to "Gus", "13800000008" to "Hana", "German C2", "Poems")

        val (room, screen, _) = chatInfo("13800000007", gus, space, chat)
        confirmRow(screen, string(R.string.group_chat_dissolve))
        assertTrue("the chat is gone at the server", settleUntil { chat(chat) == null })
        // queryTeamBlock gives null once the team is gone.
        assertEquals("and its team", null, NIMClient.getService(TeamService::class.java).queryTeamBlock(chat))
        assertTrue("the info and the chat close", settleUntil { screen.isFinishing && room.isFinishing })
    }

    /** [owner] ([ownerPhone]) of the private chat [chat] taps the add tile after its avatars on the chat's info: the info screen and the page shown. */
    private fun inviteScreen(ownerPhone: String, owner: String, space: String, chat: String): Pair<ImNavActivity, () -> androidx.fragment.app.Fragment?> {
        // Sets the chat's chatType at the server before the info screen loads, so its rows are
        // built from that value.
        synchronized(server.db) { server.db.chats.getValue(chat).chatType = 1 }
        val (_, screen, rows) = chatInfo(ownerPhone, owner, space, chat)
        val info = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The avatar strip is a second view with the id recyclerView, inside the AvatarAdd row's
        // holder.
        val avatars = info.findViewHolderForAdapterPosition(rows.indexOfFirst { it is AvatarAdd })!!.itemView.findViewById<AvatarListView>(R.id.recyclerView)
        // The last child of the strip is the add tile.
        avatars.getChildAt(avatars.childCount - 1).performClick()
        // The page is returned as a lambda, so each call finds the navigation fragment currently
        // shown.
        return screen to { screen.supportFragmentManager.findFragmentById(R.id.imNav)!!.childFragmentManager.primaryNavigationFragment }
    }

    /** The members the invite screen of [page] lists. */
    private fun invitees(page: androidx.fragment.app.Fragment?) =
        (page?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? MoreAdapter)?.list?.filterIsInstance<UserInfo>().orEmpty()

    /** The owner's invite screen lists the space's members who are not in the chat, and one of them can be picked. */
    @Test
    fun theOwnerPicksAMemberToInvite() {
        val (space, chat, ivo) = seedChat("13800000009" to "Ivo", "13800000010" to "Jan", "German D1", "Privat")
        val kim = server.seedUser("13800000011", "secret", "Kim").id
        // A space member who is not in the chat, the only one the invite screen should list.
        server.seedMember(space, kim)
        val (_, page) = inviteScreen("13800000009", ivo, space, chat)
        assertTrue("the invite screen lists Kim alone, got ${invitees(page()).map { it.nickname }}", settleUntil { invitees(page()).map { it.nickname } == listOf("Kim") })
        val list = page()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the member's row is bound before tapping it.
        assertTrue(settleUntil { list.findViewHolderForAdapterPosition((list.adapter as MoreAdapter).list.indexOfFirst { it is UserInfo }) != null })
        list.findViewHolderForAdapterPosition((list.adapter as MoreAdapter).list.indexOfFirst { it is UserInfo })!!.itemView.performClick()
        // Being picked sets userSelect and enables midDesc.
        assertTrue("Kim is picked", settleUntil { invitees(page()).single().userSelect && page()!!.requireView().findViewById<View>(R.id.midDesc).isEnabled })
    }

    /** The owner invites a member and goes back from the invite screen at once: the app does not crash when that screen would have closed itself. */
    @Test
    fun goingBackFromTheInviteScreenAtOnceDoesNotCrash() {
        val (space, chat, lea) = seedChat("13800000012" to "Lea", "13800000013" to "Max", "German D2", "Geheim")
        val nina = server.seedUser("13800000014", "secret", "Nina").id
        server.seedMember(space, nina)
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread. The handler that was in place before is
        // restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            val (screen, page) = inviteScreen("13800000012", lea, space, chat)
            assertTrue("the invite screen lists Nina", settleUntil { invitees(page()).isNotEmpty() })
            val list = page()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            val ninaAt = { (list.adapter as MoreAdapter).list.indexOfFirst { it is UserInfo && it.id == nina } }
            assertTrue(settleUntil { ninaAt() >= 0 && list.findViewHolderForAdapterPosition(ninaAt()) != null })
            list.findViewHolderForAdapterPosition(ninaAt())!!.itemView.performClick()
            // The top-level field lives on the file class AppUtilsKt and is zeroed through
            // reflection.
            Class.forName("com.renrorel.german.utils.AppUtilsKt").getDeclaredField("LAST_CLICK_TIME").apply { isAccessible = true }.setLong(null, 0) // another test's last tap
            // midDesc is the control that picking a member enabled in the test above.
            page()!!.requireView().findViewById<View>(R.id.midDesc).performClick()
            val toolbar = page()!!.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick() // the back arrow
            assertTrue("the info screen is back", settleUntil { page() is GroupChatInfoFragment })
            // Waits a further 1.5 s, so work the invite started can finish after the page is gone.
            settle(1500)
            // Compares copies of the collected exceptions, taken under the same lock the handler
            // uses.
            assertEquals("no crash", emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
