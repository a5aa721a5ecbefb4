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
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf

/** Job 8, comment: a member opens a topic, writes a comment in the quick comment box and sends it; the experience it earns shows. Playback: a topic's audio plays. */
@RunWith(RobolectricTestRunner::class)
class CoterieDetailActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun memberCommentsOnATopic() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        loginEarlier(base, "13800000002", "secret")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        assertTrue("the topic loads", settleUntil { screen.topic != null })

        screen.findViewById<View>(R.id.tvFakeComment).performClick()
        assertTrue("the comment box opens", settleUntil { (screen.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.dialog?.isShowing == true })
        val box = (screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView()
        box.findViewById<EditText>(R.id.etComInput).setText("Mit dem Bus!")
        settle(600)
        box.findViewById<View>(R.id.goSend).performClick()

        assertTrue("the server holds the comment", settleUntil { server.commentsOn(topic).isNotEmpty() })
        assertEquals(bob.id to "<p dir=\"ltr\">Mit dem Bus!</p>", server.commentsOn(topic)[0])
        val windows = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager)
        assertTrue("the experience toast shows", settleUntil { windows.views.any { it.findViewById<View>(R.id.ll_exp)?.isShown == true } })
        // only what the code sets: the experience gained and its name (no coins were earned)
        val shown = shownTexts(windows.views.first { it.findViewById<View>(R.id.ll_exp)?.isShown == true })
        assertTrue("the toast shows $shown", shown.size == 2 && shown[0].matches(Regex("\\+[1-9][0-9]*")) && shown[1] == screen.getString(R.string.exp_))
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, id: Int): View? = if (view.id == id) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), id) } }

    @Test
    fun memberPlaysATopicsAudio() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Hören", "<p>Hör zu</p><attachment id=\"0\" type=\"audio\"></attachment>")
        val url = "$base/files/hoeren.mp3"
        synchronized(server.db) {
            server.db.files["hoeren.mp3"] = "audio/mpeg" to ByteArray(64)
            server.db.topics.getValue(topic).attachments = JsonParser.parseString("""{"audios":{"0":{"url":"$url","duration":12,"filename":"hoeren.mp3","content_type":"audio/mpeg"}}}""").asJsonObject
        }
        // the platform's player, as a device's: it knows the clip's length once it has it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApp.instance, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(12_000, 0))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        loginEarlier(base, "13800000002", "secret")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        val control = { find(screen.window.decorView, R.id.audioControl) }
        assertTrue("the topic shows its audio", settleUntil { control()?.isShown == true })
        settle(900)
        // one tap plays
        control()!!.performClick()
        assertTrue("the audio plays", settleUntil { players.any { it.isPlaying } })
    }

    /** Job 8, likes: the topic's "Likes N" row opens the likers, listed from the server. */
    @Test
    fun theLikesRowListsTheLikers() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        synchronized(server.db) { server.db.topics.getValue(topic).likes.add(ada.id) }
        loginEarlier(base, "13800000002", "secret")
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)).setup().get()
        assertTrue("the likes row shows", settleUntil { screen.findViewById<View>(R.id.tvLikeCount)?.isShown == true })
        screen.findViewById<View>(R.id.tvLikeCount).performClick()
        val likers = shadowOf(screen).nextStartedActivity
        assertEquals(LikePeopleActivity::class.java.name, likers?.component?.className)
        val list = Robolectric.buildActivity(LikePeopleActivity::class.java, likers).setup().get()
        assertTrue("Ada is listed", settleUntil { texts(list.window.decorView).contains("Ada") })
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
