package com.renrorel.german.ui.me

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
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
        assertTrue("the header shows the new name", settleUntil {
            list.getChildAt(0)?.findViewById<TextView>(R.id.name)?.text?.toString() == "Ada Lovelace"
        })
    }

    @Test
    fun countsShowTheUsersPostsAndFavourites() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(user.id, "German A1")
        val topics = listOf("Der", "Die").map { server.seedTopic(space, user.id, it, "Artikel") }
        loginEarlier(base, "13800000001", "secret")
        topics.forEach {
            OkHttpClient().newCall(Request.Builder().url("$base/api/v2/$space/topics/$it/favorite").header("Authorization", "token ${user.token}")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()).execute().close()
        }

        val me = Robolectric.buildActivity(MeActivity::class.java, Intent(MyApp.instance, MeActivity::class.java)).setup().get()
        val list = me.findViewById<RecyclerView>(R.id.recyclerView)
        val count = { label: Int -> (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.titleText)?.text == me.getString(label) }?.findViewById<TextView>(R.id.num)?.text?.toString() }
        assertTrue("posts: got ${count(R.string.me_post)}", settleUntil { count(R.string.me_post) == "2" })
        assertEquals("2", count(R.string.me_like_and_favorite))
    }
}
