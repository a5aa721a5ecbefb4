/*
 * Each test builds ThirdLaunchActivity from an ACTION_VIEW intent for one link and checks the
 * intent it starts next. Whether a task rooted at NewHomeActivity is reported running decides the
 * path: with one, the entry opens the target screen itself; without one, it starts SplashActivity
 * carrying the target. The cold-start test then builds the splash and the home screen from the
 * intents each starts in turn. Topic links need Ada's seeded topic and her earlier login, which
 * adasTopic provides.
 */
package com.renrorel.german

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.Skip
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.me.MyWalletActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 21: links from outside the app (https, circles://deeplink, a topic's identifier and topic) reach the screen they name. */
@RunWith(RobolectricTestRunner::class)
class ThirdLaunchActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server and a config pointed
     * at it; stop shuts the server after the test.
     */
    private val server = BackendServer()
    private val base = serve(server)
    private val walletLink = "https://${AppUrlConfig.getAppHost()}/wallet"

    @After
    fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume, so it has handled the link
     * before the intent it started is read.
     */
    private fun open(link: String) = Robolectric.buildActivity(ThirdLaunchActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(MyApp.instance, ThirdLaunchActivity::class.java)).setup().get()

    @Test
    fun httpsLinkOpensItsScreenWhileTheAppRuns() {
        val home = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName(MyApp.instance, NewHomeActivity::class.java) }
        // A running task rooted at the home screen makes the app appear already running.
        shadowOf(MyApp.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(home))
        val entry = open(walletLink)
        settle(200)
        assertEquals(MyWalletActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
    }

    @Test
    fun circlesLinkStartsTheAppCarryingItsTarget() {
        val json = """{"jumpType":1,"jumpUrl":"$walletLink"}"""
        // The target travels as Base64 JSON in the link's query; NO_WRAP keeps line breaks out of
        // it.
        val entry = open("circles://deeplink?link=" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        val notify = Gson().fromJson(next.getStringExtra(KeyConstants.PUSH_NOTIFY), PushNotify::class.java)
        // skip is itself JSON text, so it is parsed a second time to reach the deeplink.
        assertEquals(walletLink, Gson().fromJson(notify.skip, Skip::class.java).deeplink)
    }

    /** Ada, logged in earlier, owns the space "German A1" holding her topic: its space and topic ids. */
    private fun adasTopic(): Pair<String, String> {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(ada.id, "German A1")
        val topic = server.seedTopic(space, ada.id, "Hallo", "Welt")
        loginEarlier(base, "13800000001", "secret")
        return space to topic
    }

    @Test
    fun topicLinkOpensTheTopicFromAColdStart() {
        val (space, topic) = adasTopic()
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val entry = open("circles://deeplink?identifier=$space&topic=$topic")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()
        var next: Intent? = null
        // The lambda keeps the last intent it read, so next holds the one that ended the wait.
        assertTrue("the splash opens the home screen", settleUntil { next = shadowOf(splash).nextStartedActivity; next != null })
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, next).setup().get()
        // Matches the topic screen whichever extra key carries the topic id.
        val opened = { i: Intent -> i.component?.className == CoterieDetailActivity::class.java.name && i.extras!!.keySet().any { i.extras!!.get(it) == topic } }
        // Each check drains every intent started so far; any stops at the first match, and intents
        // already read are not seen again.
        assertTrue("the home screen opens the topic", settleUntil { generateSequence { shadowOf(home).nextStartedActivity }.any(opened) })
    }

    @Test
    fun modifyTopicLinkOpensTheEditorForTheTopicsAuthor() {
        val (space, topic) = adasTopic()
        val home = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName(MyApp.instance, NewHomeActivity::class.java) }
        shadowOf(MyApp.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(home))
        val entry = open("https://${AppUrlConfig.getAppHost()}/editTopic?identifier=$space&topicId=$topic")
        var next: Intent? = null
        assertTrue("the link opens the editor", settleUntil { next = shadowOf(entry).nextStartedActivity; next != null })
        assertEquals(NewEditorActivity::class.java.name, next!!.component!!.className)
        // Here the topic id rides in the intent's data URI query rather than in its extras.
        assertEquals(topic, next!!.data!!.getQueryParameter(KeyConstants.TOPIC_ID))
    }
}
