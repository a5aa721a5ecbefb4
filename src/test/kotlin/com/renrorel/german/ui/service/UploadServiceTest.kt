/*
 * Checks that a topic posted by Bob, who is not a member of Ada's space, is refused by the server
 * and kept locally. The editor is started from the app context, and the text is typed and
 * published. The upload service is then built from the recorded intent and run by hand. The test
 * checks that the service stopped itself, that the server holds no topic, and that Room still has
 * the post with isUpload 0 and its text.
 */
package com.renrorel.german.ui.service

import android.widget.EditText
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Coterie
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7, a refused post: the server refuses a non-member's post, and the post stays queued in Room for a retry. */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun postTheServerRefusesStaysQueued() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        // Bob is seeded but never added as a member of the space, which is what the server
        // refuses.
        server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000002", "secret")
        val app = MyApp.instance
        NewEditorActivity.start(app, NewEditorActivity.TOPIC_EDITOR, Coterie().apply { identifier = id; name = "German A1" })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText("Hallo")
        editor.findViewById<TextView>(R.id.publish).performClick()
        assertTrue("the editor closes once the post is queued", settleUntil { editor.isFinishing })

        // Robolectric does not run a started service itself, so it is built from the recorded
        // intent and given one start command.
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue("the service gives up on the refused post", settleUntil { shadowOf(service).isStoppedBySelf })
        assertTrue(server.topicsIn(id).isEmpty())
        // The Room query runs on the io scheduler and blockingGet waits for its result.
        val queued = TopicEditorRepository().queryUploadTopic(id).subscribeOn(Schedulers.io()).blockingGet()
        // isUpload 0 shows the post is still waiting to be sent.
        assertEquals(0, queued.isUpload)
        assertTrue(queued.content, queued.content.contains("Hallo"))
    }
}
