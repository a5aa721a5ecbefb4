/*
 * Tests the IM chat screen under Robolectric with native graphics, with one BackendServer and the
 * IM server from NimServer.get() for the whole class. Before each test the first user logs in to
 * the app and IM. openChat seeds a space with both users, creates the chat's team with a server
 * extension that names the space, and opens the chat screen with a ViewConversation. Tests send
 * through the comment box or inject messages from the other member through nim. They check the
 * adapter's list, the rendered views and the other member's history held by nim. The last test
 * enters through the share picker and checks that a picture lands in the chosen chat.
 */
package com.renrorel.german.ui.im

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.standin.NimServer
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.share.ShareToXActivity
import com.werb.library.MoreAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * IM chat: a member logged in to the app (and so to IM) opens a group chat of the space as ImFragment
 * opens it; what they send is listed and lands in the other member's history, what the other member
 * sends is listed, and blank input is not sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImChatActivityTest {

    // One server for the class: the app builds its IM client (ImRepository) once per process.
    companion object {
        private val server = BackendServer()
        /**
         * base is read eagerly, so the server starts as soon as the companion initializes.
         */
        private val base = server.start()
        private val nim = NimServer.get()

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            nim.reset()
        }
    }

    private lateinit var bob: String

    @Before
    fun adaLoggedIn() {
        pointApiAt(base)
        val ada = server.seedUser("13800000001", "secret", "Ada")
        bob = server.seedUser("13800000002", "secret", "Bob").id
        loginEarlier(base, "13800000001", "secret")
        ImSession.ensureLoggedIn()
        // Tests only open chats after the IM account is the first user's id, because openChat
        // reads that account as the space owner.
        assertTrue("IM login", settleUntil { ImSession.isLoggedIn() && nim.account() == ada.id })
    }

    /** A group chat [team] of a new space of Ada's, with Ada and Bob in it, opened as ImFragment opens it. */
    private fun openChat(team: String): ImChatActivity {
        // This is the logged-in IM account, which @Before made equal to the first user's id.
        val ada = nim.account()
        val space = server.seedSpace(ada, "German A1")
        server.seedMember(space, bob)
        // the team as the backend makes a group chat: its server extension names the space and the chat type
        nim.createTeam(team, "Grammar", "", """{"identifier":"$space","type":"all","chat_type":"public"}""", ada, "Ada", null)
        nim.addTeamMember(team, bob, "Bob", null, null)
        // The conversation names the space, the team id, the chat name and the group type, and the
        // chat screen reads these from its intent.
        val conversation = ViewConversation().apply { identifier = space; id = team; cName = "Grammar"; type = NimTeamExt.TeamType.GROUP.get() }
        return Robolectric.buildActivity(ImChatActivity::class.java,
            Intent(MyApp.instance, ImChatActivity::class.java).putExtra(KeyConstants.imConversationKey, conversation)).setup().get()
    }

    /**
     * Pairs each text message's content with isSelf; for example, one's own sent text gives
     * ("Hallo Bob", true).
     */
    private fun ImChatActivity.texts() = (findViewById<RecyclerView>(R.id.recycler_view).adapter as MoreAdapter).list
        .filterIsInstance<ViewTextMessage>().map { it.content to it.isSelf }

    private fun ImChatActivity.send(text: String) {
        findViewById<AtEditText>(R.id.comment_content).setText(text)
        findViewById<View>(R.id.comment_send).performClick()
    }

    @Test
    fun sentTextIsListedAndReachesTheOtherMember() {
        val chat = openChat("team1")
        chat.send("Hallo Bob")

        // Delivery is checked in the other member's history held by nim, not only on screen.
        assertTrue("Bob's history has it", settleUntil { nim.messagesOf(bob, "team1").any { it.content == "Hallo Bob" } })
        assertTrue("the chat lists it", settleUntil { chat.texts() == listOf("Hallo Bob" to true) })
        screenshot(chat, "im-chat")
        // After a send, the input box is cleared.
        assertEquals("", chat.findViewById<AtEditText>(R.id.comment_content).text.toString())
    }

    @Test
    fun theOtherMembersTextIsListed() {
        val chat = openChat("team2")
        // sendTextFrom injects a message as the other member, so the chat must list it with isSelf
        // false.
        nim.sendTextFrom(bob, "team2", "Hallo Ada", null)
        assertTrue("the chat lists it", settleUntil { chat.texts() == listOf("Hallo Ada" to false) })
    }

    @Test
    fun blankTextIsNotSent() {
        val chat = openChat("team3")
        chat.send("   ")
        // Nothing arrives to wait for, so a fixed 1 s wait precedes the checks.
        settle(1000)
        assertEquals("", chat.findViewById<AtEditText>(R.id.comment_content).text.toString())
        // A message with null content does not count as text, so only non-blank content would fail
        // this check.
        assertTrue(nim.messagesOf(bob, "team3").none { it.content?.isNotBlank() == true })
    }

    /** A topic Bob shares into the chat is shown as a card: his name in its header, the topic's text and its file's icon. */
    @Test
    fun aTopicSharedIntoTheChatIsShown() {
        val chat = openChat("team5")
        // The space id is read back from the chat's own intent, so the shared card's circle points
        // at the chat's space.
        val space = (chat.intent.getSerializableExtra(KeyConstants.imConversationKey) as ViewConversation).identifier
        nim.sendCustomFrom(bob, "team5", """{"type":"sharedTopic","sharedTopic":{"topic":{"id":"t1","text":"Dativ nach mit","topic_type":"Topic",
            "attachment":{"type":"file","file":{"ext":"pdf"}},"creator":{"id":"$bob","nickname":"Bob","avatar_url":""}},
            "circle":{"id":"1","identifier":"$space","name":"German A1"}}}""")
        val list = chat.findViewById<RecyclerView>(R.id.recycler_view)
        // This scans the attached child views for one with a shareHeader, and is re-evaluated on
        // each poll because rows are rebound as messages arrive.
        val card = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.shareHeader) != null } }
        assertTrue("the card is listed", settleUntil { card() != null })
        val header = card()!!.findViewById<View>(R.id.shareHeader)
        // The header's non-empty texts are the sharer's name followed by the topic label.
        assertEquals(listOf("Bob", chat.getString(R.string.sTopic)), texts(header).filter { it.isNotEmpty() })
        assertTrue(header.isShown)
        assertEquals("Dativ nach mit", card()!!.findViewById<TextView>(R.id.shareTopic).text.toString())
        assertTrue("the file's icon shows in the attachment row",
            card()!!.findViewById<View>(R.id.shareAttLayout).findViewById<View>(R.id.shareAttFile).isShown)
    }

    /** Share: a picture shared into the app goes to the chat picked in the share screen and reaches its members. */
    @Test
    fun aSharedPictureArrivesInThePickedChat() {
        val ada = nim.account()
        // The space is seeded with an explicit identifier, and its team is made just as openChat
        // makes one.
        val space = server.seedSpace(ada, "German A1", identifier = "sBAKAgj")
        server.seedMember(space, bob)
        nim.createTeam("team4", "Tafelbild", "", """{"identifier":"$space","type":"all","chat_type":"public"}""", ada, "Ada", null)
        nim.addTeamMember("team4", bob, "Bob", null, null)
        // An 8×8 PNG is written to the cache dir, and its path is what the share intent carries.
        val picture = File(MyApp.instance.cacheDir, "tafel.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // as ShareActivity hands a picture on to the chat picker
        val share = Robolectric.buildActivity(ShareToXActivity::class.java, Intent(MyApp.instance, ShareToXActivity::class.java)
            .putExtra(KeyConstants.keys.keyShareToChat(), true).putExtra(KeyConstants.keys.keyShareImages(), arrayListOf(picture.path))).setup().get()
        val list = share.findViewById<RecyclerView>(R.id.ryv)
        // A row is matched by any text inside it, here the team's name.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains("Tafelbild") } }
        assertTrue("the chat is listed", settleUntil { row() != null })
        row()!!.performClick()
        // Picking a chat starts the chat screen for a result, and building that screen from the
        // recorded intent is what sends the picture.
        val chat = Robolectric.buildActivity(ImChatActivity::class.java, shadowOf(share).nextStartedActivityForResult.intent).setup().get()
        assertTrue("Bob's history has the picture", settleUntil { nim.messagesOf(bob, "team4").any { it.msgType == MsgTypeEnum.image } })
        screenshot(chat, "im-chat-shared-picture")
    }

    /**
     * Collects the text of every TextView under view, depth first and in child order; any other
     * view adds nothing. A header with a name and a label thus gives two strings, and callers drop
     * the empty ones.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

