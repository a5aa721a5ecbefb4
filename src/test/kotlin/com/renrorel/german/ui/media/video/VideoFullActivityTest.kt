/*
 * One Robolectric test of video playback from a topic. It seeds an owner, a member, a space, a
 * topic whose content holds a video attachment, and the video itself. Then it opens
 * CoterieDetailActivity as the member. The view-tree search find waits for the topic's
 * SmallCoverVideo to appear. Tapping its thumb records an intent for VideoFullActivity that
 * carries the play address. The test checks that address, builds the full-screen activity from the
 * intent, and confirms it plays and turns landscape.
 */
package com.renrorel.german.ui.media.video

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.video.FullCoverVideo
import com.renrorel.german.widget.video.SmallCoverVideo
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Playback: a member opens a topic with a video; its player gets the play address from the video service
 * (VideoAuthApi play_address), and a tap on it opens the full-screen player, which plays that address.
 */
@RunWith(RobolectricTestRunner::class)
class VideoFullActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /**
     * This is a depth-first search that returns the first view, this one included, that is an
     * instance of type, or null if none is found.
     */
    private fun View.find(type: Class<*>): View? = if (type.isInstance(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    @Test
    fun topicVideoPlaysFullScreenFromItsPlayAddress() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        // The attachment element with id 0 is where the topic's video is placed in its content.
        val topic = server.seedTopic(space, ada.id, "Hörverstehen", """<p>Hör zu</p><attachment type="video" id="0"></attachment>""")
        // The returned id is the video's path under /files on the stub.
        val video = server.seedVideo(topic, "Im Café")
        // The viewer is the member, not the owner of the space.
        loginEarlier(base, "13800000002", "secret")
        val detail = Robolectric.buildActivity(CoterieDetailActivity::class.java, Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, space).putExtra(KeyConstants.topicId, topic)).setup().get()
        val player = { detail.window.decorView.find(SmallCoverVideo::class.java) }
        assertTrue("the topic shows its video", settleUntil { player() != null })
        // The pause lets the player finish fetching its play address before it is tapped.
        settle(1000)

        player()!!.findViewById<View>(R.id.thumb).performClick()
        // Robolectric only records the start, so the intent is read here and checked before
        // anything is built from it.
        val full = shadowOf(detail).nextStartedActivity
        assertEquals(VideoFullActivity::class.java.name, full.component!!.className)
        // The address passed on must be the stub's file URL for this video.
        assertEquals("$base/files/$video", full.getStringExtra(KeyConstants.keys.videoUrlKey()))
        val screen = Robolectric.buildActivity(VideoFullActivity::class.java, full).setup().get()
        settle(500)
        // The full-screen player must already be playing after the short pause.
        assertEquals(GSYVideoView.CURRENT_STATE_PLAYING, screen.findViewById<FullCoverVideo>(R.id.video_player).currentState)
        // its full-screen button turns the player to landscape
        screen.findViewById<View>(R.id.fullscreen_btn).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
    }
}
