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
import org.junit.Before
import androidx.lifecycle.LiveData
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.fragment.app.DialogFragment
import android.widget.EditText
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.ui.im.setting.ExploreChildFragment
import com.werb.library.MoreAdapter
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.card.ChoiceCreateChatType
import org.junit.Test
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import com.renrorel.german.TestApp.settle
import com.renrorel.german.ui.editor.EditorMediaUploadTest
import com.renrorel.german.widget.card.RightEdit
import com.renrorel.german.widget.card.TextAndAvatar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.annotation.Config
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.model.SearchKeyword
import com.renrorel.german.ui.im.event.ChoiceFromGroupChatEvent
import com.renrorel.german.ui.im.setting.ChatSettingViewModel
import com.renrorel.german.ui.im.setting.chats
import org.greenrobot.eventbus.EventBus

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

    /**
     * The chat list's cache is one LiveData for the process; a post of it still pending when the last test's main
     * looper was cleared would hold back every later post (LiveData posts again only once its pending value is taken).
     */
    @Before
    fun unblockTheChatListsCache() {
        val field = { name: String -> LiveData::class.java.getDeclaredField(name).apply { isAccessible = true } }
        val cache = ChatListRepository.coterieCacheLiveData
        shadowOf(android.os.Looper.getMainLooper()).idle() // a post queued since is delivered, not dropped
        synchronized(field("mDataLock").get(cache)) { field("mPendingData").set(cache, field("NOT_SET").get(null)) }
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
        // its notifications row first, titled as the app names it, then the space's chat
        val interactions = MyApp.instance.getString(R.string.interactive_notice)
        assertTrue("the chat tab lists the space's chat, got ${chats()}", settleUntil { chats() == listOf(interactions, "Grammar") })
        screenshot(home, "im-tab")
        list.getChildAt(1).performClick() // the chat, below the notifications row
        assertTrue("the chat opens", settleUntil { (shadowOf(home).nextStartedActivity?.getSerializableExtra(KeyConstants.imConversationKey) as? ViewConversation)?.id == "team1" })
    }

    /** A team without the backend's extension (made on the IM server alone) is left out; the space's chat is still listed. */
    @Test
    fun aTeamWithoutExtensionLeavesTheSpacesChatListed() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val hana = server.seedUser("13800000008", "secret", "Hana").id
        val space = server.seedSpace(hana, "German A2")
        loginEarlier(base, "13800000008", "secret")
        ImSession.ensureLoggedIn()
        assertTrue("IM login", settleUntil { ImSession.isLoggedIn() && nim.account() == hana })
        nim.createTeam("team8", "Lesen", "", """{"identifier":"$space","type":"all","chat_type":"public"}""", hana, "Hana", null)
        nim.createTeam("team8plain", "Plain", "", "", hana, "Hana", null)
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, Intent(MyApp.instance, NewHomeActivity::class.java)).setup().get()
        assertTrue(settleUntil { home.findTabFragmentAt(home.imTabIndex)?.navController?.currentDestination?.id == R.id.im })
        home.findViewById<View>(R.id.tabIM).performClick()
        val list = home.findTabFragmentAt(home.imTabIndex)!!.childFragmentManager.fragments.filterIsInstance<ImFragment>().single().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the chat tab lists the space's chat", settleUntil { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() == "Lesen" } })
    }

    /** Renaming a chat (a team update) keeps its place by its last message: it stays above a chat with older messages. */
    @Test
    fun aRenamedChatKeepsItsPlaceByItsLastMessage() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val ida = server.seedUser("13800000009", "secret", "Ida").id
        val jan = server.seedUser("13800000010", "secret", "Jan").id
        val space = server.seedSpace(ida, "German B2")
        loginEarlier(base, "13800000009", "secret")
        // Jan writes in both chats while Ida's app is away, the newest message in Active
        for ((team, name) in listOf("team9a" to "Active", "team9b" to "Quiet")) {
            nim.createTeam(team, name, "", """{"identifier":"$space","type":"all","chat_type":"public"}""", ida, "Ida", null)
            nim.addTeamMember(team, jan, "Jan", null, null)
        }
        nim.sendTextFrom(jan, "team9b", "Hallo", null)
        nim.sendTextFrom(jan, "team9a", "Guten Tag", null)
        val tab = chatTab(ida)
        val chats = { names(tab).filter { it != MyApp.instance.getString(R.string.interactive_notice) } }
        assertTrue("the newest chat first, got ${chats()}", settleUntil { chats() == listOf("Active", "Quiet") })
        nim.updateTeam("team9a", "Aktiv", null, null)
        assertTrue("the renamed chat stays first, got ${chats()}", settleUntil { chats() == listOf("Aktiv", "Quiet") })
    }

    /**
     * Exploring the space's chats: "Can join" lists the chats Dan is not in ("Join" on one that needs no approval); two
     * need Cleo's approval, so Dan applies to both. Cleo opens the applications from her chat tab's chat assistant,
     * approves one on its row and ignores the other on its details: Dan is in the first chat only.
     */
    @Test
    fun aMemberAppliesToTwoChatsAndTheOwnerApprovesOneAndRejectsTheOther() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val cleo = server.seedUser("13800000003", "secret", "Cleo").id
        val dan = server.seedUser("13800000004", "secret", "Dan").id
        val space = server.seedSpace(cleo, "German B1")
        server.seedMember(space, dan)
        val verbs = server.seedChat(space, cleo, "Verbs")
        val nouns = server.seedChat(space, cleo, "Nouns")
        server.seedChat(space, cleo, "Artikel")
        synchronized(server.db) { listOf(verbs, nouns).forEach { server.db.chats.getValue(it).audit = 1 } }
        loginEarlier(base, "13800000004", "secret")

        val intent = Intent(MyApp.instance, ImNavActivity::class.java).putExtra("witch", "exploreChat").putExtra("identifier", space)
        val screen = Robolectric.buildActivity(ImNavActivity::class.java, intent).setup().get()
        val canJoin = { screen.supportFragmentManager.findFragmentById(R.id.imNav)?.childFragmentManager?.primaryNavigationFragment
            ?.childFragmentManager?.fragments?.filterIsInstance<ExploreChildFragment>()?.firstOrNull { it.arguments?.getString("value") == "can_use" } }
        val cards = { canJoin()?.view?.findViewById<RecyclerView>(R.id.rvChatGroupList) }
        val button = { name: String -> cards()!!.findViewHolderForAdapterPosition((cards()!!.adapter as MoreAdapter).list
            .indexOfFirst { it is ChatInfoVo && it.chatName == name })!!.itemView.findViewById<TextView>(R.id.join) }
        assertTrue("Can join lists the chats", settleUntil { (cards()?.adapter as? MoreAdapter)?.list?.filterIsInstance<ChatInfoVo>()?.size == 3 })
        screenshot(screen, "explore-chats")
        assertEquals(listOf("Apply", "Apply", "Join"), listOf("Verbs", "Nouns", "Artikel").map { button(it).text.toString() })
        val dialog = { canJoin()!!.childFragmentManager.findFragmentByTag("ApplyJoinToChatDialog") as? DialogFragment }
        val applied = { chat: String -> synchronized(server.db) { server.db.chats.getValue(chat).applies.values.map { it.userId to it.info } } }
        for ((chat, name) in listOf(verbs to "Verbs", nouns to "Nouns")) {
            button(name).performClick()
            assertTrue("the application form shows", settleUntil { dialog()?.view != null })
            dialog()!!.requireView().findViewById<EditText>(R.id.applyInfo).setText("Ich lerne $name")
            dialog()!!.requireView().findViewById<View>(R.id.applyButton).performClick()
            assertTrue("Cleo holds Dan's application, got ${applied(chat)}", settleUntil { applied(chat) == listOf(dan to "Ich lerne $name") && dialog() == null })
        }

        // Cleo: the chat tab's chat assistant, its two applications
        loginEarlier(base, "13800000003", "secret")
        val tab = chatTab(cleo)
        val home = tab.requireActivity() as NewHomeActivity
        val host = { home.findTabFragmentAt(home.imTabIndex)!! }
        val chatRows = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val assistant = MyApp.instance.getString(R.string.chat_assistant)
        val assistantRow = { (0 until chatRows.childCount).map { chatRows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.name)?.text?.toString() == assistant } }
        assertTrue("the chat tab shows the chat assistant", settleUntil { assistantRow() != null })
        assistantRow()!!.performClick()
        assertTrue("the applications open", settleUntil { host().navController.currentDestination?.id == R.id.listApplyChat })
        val list = { host().childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        val row = { chat: String -> list().let { l -> (0 until l.childCount).map { l.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvApplyInfo)?.text?.endsWith(chat) == true } } }
        assertTrue("both applications are listed", settleUntil { row("Verbs") != null && row("Nouns") != null })
        screenshot(home, "chat-assistant")
        assertEquals("Dan", row("Verbs")!!.findViewById<TextView>(R.id.tvApplyUserName).text.toString())

        row("Verbs")!!.findViewById<View>(R.id.tvAgreeApply).performClick()
        val approved = MyApp.instance.getString(R.string.join_space_approved)
        assertTrue("the row shows the approval", settleUntil { row("Verbs")?.findViewById<TextView>(R.id.tvAgreeApply)?.text?.toString() == approved })
        row("Nouns")!!.performClick()
        val ignore = { host().childFragmentManager.primaryNavigationFragment?.view?.findViewById<TextView>(R.id.tvIgnoreApply) }
        assertTrue("the application's details open", settleUntil { ignore() != null })
        ignore()!!.performClick()
        val ignored = MyApp.instance.getString(R.string.join_space_ignored)
        assertTrue("the details show it ignored", settleUntil { ignore()?.text?.toString() == ignored })

        val members = { chat: String -> synchronized(server.db) { server.db.chats.getValue(chat).members.keys } }
        assertEquals(setOf(cleo, dan), members(verbs))
        assertEquals(setOf(cleo), members(nouns))
        val teams = NIMClient.getService(TeamService::class.java)
        assertTrue("Dan is in Verbs's team", teams.queryTeamMemberBlock(verbs, dan)?.isInTeam == true)
        assertTrue("Dan is not in Nouns's team", teams.queryTeamMemberBlock(nouns, dan)?.isInTeam != true)
    }

    /** [me], logged in earlier, logs in to IM and opens the chat tab of the home screen. */
    private fun chatTab(me: String): ImFragment {
        ImSession.ensureLoggedIn()
        assertTrue("IM login", settleUntil { ImSession.isLoggedIn() && nim.account() == me })
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, Intent(MyApp.instance, NewHomeActivity::class.java)).setup().get()
        assertTrue(settleUntil { home.findTabFragmentAt(home.imTabIndex)?.navController?.currentDestination?.id == R.id.im })
        home.findViewById<View>(R.id.tabIM).performClick()
        return home.findTabFragmentAt(home.imTabIndex)!!.childFragmentManager.fragments.filterIsInstance<ImFragment>().single()
    }

    /** [phone] ([me]) logged in, on the chat tab of the home screen: the tab and the create-chat screen its button opens. */
    private fun createChatScreen(phone: String, me: String): Pair<ImFragment, ImNavActivity> {
        loginEarlier(base, phone, "secret")
        val tab = chatTab(me)
        tab.requireView().findViewById<View>(R.id.createGChat).performClick()
        return tab to Robolectric.buildActivity(ImNavActivity::class.java, shadowOf(tab.requireActivity()).nextStartedActivity).setup().get()
    }

    /** The list of the create-chat screen's page shown now. */
    private fun ImNavActivity.shown() = supportFragmentManager.findFragmentById(R.id.imNav)!!.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun ImNavActivity.rows() = (shown().adapter as MoreAdapter).list

    /** Picks the chat kind at [position] (0 public, 1 private) once both are offered. */
    private fun ImNavActivity.pickKind(position: Int) {
        assertTrue("the chat kinds show", settleUntil { rows().filterIsInstance<ChoiceCreateChatType>().count { it.enable } == 2 })
        shown().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The texts [view] shows. */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun names(tab: ImFragment) = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() } }

    /** Eva creates a private chat from the chat tab: the private kind, Finn picked from the space's members, Create. */
    @Test
    fun userCreatesAPrivateGroupChat() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val eva = server.seedUser("13800000005", "secret", "Eva").id
        val finn = server.seedUser("13800000006", "secret", "Finn").id
        val space = server.seedSpace(eva, "German C1")
        server.seedMember(space, finn)
        val (tab, screen) = createChatScreen("13800000005", eva)
        screen.pickKind(1)
        val finnAt = { screen.rows().indexOfFirst { it is UserInfo && it.id == finn } }
        assertTrue("the space's members are listed", settleUntil { finnAt() >= 0 && screen.shown().findViewHolderForAdapterPosition(finnAt()) != null })
        screenshot(screen, "private-chat-members") // the name is drawn in
        assertEquals(listOf("Finn"), shownTexts(screen.shown().findViewHolderForAdapterPosition(finnAt())!!.itemView))
        screen.shown().findViewHolderForAdapterPosition(finnAt())!!.itemView.performClick()
        Class.forName("com.renrorel.german.utils.AppUtilsKt").getDeclaredField("LAST_CLICK_TIME").apply { isAccessible = true }.setLong(null, 0) // another test's last tap
        screen.findViewById<View>(R.id.midDesc).performClick()
        val saved = { synchronized(server.db) { server.db.chats.values.filter { it.identifier == space && it.chatType == 1 }.map { it.name to it.members.keys } } }
        assertTrue("the server holds the chat, got ${saved()}", settleUntil { saved() == listOf("Eva, Finn" to setOf(eva, finn)) })
        assertTrue("the screen closes", settleUntil { screen.isFinishing })
        assertTrue("the chat tab lists the new chat, got ${names(tab)}", settleUntil { names(tab).contains("Eva, Finn") })
    }

    /** [phone] ([name]) owns a space with [count] more members, M01 to M[count], and opens the private kind of the create-chat screen. */
    private fun privateChatWithMembers(phone: String, name: String, count: Int): ImNavActivity {
        com.renrorel.german.TestApp.pointApiAt(base)
        val me = server.seedUser(phone, "secret", name).id
        val space = server.seedSpace(me, "Space of $name")
        for (i in 1..count) server.seedMember(space, server.seedUser("139${phone.takeLast(2)}${"%06d".format(i)}", "secret", "M%02d".format(i)).id)
        val (_, screen) = createChatScreen(phone, me)
        screen.pickKind(1)
        return screen
    }

    private fun ImNavActivity.memberNames() = rows().filterIsInstance<UserInfo>().map { it.nickname }

    /** Scrolls the shown list down to its end, as the user does to load the next page. */
    private fun ImNavActivity.scrollToEnd() {
        shown().scrollBy(0, 100_000)
        settle(300)
    }

    /** Types [text] in the search field at the top of the shown list. */
    private fun ImNavActivity.search(text: String) {
        shown().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.searchEdit).setText(text)
        settle(600)
    }

    /** Scrolling the private chat's member list to its end adds the next page below the first, under the search field. */
    @Test
    fun theNextPageOfMembersIsAddedBelowTheFirst() {
        val screen = privateChatWithMembers("13800000021", "Ivo", 30)
        assertTrue("the first page is listed", settleUntil { screen.memberNames().size > 1 })
        screen.scrollToEnd()
        assertTrue("both pages are listed, got ${screen.memberNames()}", settleUntil { screen.memberNames().sorted() == (1..30).map { "M%02d".format(it) } })
        assertTrue("the search field stays on top", screen.rows().first() is SearchKeyword)
    }

    /** After a search is cleared, scrolling to the end loads the next page of all members, not of the cleared search. */
    @Test
    fun clearingTheSearchThenScrollingLoadsTheNextPageOfAllMembers() {
        val screen = privateChatWithMembers("13800000022", "Jo", 30)
        assertTrue("the first page is listed", settleUntil { screen.memberNames().size > 1 })
        screen.search("M05")
        assertTrue("the search finds M05, got ${screen.memberNames()}", settleUntil { screen.memberNames() == listOf("M05") })
        screen.search("")
        assertTrue("the first page is back", settleUntil { screen.memberNames().size > 1 })
        screen.scrollToEnd()
        assertTrue("both pages of all members are listed, got ${screen.memberNames()}", settleUntil { screen.memberNames().sorted() == (1..30).map { "M%02d".format(it) } })
    }

    /** Searching the chats to choose from, keyword after keyword, keeps one watcher of the chat list, not one per keyword. */
    @Test
    fun searchingTheChatsToChooseFromKeepsOneWatcherOfTheList() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val kai = server.seedUser("13800000023", "secret", "Kai").id
        val space = server.seedSpace(kai, "German D1")
        server.seedChat(space, kai, "Alpha")
        server.seedChat(space, kai, "Beta")
        val (_, screen) = createChatScreen("13800000023", kai)
        screen.pickKind(1)
        assertTrue("the private kind's list shows", settleUntil { screen.rows().firstOrNull() is SearchKeyword })
        EventBus.getDefault().post(ChoiceFromGroupChatEvent()) // choosing from a group chat
        val chats = { screen.rows().filterIsInstance<ChatInfoVo>().mapNotNull { it.chatName }.sorted() }
        assertTrue("the chats to choose from are listed, got ${chats()}", settleUntil { chats() == listOf("Alpha", "Beta") })
        screen.search("Al")
        assertTrue("the search finds Alpha, got ${chats()}", settleUntil { chats() == listOf("Alpha") })
        screen.search("Be")
        assertTrue("the next search finds Beta, got ${chats()}", settleUntil { chats() == listOf("Beta") })
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get(ViewModelProvider(screen).get(ChatSettingViewModel::class.java).chats) as SafeIterableMap<*, *>
        assertEquals(1, observers.size())
    }

    /** Gus creates a public chat: the public kind, an album picture (cropped, uploaded) as its avatar, a name, Create. */
    @Test
    @Config(shadows = [EditorMediaUploadTest.NumericAddressesOnly::class])
    fun userCreatesAPublicGroupChat() {
        com.renrorel.german.TestApp.pointApiAt(base)
        val gus = server.seedUser("13800000007", "secret", "Gus").id
        val space = server.seedSpace(gus, "German C2")
        val (tab, screen) = createChatScreen("13800000007", gus)
        screen.pickKind(0)
        assertTrue("the chat's form shows", settleUntil { screen.rows().any { it is TextAndAvatar } })
        val picture = File(MyApp.instance.cacheDir, "chat.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.shown().findViewHolderForAdapterPosition(screen.rows().indexOfFirst { it is TextAndAvatar })!!.itemView.performClick()
        settle(100)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("FILE_PATH", picture.path))
        val avatar = { screen.rows().filterIsInstance<TextAndAvatar>().single().avatar }
        assertTrue("the avatar is uploaded", settleUntil { avatar().isNotEmpty() })
        screen.shown().findViewHolderForAdapterPosition(screen.rows().indexOfFirst { it is RightEdit })!!.itemView.findViewById<EditText>(R.id.edit).setText("Grammatik")
        settle(300)
        Class.forName("com.renrorel.german.extension.ViewExtKtKt").getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0) // another test's last tap
        screen.findViewById<View>(R.id.midDesc).performClick()
        val saved = { synchronized(server.db) { server.db.chats.values.filter { it.identifier == space }.map { listOf(it.name, it.avatar, it.chatType) } } }
        assertTrue("the server holds the chat, got ${saved()}", settleUntil { saved() == listOf(listOf("Grammatik", avatar(), 0)) })
        assertEquals(picture.readBytes().size, OkHttpClient().newCall(Request.Builder().url(avatar()).build()).execute().body()!!.bytes().size)
        assertTrue("the screen closes", settleUntil { screen.isFinishing })
        assertTrue("the chat tab lists the new chat, got ${names(tab)}", settleUntil { names(tab).contains("Grammatik") })
    }
}
