/*
 * Robolectric tests of the check-in score editor against a stub backend that is created per test
 * instance and stopped after each test. The scoring test seeds an owner, a member, a space and a
 * note retyped as a check-in, logs the owner in and waits for the space to be cached. It then
 * opens the editor with coterie, topic and extension-model extras, sets stars and a comment,
 * publishes, and reads the single stored remark. The font test opens the editor without a topic
 * and checks the font menu and the heading button.
 */
package com.renrorel.german.ui.editor

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 9, check-in: the space owner scores a member's check-in note with stars and a comment. */
@RunWith(RobolectricTestRunner::class)
class EditorPNScoreActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /**
     * Depth-first search of the view tree for the first RatingBar; it returns null if there is
     * none, and the caller's !! then fails.
     */
    private fun ratingBar(v: View): RatingBar? =
        v as? RatingBar ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { ratingBar(g.getChildAt(it)) }.firstOrNull() }

    @Test
    fun ownerScoresACheckInNote() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val member = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(owner.id, "German A1")
        server.seedMember(id, member.id)
        val noteId = server.seedTopic(id, member.id, "Daily words", "Heute: der Apfel")
        // The seeded topic is retyped as a check-in note under the db lock.
        synchronized(server.db) { server.db.topics.getValue(noteId).type = "Topic::CheckInNote" }
        loginEarlier(base, "13800000001", "secret")
        var cached = false
        // The editor is opened only after the space has been fetched into the cache.
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })

        val intent = Intent(MyApp.instance, EditorPNScoreActivity::class.java)
            .putExtra("coterie", Coterie().apply { identifier = id; name = "German A1" })
            .putExtra("topic", Topic().apply { this.id = noteId; title = "Daily words" })
            .putExtra("TYPE_EDITOR_EXT_MODEL", TypeEditorExtModel())
        val editor = Robolectric.buildActivity(EditorPNScoreActivity::class.java, intent).setup().get()
        settle(500)
        // A rating of 4f is expected to arrive as the integer score 4.
        ratingBar(editor.window.decorView)!!.rating = 4f
        editor.findViewById<EditText>(R.id.edit_text).setText("Sehr gut")
        editor.findViewById<TextView>(R.id.publish).performClick()

        assertTrue("the editor closes once the score is sent", settleUntil { editor.isFinishing })
        // single also checks that exactly one remark was stored for the note.
        val remark = synchronized(server.db) { server.db.remarks.values.single { it.topicId == noteId } }
        assertEquals(4, remark.score)
        assertEquals("Sehr gut", remark.content)
    }

    /** The "Aa" button slides the font menu in, and its heading button keeps the text left (they did nothing and centred it). */
    @Test
    fun fontButtonsRunTheirOwnActions() {
        val intent = Intent(MyApp.instance, EditorPNScoreActivity::class.java)
            .putExtra("coterie", Coterie().apply { identifier = "space"; name = "German A1" })
            .putExtra("TYPE_EDITOR_EXT_MODEL", TypeEditorExtModel())
        val editor = Robolectric.buildActivity(EditorPNScoreActivity::class.java, intent).setup().get()
        editor.findViewById<View>(R.id.font_icon_container).performClick()
        // Gives the font menu's slide time to finish; a translationX of 0 means it is fully in.
        settle(600)
        assertEquals(0f, editor.findViewById<View>(R.id.font_menu).translationX)
        editor.findViewById<View>(R.id.h1_container).performClick()
        // Masking with RELATIVE_HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only the
        // horizontal gravity is compared with START.
        assertEquals(Gravity.START, editor.findViewById<EditText>(R.id.edit_text).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
    }
}
