/*
 * Drives the topic screen of a space end to end against a local backend server. Each test seeds
 * users, a space, a membership, a topic and sometimes comments, logs the member in with
 * loginEarlier, and launches CoterieDetailActivity with the space identifier and topic id extras.
 * It then taps views and uses settleUntil to wait until both the server's records and the views
 * reflect the action. The server's db is read and written only inside synchronized(server.db), so
 * the test's reads and writes do not interleave with the server's own use of it. Rows are reached
 * through rowOf, which scrolls the list so a row is laid out before it is touched.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import com.google.gson.JsonParser
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.widget.audio.FloatAudioView
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.Comment
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf

/**
 * Job 8, comment: a member opens a topic, writes a comment in the quick comment box and sends it; the experience it
 * earns shows. Comment, reply, like: a member likes and unlikes comments and deletes their own; opens a comment's
 * replies from its row, replies there and likes a reply. Playback: a topic's audio plays.
 */
@RunWith(RobolectricTestRunner::class)
class CoterieDetailActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh server
     * with no users, spaces or comments left over.
     */
    private val server = BackendServer()
    private val base = serve(server)

    /**
     * Pairs with the per-instance server above, so no server outlives its test.
     */
    @After
    fun stop() = server.stop()

    /** The send button refuses a tap too soon after the last one (a static): another test's, on a later clock. */
    @Before
    fun forgetLastTap() = Class.forName("com.renrorel.german.utils.AppUtilsKt").getDeclaredField("LAST_CLICK_TIME").run { isAccessible = true; setLong(null, 0) }

    /**
     * The member, not the space owner, writes the comment, so the stored author must be the
     * member's id.
     */
    @Test
    fun memberCommentsOnATopic() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        // Logs in before the activity is built, so the screen's first requests already carry the
        // member's session.
        loginEarlier(base, "13800000002", "secret")
        // The screen needs both extras: the space identifier returned by seedSpace and the topic
        // id returned by seedTopic.
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        // setup() runs the activity through create, start and resume, so the topic request starts
        // here; settleUntil reports whether its condition became true, which assertTrue checks.
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        assertTrue("the topic loads", settleUntil { screen.topic != null })

        // The fake comment field only opens the real input dialog, a DialogFragment added under
        // the tag dialog.
        screen.findViewById<View>(R.id.tvFakeComment).performClick()
        assertTrue("the comment box opens", settleUntil { (screen.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.dialog?.isShowing == true })
        // The input and send button belong to the dialog fragment's own view, not to the
        // activity's layout, so they are looked up through requireView.
        val box = (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView()
        box.findViewById<EditText>(R.id.etComInput).setText("Mit dem Bus!")
        settle(600)
        box.findViewById<View>(R.id.goSend).performClick()

        // Sending is asynchronous, so the test waits for the server to hold a comment before
        // checking its content.
        assertTrue("the server holds the comment", settleUntil { server.commentsOn(topic).isNotEmpty() })
        // The stored content is the typed text inside a left-to-right paragraph tag, so the check
        // compares exact markup and the author id, not just the words.
        assertEquals(bob.id to "<p dir=\"ltr\">Mit dem Bus!</p>", server.commentsOn(topic)[0])
        // The experience toast is attached to the window manager as a separate view, outside the
        // activity's decor view, so it is found through the shadow window manager's list of views.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager)
        assertTrue("the experience toast shows", settleUntil { windows.views.any { it.findViewById<View>(R.id.ll_exp)?.isShown == true } })
        // only what the code sets: the experience gained and its name (no coins were earned)
        val shown = shownTexts(windows.views.first { it.findViewById<View>(R.id.ll_exp)?.isShown == true })
        // Example: a toast that shows +5 and the exp string gives shown = [+5, exp string] and
        // passes; a gain of +0, or a third visible text such as a coin count, fails.
        assertTrue("the toast shows $shown", shown.size == 2 && shown[0].matches(Regex("\\+[1-9][0-9]*")) && shown[1] == screen.getString(R.string.exp_))
    }

    /**
     * Collects the non-empty texts of visible views depth first in child order; a hidden view cuts
     * off its whole subtree, so texts inside a hidden part of the toast are not counted.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order search that checks the root itself first and returns the first view with the id,
     * or null when none matches.
     */
    private fun find(view: View, id: Int): View? = if (view.id == id) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), id) } }

    @Test
    fun memberPlaysATopicsAudio() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        // The body refers to audio attachment 0; the attachments JSON written below supplies that
        // clip under audios with the same key 0, so the two ids must agree.
        val topic = server.seedTopic(id, ada.id, "Hören", "<p>Hör zu</p><attachment id=\"0\" type=\"audio\"></attachment>")
        // The clip is served by the test server, and the same URL is registered with the shadow
        // player below, so the app's data source matches it exactly.
        val url = "$base/files/hoeren.mp3"
        // The file and the topic's attachments are set together under one lock, so a request never
        // sees one without the other.
        synchronized(server.db) {
            // The served bytes are only a body for the file route; the playback length comes from
            // the media info registered below.
            server.db.files["hoeren.mp3"] = "audio/mpeg" to ByteArray(64)
            server.db.topics.getValue(topic).attachments = JsonParser.parseString("""{"audios":{"0":{"url":"$url","duration":12,"filename":"hoeren.mp3","content_type":"audio/mpeg"}}}""").asJsonObject
        }
        // the platform's player, as a device's: it knows the clip's length once it has it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApp.instance, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(12_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Records every player the app creates, since the app keeps its player to itself; the
        // final check passes if any recorded player is playing.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        loginEarlier(base, "13800000002", "secret")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        // A lambda, so each call searches the current view tree from the decor view instead of
        // holding a view found before the topic rendered.
        val control = { find(screen.window.decorView, R.id.audioControl) }
        assertTrue("the topic shows its audio", settleUntil { control()?.isShown == true })
        settle(900)
        // one tap plays
        control()!!.performClick()
        // Playback starts after the player is prepared, not during the tap, so the test waits for
        // isPlaying.
        assertTrue("the audio plays", settleUntil { players.any { it.isPlaying } })
    }

    /** A topic's image whose size the server doesn't know (width and height 0) still shows in the topic. */
    @Test
    fun aTopicImageOfUnknownSizeShows() {
        // Only the topic id is used; topicWithMember has already logged the member in.
        val (_, _, topic) = topicWithMember()
        synchronized(server.db) {
            // The body is replaced after seeding so it refers to image attachment 0, matching the
            // images entry written on the next line.
            server.db.topics.getValue(topic).body = "<p>Schau</p><attachment id=\"0\" type=\"image\"></attachment>"
            server.db.topics.getValue(topic).attachments = JsonParser.parseString("""{"images":{"0":{"url":"$base/files/bild.png","width":0,"height":0,"filename":"bild.png","content_type":"image/png"}}}""").asJsonObject
        }
        // topicWithMember returns only user and topic ids, so the space identifier is read back
        // from the topic record.
        val identifier = synchronized(server.db) { server.db.topics.getValue(topic).identifier }
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, identifier).putExtra(KeyConstants.topicId, topic)).setup().get()
        // Checks that the image row is in the view tree, not that a picture has loaded into it.
        assertTrue("the image row shows", settleUntil { find(screen.window.decorView, R.id.trueImage) != null })
        // texts reads every TextView, visible or not, and runs without its own wait, relying on
        // the topic text being bound by the time the image row exists.
        assertTrue("the topic text shows", texts(screen.window.decorView).any { it.contains("Schau") })
    }

    /**
     * The floating player of a space description's clip (DESC) opens the space's info for a member. No screen of the
     * backend stand-in plays a description clip (its spaces carry no description attachments), so the float is
     * given the clip directly, as the playback does, over the opened topic.
     */
    @Test
    fun theFloatOfADescriptionClipOpensTheSpaceInfo() {
        val (_, _, topic) = topicWithMember()
        val identifier = synchronized(server.db) { server.db.topics.getValue(topic).identifier }
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, identifier).putExtra(KeyConstants.topicId, topic)).setup().get()
        assertTrue("the topic loads", settleUntil { screen.topic != null })
        val clip = AttachmentAudio(0, "$base/files/intro.mp3", 12.0, "intro.mp3", 64, "audio/mpeg").apply {
            // DESC is the float type whose tap the test expects to open the space info; the
            // coterie's identifier is what that screen must receive.
            floatAudioType = AttachmentAudio.FloatAudioType.DESC
            coterie = Coterie().apply { this.identifier = identifier }
        }
        val float = FloatAudioView.obtain(screen.applicationContext).apply { syncAudio(clip, true) } // as AppBaseActivity builds it
        float.findViewById<View>(R.id.floatAudioLayout).performClick()
        // Peeking leaves the started intent queued, so nextStartedActivity below can still take
        // it.
        assertTrue("the space info opens", settleUntil { shadowOf(screen).peekNextStartedActivity() != null })
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CoterieInfoDetailActivity::class.java.name, next.component?.className)
        // The identifier travels under Param.IDENTIFIER, a different key from the
        // KeyConstants.identifier extra that opened the topic screen.
        assertEquals(identifier, next.getStringExtra(Param.IDENTIFIER))
    }

    /** Job 8, likes: the topic's "Likes N" row opens the likers, listed from the server. */
    @Test
    fun theLikesRowListsTheLikers() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        // One like from the owner gives the topic a count of 1, so the likes row has something to
        // show.
        synchronized(server.db) { server.db.topics.getValue(topic).likes.add(ada.id) }
        loginEarlier(base, "13800000002", "secret")
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)).setup().get()
        assertTrue("the likes row shows", settleUntil { screen.findViewById<View>(R.id.tvLikeCount)?.isShown == true })
        screen.findViewById<View>(R.id.tvLikeCount).performClick()
        // The tap records the start at once, so the intent is read without waiting.
        val likers = shadowOf(screen).nextStartedActivity
        assertEquals(LikePeopleActivity::class.java.name, likers?.component?.className)
        // Robolectric only records started intents; the likers screen is built from that intent so
        // it gets the extras the topic screen set.
        val list = Robolectric.buildActivity(LikePeopleActivity::class.java, likers).setup().get()
        // The likers are fetched from the server after the screen opens, so the test waits for the
        // owner's name to appear.
        assertTrue("Ada is listed", settleUntil { texts(list.window.decorView).contains("Ada") })
    }

    /** Job: a member likes and unlikes two comments (the server's like counts follow) and deletes their own comment. */
    @Test
    fun memberLikesCommentsAndDeletesTheirOwn() {
        val (ada, bob, topic) = topicWithMember()
        val first = seedComment(topic, ada, "Erster Kommentar")
        val second = seedComment(topic, ada, "Zweiter Kommentar")
        val own = seedComment(topic, bob, "Mein Kommentar")
        // The first comment already has the owner's like, so the loop covers toggling a comment
        // liked by someone else as well as an unliked one.
        synchronized(server.db) { server.db.comments.getValue(first).likes.add(ada) }
        val screen = openTopic(topic)

        // Trace: the first comment goes 1 to 2 on the like tap and back to 1 on the second tap;
        // the second goes 0 to 1 and back to 0.
        for ((comment, count) in listOf(first to 1, second to 0)) {
            // rowOf is called again before each tap, because the list may rebind rows after a like
            // and hand back a different row view.
            rowOf(screen, comment).findViewById<View>(R.id.likeImageLayout).performClick()
            assertTrue("the like is counted", settleUntil { likesOf(comment) == count + 1 })
            rowOf(screen, comment).findViewById<View>(R.id.likeImageLayout).performClick()
            assertTrue("the like is taken back", settleUntil { likesOf(comment) == count })
        }
        // An unlike must only change the like count, so all three comments are still listed.
        assertEquals("no comment was deleted by an unlike", 3, server.commentsOn(topic).size)

        // The delete control is looked up on the member's own row; the row must show it.
        val delete = rowOf(screen, own).findViewById<View>(R.id.delete)
        assertTrue("an own comment offers delete", delete.isShown)
        delete.performClick()
        // The confirmation dialog is tagged with AskDialog's simple class name, and is looked up
        // again on each call until it is shown.
        val ask = { screen.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as? DialogFragment }
        assertTrue("delete asks first", settleUntil { ask()?.dialog?.isShowing == true })
        ask()!!.requireView().findViewById<View>(R.id.sure).performClick()
        // The server marks the comment deleted and keeps the record, so getValue still finds it.
        assertTrue("the server deletes it", settleUntil { synchronized(server.db) { server.db.comments.getValue(own).deleted } })
        // The adapter's list holds other items besides comments, so matching filters on the
        // CommentReply type and the id.
        assertTrue("the row goes", settleUntil { screen.adapter.list.none { it is CommentReply && it.id == own } })
        // commentsOn leaves deleted comments out: only the owner's two remain, in the order they
        // were seeded.
        assertEquals(listOf(ada to "Erster Kommentar", ada to "Zweiter Kommentar"), server.commentsOn(topic))
    }

    /** Job: a member opens a comment's replies from its row, reads them, replies there and likes a reply. */
    @Test
    fun memberRepliesToACommentAndLikesAReply() {
        val (ada, bob, topic) = topicWithMember()
        val comment = seedComment(topic, ada, "Wie war die Prüfung?")
        // Passing the comment's id as the parent makes these replies to it rather than top-level
        // comments.
        val reply = seedComment(topic, ada, "Ich warte noch", comment)
        seedComment(topic, ada, "Bald kommt das Ergebnis", comment)
        val screen = openTopic(topic)

        // The comment's row previews its replies inside replyLayout, which is also the tap target
        // that opens them.
        val replies = rowOf(screen, comment).findViewById<View>(R.id.replyLayout)
        assertTrue("the row shows the replies", replies.isShown && texts(replies).any { it.contains("Ich warte noch") })
        replies.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CommentDetailActivity::class.java.name, next?.component?.className)
        // The comment screen is built from the recorded intent, as with the likers screen.
        val detail = Robolectric.buildActivity(CommentDetailActivity::class.java, next).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // A row counts only when it is shown and laid out with a non-zero height, so children not
        // yet measured do not match; returns the first such row holding the text, or null.
        val shown = { text: String -> (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> row.isShown && row.height > 0 && texts(row).any { it.contains(text) } } }
        assertTrue("the replies are listed", settleUntil { shown("Ich warte noch") != null && shown("Bald kommt das Ergebnis") != null })

        // commentClick opens the reply box under the same dialog tag the topic screen uses for its
        // comment box.
        detail.findViewById<View>(R.id.commentClick).performClick()
        val box = { detail.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment }
        assertTrue("the reply box opens", settleUntil { box()?.dialog?.isShowing == true })
        box()!!.requireView().findViewById<EditText>(R.id.etComInput).setText("Viel Glück!")
        settle(600)
        box()!!.requireView().findViewById<View>(R.id.goSend).performClick()
        // The reply must be stored under the comment as parent with the member as author; content
        // is matched with contains because stored text is wrapped in paragraph markup.
        assertTrue("the server holds the reply under the comment", settleUntil {
            synchronized(server.db) { server.db.comments.values.any { it.parentId == comment && it.authorId == bob && it.content.contains("Viel Glück!") } }
        })
        // New replies are added at the end, so every check scrolls to the last item before
        // looking.
        assertTrue("the reply is listed", settleUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); shown("Viel Glück!") != null })

        // Scrolls back to the top, where the first seeded reply is listed.
        list.scrollToPosition(0)
        assertTrue(settleUntil { shown("Ich warte noch") != null })
        shown("Ich warte noch")!!.findViewById<View>(R.id.likeImageLayout).performClick()
        // Exactly one like on that reply, and it is the member's.
        assertTrue("the server holds the reply's like", settleUntil { synchronized(server.db) { server.db.comments.getValue(reply).likes.toList() } == listOf(bob) })
    }

    /** Ada, Bob (a member of Ada's space, logged in) and Ada's topic in the space. */
    private fun topicWithMember(): Triple<String, String, String> {
        // Seeds the same two users, space and membership as the other tests, but with a fixed
        // topic text.
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Prüfung", "Heute war die Prüfung")
        loginEarlier(base, "13800000002", "secret")
        return Triple(ada.id, bob.id, topic)
    }

    /**
     * Writes the comment straight into the db under its lock, with an id from newId and the space
     * identifier copied from the topic; a null parent makes a top-level comment. Returns the new
     * id.
     */
    private fun seedComment(topic: String, author: String, content: String, parent: String? = null): String = synchronized(server.db) {
        val t = server.db.topics.getValue(topic)
        Comment(server.db.newId(), t.identifier, topic, author, content).also { it.parentId = parent; server.db.comments[it.id] = it }.id
    }

    /**
     * Like count of the comment as the server holds it, read under the lock.
     */
    private fun likesOf(comment: String) = synchronized(server.db) { server.db.comments.getValue(comment).likes.size }

    private fun openTopic(topic: String): CoterieDetailActivity {
        val identifier = synchronized(server.db) { server.db.topics.getValue(topic).identifier }
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, identifier).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        // Waits for at least one comment in the adapter, so callers can look rows up right away.
        assertTrue("the comments load", settleUntil { screen.adapter.list.any { it is CommentReply } })
        return screen
    }

    /** The topic screen's row of [comment], scrolled into view. */
    private fun rowOf(screen: CoterieDetailActivity, comment: String): View {
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The comment's index in the adapter's list is used as the scroll position; it is -1 when
        // the comment is not listed, and then the wait below fails.
        val index = screen.adapter.list.indexOfFirst { it is CommentReply && it.id == comment }
        // scrollToPosition only requests a scroll; the row view exists after the next layout pass,
        // hence the wait below.
        list.scrollToPosition(index)
        assertTrue("the comment's row shows", settleUntil { list.layoutManager!!.findViewByPosition(index)?.isShown == true })
        return list.layoutManager!!.findViewByPosition(index)!!
    }

    /**
     * Unlike shownTexts, keeps hidden and empty texts, so it can check text in views not yet
     * drawn.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
