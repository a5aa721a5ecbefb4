package com.renrorel.german.ui.editor

import android.Manifest
import android.view.View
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
import com.renrorel.german.ui.service.UploadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 7, post a topic: a member writes a post in the editor and publishes it; the upload service sends it. */
@RunWith(RobolectricTestRunner::class)
class NewEditorActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun memberPublishesAPost() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        val app = MyApp.instance
        NewEditorActivity.start(app, NewEditorActivity.TOPIC_EDITOR, Coterie().apply { identifier = id; name = "German A1" })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText("Der Dativ nach mit")
        editor.findViewById<TextView>(R.id.publish).performClick()

        assertTrue("the editor closes once the post is queued", settleUntil { editor.isFinishing })
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue("the server holds the post", settleUntil { server.topicsIn(id).isNotEmpty() })
        assertEquals(ada.id, server.topicsIn(id)[0].first)
        assertTrue(server.topicsIn(id)[0].third, server.topicsIn(id)[0].third.contains("Der Dativ nach mit"))
        service.destroy()
    }

    /** Job 18, audio: in the editor's audio dialog one tap on "upload an audio file" opens the picker for audio files. */
    @Test
    fun oneTapOnUploadAudioOpensThePicker() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        val app = MyApp.instance
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        NewEditorActivity.start(app, NewEditorActivity.TOPIC_EDITOR, Coterie().apply { identifier = id; name = "German A1" })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<View>(R.id.audio_contain).performClick()
        assertTrue("the audio dialog opens", settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uploadAudioFile).performClick()
        settle(200)
        assertEquals("audio/*", shadowOf(editor).nextStartedActivity?.type)
    }
}

