/*
 * Checks what the me page and the screens it opens show, under Robolectric, against a
 * BackendServer that each test instance starts afresh. Each test seeds a user, and often a space
 * and topics, then logs in with loginEarlier. Some tests change server data after login, through
 * OkHttp with the user's token, so the page only passes by reading the server anew. Rows of the
 * page's RecyclerView are found by their MeItem tag or title text and clicked, and the screen they
 * start is built from the recorded intent.
 */
package com.renrorel.german.ui.me

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.MeItem
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.RegisterAgreementActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 20: the me page shows the profile the server holds now, not only the one stored at login. */
@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun headerShowsTheServersCurrentNickname() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        // renamed on another device
        OkHttpClient().newCall(Request.Builder().url("$base/api/v2/user").header("Authorization", "token ${user.token}")
            .patch(RequestBody.create(MediaType.parse("application/json"), """{"nickname":"Ada Lovelace"}""")).build()).execute().close()

        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 is the header. The poll passes only once it shows the name the server now holds,
        // not the "Ada" stored at login.
        assertTrue("the header shows the new name", settleUntil {
            list.getChildAt(0)?.findViewById<TextView>(R.id.name)?.text?.toString() == "Ada Lovelace"
        })
    }

    /** "My posts" on the me page: the user's card above the posts the server holds for them. */
    @Test
    fun myPostsShowTheUsersCardAndPosts() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        server.seedTopic(server.seedSpace(user.id, "German A1"), user.id, "Meine Notizen", "Dativ nach mit")
        loginEarlier(base, "13800000001", "secret")
        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        // Matches only laid-out rows, by the name of their MeItem tag.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { (it.tag as? MeItem)?.name == me.getString(R.string.me_post) } }
        assertTrue(settleUntil { row() != null })
        row()!!.performClick()
        // Built from the intent the row's click recorded.
        val posts = Robolectric.buildActivity(MyTopicsActivity::class.java, shadowOf(me).nextStartedActivity).setup().get()
        val card = posts.findViewById<View>(R.id.meTopicUserInfoLayout)
        assertTrue("the card shows the user", settleUntil { card.findViewById<TextView>(R.id.name).text.toString() == "Ada" })
        // Substring match over every text in the window, so the title may sit inside a longer
        // text.
        assertTrue("the post is listed", settleUntil { texts(posts.window.decorView).any { it.contains("Meine Notizen") } })
    }

    /** "About us" on the me page: the version the manifest names, and the privacy policy link of its agreement line. */
    @Test
    fun aboutUsShowsTheVersionAndOpensThePrivacyPolicy() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolled to the end so the About us row is laid out before it is searched.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(500)
        (0 until list.childCount).map { list.getChildAt(it) }.first { (it.tag as? MeItem)?.name == me.getString(R.string.about_us) }.performClick()
        val about = Robolectric.buildActivity(AboutUsActivity::class.java, shadowOf(me).nextStartedActivity).setup().get()
        // The version text is compared whole.
        assertEquals("Version 3.6.38", about.findViewById<TextView>(R.id.version).text.toString())
        val agreement = about.findViewById<TextView>(R.id.agreement)
        val text = agreement.text as Spanned
        // The clickable span that starts last in the agreement line is taken as the privacy link;
        // !! fails if the line has no clickable span.
        val privacy = text.getSpans(0, text.length, ClickableSpan::class.java).maxByOrNull { text.getSpanStart(it) }!!
        assertEquals("《Data》", text.substring(text.getSpanStart(privacy), text.getSpanEnd(privacy)))
        // Calls the span's handler directly on the agreement view, as a tap on its range would.
        privacy.onClick(agreement)
        assertEquals(RegisterAgreementActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    /**
     * Collects, depth-first, the text of every TextView in and below view.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun countsShowTheUsersPostsAndFavourites() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(user.id, "German A1")
        // Two topics by the user in the user's own space, so the post count should be 2.
        val topics = listOf("Der", "Die").map { server.seedTopic(space, user.id, it, "Artikel") }
        loginEarlier(base, "13800000001", "secret")
        // Each topic is favourited through the API after login, so both counts must come from the
        // server.
        topics.forEach {
            OkHttpClient().newCall(Request.Builder().url("$base/api/v2/$space/topics/$it/favorite").header("Authorization", "token ${user.token}")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()).execute().close()
        }

        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        // Finds a laid-out row whose titleText equals the label's string and reads its num text.
        // Null while no such row exists.
        val count = { label: Int -> (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.titleText)?.text == me.getString(label) }?.findViewById<TextView>(R.id.num)?.text?.toString() }
        assertTrue("posts: got ${count(R.string.me_post)}", settleUntil { count(R.string.me_post) == "2" })
        // Read once the post count has shown 2, with no further wait.
        assertEquals("2", count(R.string.me_like_and_favorite))
    }
}
