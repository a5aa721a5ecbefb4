/*
 * Covers posting pictures and videos from the editor against a test backend that also stores
 * uploaded files and serves them under /files/. space logs a user in, copies the saved login token
 * into SessionStore, and can plant a changed topic upload token in the app's preferences. open and
 * publish drive the editor and feed album results in with receiveResult. posted then runs the
 * UploadService the editor queued and waits for the server to hold the topic. Tests compare the
 * bytes the server serves with the files picked, and check how expired or refused upload tokens
 * are handled.
 */
package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Coterie
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.PickPhotoActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.login.Token
import com.renrorel.german.ui.media.video.RecordVideoActivity
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.dialog.ListDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import javax.imageio.ImageIO
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Job 18, upload media: a picture picked from the album through the editor's picture button is uploaded to OSS on
 * publishing, with an STS token from the server (OSSUtils and the Aliyun SDK), and the post the upload service sends shows it.
 * Then the rules it rests on: a video goes through the video service's upload credential with a cover, a clip recorded
 * from the video menu is posted (one shorter than the recorder's minimum is refused), an expired token is fetched anew, and an upload the storage refuses ends the wait without posting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorMediaUploadTest.NumericAddressesOnly::class])
class EditorMediaUploadTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        /**
         * Started through base on first use.
         */
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** Ada's space with Ada logged in; with [cached] the topic upload token the app kept from earlier, changed by it. */
    private fun space(phone: String, cached: ((JSONObject) -> Unit)? = null): String {
        val ada = server.seedUser(phone, "secret", "Ada")
        loginEarlier(base, phone, "secret")
        // loginEarlier leaves the token in the "main_config" preferences; it is copied into
        // SessionStore so the app's session carries it too.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        cached?.let {
            // Asks the server for a topic STS token with the user's own token, as the app would,
            // so the planted copy starts out as a real reply.
            val reply = OkHttpClient().newCall(Request.Builder().url("$base/api/v2/aliyun_sts_tokens").header("Authorization", "token ${ada.token}")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"reason\":\"topic\"}")).build()).execute()
            // Lets the test change the reply, such as its expiration or security_token, before
            // saving it under the key the app reads its topic token from.
            MyApp.instance.putString(AppConfig.CoterieUtils.topicTokenKey(), JSONObject(reply.body()!!.string()).also(it).toString())
        }
        return server.seedSpace(ada.id, "German A1")
    }

    /**
     * An 8 by 6 PNG in the cache dir; every call rewrites the same file.
     */
    private fun picture() = File(MyApp.instance.cacheDir, "tafel.png").apply { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", this) }

    /** Opens a new post of the space. */
    private fun open(identifier: String): NewEditorActivity {
        // The editor is started from the app context, so its intent is read from the application's
        // shadow and built into an activity.
        NewEditorActivity.start(MyApp.instance, NewEditorActivity.TOPIC_EDITOR, Coterie().apply { this.identifier = identifier; name = "German A1" })
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(MyApp.instance).nextStartedActivity).setup().get()
        settle(500)
        return editor
    }

    /** Opens a new post of the space, adds what the album hands back ([picked]) through the editor's picture button, and publishes. */
    private fun publish(identifier: String, picked: Intent): NewEditorActivity {
        val editor = open(identifier)
        editor.findViewById<View>(R.id.image_container).performClick()
        settle(200)
        val menu = editor.supportFragmentManager.findFragmentByTag("photoDialog") as DialogFragment
        // Item 1 of the "photoDialog" menu starts the album; that started intent is answered at
        // once with [picked] as an OK result.
        menu.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.text).performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivity, Activity.RESULT_OK, picked)
        settle(200)
        editor.findViewById<TextView>(R.id.publish).performClick()
        return editor
    }

    /** The post the upload service sends once the editor has closed. */
    private fun posted(editor: NewEditorActivity, identifier: String) {
        assertTrue("the editor closes once the media is up and the post queued", settleUntil { editor.isFinishing })
        // The editor queued the post as a started service; building it from that intent and
        // calling startCommand runs the send.
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(MyApp.instance).nextStartedService).create().startCommand(0, 1)
        // Waits for the topic to reach the server, then tears the service down.
        assertTrue("the server holds the post", settleUntil { server.topicsIn(identifier).isNotEmpty() })
        service.destroy()
    }

    /**
     * Fetches a URL without auth and returns the body's bytes.
     */
    private fun served(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()

    @Test
    fun pictureIsUploadedAndPosted() {
        val id = space("13800000001")
        val picture = picture()
        posted(publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_PHOTOS, arrayListOf(picture.path))), id)

        // The single image's url must point at the server's file store and serve exactly the
        // picture's bytes.
        val url = server.attachedIn(id, "images", "url").single()
        assertTrue(url, url.startsWith("$base/files/"))
        assertArrayEquals(picture.readBytes(), served(url))
    }

    /** Two pictures posted from the editor carry their sizes, and the topic's screen opens them in the preview. */
    @Test
    fun aTwoPictureTopicOpensItsPictures() {
        val id = space("13800000005")
        val second = File(MyApp.instance.cacheDir, "kreide.png").apply { ImageIO.write(BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
        posted(publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_PHOTOS, arrayListOf(picture().path, second.path))), id)
        // Widths in posting order: 8 from picture() and 4 from the second file.
        assertEquals(listOf("8", "4"), server.attachedIn(id, "images", "width"))

        // Reads the space's feed as the logged-in user to find the new topic's id.
        val feed = OkHttpClient().newCall(Request.Builder().url("$base/api/v3/topic/$id/feeds").header("Authorization", "token ${SessionStore.token!!.token}").build()).execute()
        val topic = JSONObject(feed.body()!!.string()).getJSONArray("topics").getJSONObject(0).getString("id")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java).putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        // Searches the whole window again on each call, since the topic's pictures appear only
        // after loading.
        val pictures = { views(screen.window.decorView, R.id.gif) }
        assertTrue("the topic shows its pictures", settleUntil { pictures().isNotEmpty() })
        pictures()[0].performClick()
        var preview: Intent? = null
        // The preview may start a little after the tap, so the started intent is polled.
        assertTrue("a picture opens in the preview", settleUntil { preview = shadowOf(screen).nextStartedActivity; preview != null })
        assertEquals(PhotoPreviewActivity::class.java.name, preview!!.component?.className)
        // The preview gets both pictures of the topic, not only the tapped one.
        assertEquals(2, (preview!!.getSerializableExtra("images") as List<*>).size)
    }

    /**
     * Preorder walk: the view itself if its id matches, then every match among its children in
     * order.
     */
    private fun views(view: View, id: Int): List<View> =
        (if (view.id == id) listOf(view) else emptyList()) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: emptyList())

    @Test
    fun aVideoGoesUpThroughTheVideoServiceWithItsCover() {
        val id = space("13800000004")
        // Filler bytes; the upload only needs content that can be compared after the round trip.
        val video = File(MyApp.instance.cacheDir, "dialog.mp4").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
        // What the device's decoder reads from the file: its size and a frame for the cover.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        // A frame at time 1 lets the app make the video's cover.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
        posted(publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_VIDEOS, arrayListOf(VideoBean(video.path, 5000, 320, 240)))), id)

        // The post names the video by video_id, which the server serves as a file; its bytes must
        // match the picked file.
        assertArrayEquals(video.readBytes(), served("$base/files/" + server.attachedIn(id, "videos", "video_id").single()))
        // The cover is uploaded on its own, and its URL must serve something.
        assertTrue(served(server.attachedIn(id, "videos", "cover_url").single()).isNotEmpty())
    }

    private fun shows(v: View, text: String): Boolean =
        (v as? TextView)?.text?.toString() == text || (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true

    /**
     * The editor's "Upload a video" opens the video picker, whose camera cell records: a clip shorter than the recorder's
     * minimum is refused, a long enough one, confirmed in its preview, comes back through the picker and is posted with the topic.
     */
    @Test
    fun aClipRecordedFromTheVideoMenuIsPosted() {
        val id = space("13800000006")
        val editor = open(id)
        editor.findViewById<EditText>(R.id.edit_text).setText("Mein Morgen")
        editor.findViewById<View>(R.id.video_contain).performClick()
        settle(200)
        // The video button's menu is a ListDialog tagged with its class's simple name; item 0
        // starts the video picker for result.
        val menu = editor.supportFragmentManager.findFragmentByTag(ListDialog::class.java.simpleName) as DialogFragment
        menu.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val picking = shadowOf(editor).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickPhotoActivity::class.java, picking.intent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the camera cell shows", settleUntil { grid.childCount > 0 })
        // Child 0 of the picker grid is the camera cell, which starts the recorder for result.
        grid.getChildAt(0).performClick()
        val recording = shadowOf(picker).nextStartedActivityForResult
        assertEquals("the camera cell records", RecordVideoActivity::class.java.name, recording.intent.component?.className)
        val recorder = Robolectric.buildActivity(RecordVideoActivity::class.java, recording.intent).setup().get()
        val bar = recorder.findViewById<View>(R.id.bar)

        // Two clicks two seconds apart start and stop a recording too short to keep.
        bar.performClick()
        settle(2000)
        bar.performClick()
        assertTrue("the user is told the minimum", settleUntil(2000) { shows(recorder.window.decorView, recorder.getString(R.string.record_video_min_3)) })
        // Drains every activity the recorder started; none may be the preview.
        val started = generateSequence { shadowOf(recorder).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse("a short clip goes to no preview", VideoFullActivity::class.java.name in started)

        bar.performClick()
        // what the camera records into the recorder's file
        val clip = File(recorder.mediaUtils.targetFilePath).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { (it % 241).toByte() }) }
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
        ShadowMediaMetadataRetriever.addFrame(clip.path, 1, Bitmap.createBitmap(18, 32, Bitmap.Config.ARGB_8888))
        // Five seconds of recording, long enough to pass the minimum.
        settle(5000)
        bar.performClick()
        val previewing = shadowOf(recorder).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(VideoFullActivity::class.java, previewing.intent).setup().get()
        preview.findViewById<View>(R.id.sure).performClick()
        // Results go back in reverse order of the starts: preview to recorder, recorder to picker,
        // picker to editor. Each step reads the result the inner activity has already set, so the
        // order can't change.
        shadowOf(recorder).receiveResult(previewing.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        shadowOf(picker).receiveResult(recording.intent, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)
        shadowOf(editor).receiveResult(picking.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle(200)
        editor.findViewById<TextView>(R.id.publish).performClick()

        posted(editor, id)
        // The topic's text is the triple's third part; a failure message shows it.
        assertTrue(server.topicsIn(id).single().third, server.topicsIn(id).single().third.contains("Mein Morgen"))
        assertArrayEquals(clip.readBytes(), served("$base/files/" + server.attachedIn(id, "videos", "video_id").single()))
    }

    @Test
    fun anExpiredTokenIsFetchedAnew() {
        // Both fields of the planted token are replaced, and its expiration lies 60 seconds in the
        // past in epoch seconds, so the app must see it as expired and fetch a new one.
        val id = space("13800000002") { it.put("expiration", System.currentTimeMillis() / 1000 - 60).put("security_token", "ended") }
        val editor = publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_PHOTOS, arrayListOf(picture().path)))

        assertTrue("the picture goes up with a new token", settleUntil { editor.isFinishing })
        // The token the app kept afterwards, read from its own preferences, must expire later than
        // now.
        val kept = JSONObject(MyApp.instance.getSharedPreferences(AppConfig.getSpName(), 0).getString(AppConfig.CoterieUtils.topicTokenKey(), null)!!)
        assertTrue(kept.getLong("expiration") > System.currentTimeMillis() / 1000)
    }

    @Test
    fun aRefusedUploadEndsTheWaitAndKeepsThePost() {
        // The expiration stays as the server gave it, so the app keeps using the token, and the
        // storage refuses the upload.
        val id = space("13800000003") { it.put("security_token", "ended") }
        val editor = publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_PHOTOS, arrayListOf(picture().path)))

        val loading = { editor.supportFragmentManager.findFragmentByTag("Loading") != null }
        // The "Loading" dialog must first appear and then go away once the refusal arrives.
        assertTrue(settleUntil { loading() })
        assertTrue("the wait ends when the storage refuses the picture", settleUntil { !loading() })
        assertFalse(editor.isFinishing)
        // No UploadService was started, so nothing is posted.
        assertNull("nothing is queued for posting", shadowOf(MyApp.instance).nextStartedService)
    }

    @Test
    fun aRefusedUploadIsReported() {
        val id = space("13800000007") { it.put("security_token", "ended") }
        val editor = publish(id, Intent().putExtra(PhotoPickerKeys.EXTRA_PHOTOS, arrayListOf(picture().path)))

        // The refusal is shown in a dialog tagged "uploadError".
        assertTrue("the upload error is shown", settleUntil { editor.supportFragmentManager.findFragmentByTag("uploadError") != null })
    }

    /**
     * Robolectric answers libcore's numeric-address check with a DNS lookup, so "localhost" counts as an IP literal
     * and the OSS SDK takes its IP-endpoint branch; on a device only literals are numeric.
     */
    @Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
    class NumericAddressesOnly {
        companion object {
            @JvmStatic
            @Implementation
            fun parseNumericAddressNoThrow(address: String?): InetAddress? =
                if (address != null && (address.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) || address.contains(':')))
                    runCatching { InetAddress.getByName(address) }.getOrNull() else null
        }
    }
}
