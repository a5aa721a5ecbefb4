package com.renrorel.german.ui.home.coterie.detail

import android.content.Intent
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
import org.robolectric.Shadows.shadowOf

/** Job 8, comment: a member opens a topic, writes a comment in the quick comment box and sends it. */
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
