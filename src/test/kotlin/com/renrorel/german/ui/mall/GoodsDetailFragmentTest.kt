/*
 * Checks a space's goods detail page and the add-goods parser under Robolectric, against one
 * BackendServer shared by the whole class. Before each test the app is pointed at the server, the
 * user is seeded and logged in, and the space's detail is fetched into SingleCoterieCache. Goods
 * are then created through the mall API with the user's token, not through the UI. detail opens
 * NavigationHostActivity with the goods-detail graph as the app does, and returns only once the
 * title shows, so each test starts from a loaded page.
 */
package com.renrorel.german.ui.mall

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.editor.AddGoodsActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 13, mall: a space's goods page shows the goods; buying hands off to Baichuan, which falls back to the goods page
 * in the browser; pasted text is parsed for goods.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoodsDetailFragmentTest {

    /** One server and user for the class: the app keeps its first session and API clients across tests. */
    companion object {
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private lateinit var user: BackendServer.SeededUser
    private lateinit var space: String

    /** The user's own space with its detail cached, as after visiting it. */
    @Before
    fun login() {
        pointApiAt(base)
        user = server.seedUser("13800000001", "secret", "Ada")
        space = server.seedSpace(user.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        // fetchCoterie reports completion only through its callback, so the flag is polled until
        // the space is cached, before any screen opens.
        var visited = false
        SingleCoterieCache.instance.fetchCoterie(space) { visited = true }
        assertTrue(settleUntil { visited })
    }

    /** The space admin's own mall call, as the goods editor makes it. */
    private fun post(path: String, body: JSONObject): String {
        // The server reads the caller from an Authorization header of the form "token <user
        // token>". body.put adds identifier to the caller's own JSONObject, so every call names
        // the space.
        val request = Request.Builder().url("$base/api/v3/mall/$path").header("Authorization", "token ${user.token}")
            .post(RequestBody.create(MediaType.parse("application/json"), body.put("identifier", space).toString())).build()
        // Runs synchronously on the test thread and returns the raw response text.
        return OkHttpClient().newCall(request).execute().body()!!.string()
    }

    /** The goods detail as AppNavigator.openGoodsDetail opens it, once loaded. */
    private fun detail(goodsId: String): NavigationHostActivity {
        // NavigationHostActivity takes the graph to show from nav_graph and the fragment arguments
        // from bundle, here the generated Safe Args bundle holding goodsId and space.
        val intent = Intent(MyApp.instance, NavigationHostActivity::class.java).putExtra("nav_graph", R.navigation.nav_goods_detail_graph)
            .putExtra("bundle", GoodsDetailFragmentArgs(goodsId, space).toBundle())
        val host = Robolectric.buildActivity(NavigationHostActivity::class.java, intent).setup().get()
        // The wait is for the title "Duden", which addGoods always uses, so detail only fits goods
        // made by addGoods.
        assertTrue(settleUntil { host.findViewById<TextView>(R.id.tvGoodsTitle)?.text == "Duden" })
        return host
    }

    /**
     * Returns the new goods' goodsInfoId from the response; getString throws if the server left it
     * out.
     */
    private fun addGoods(url: String) =
        JSONObject(post("addGoods", JSONObject().put("goodsTitle", "Duden").put("zkFinalPrice", "25.00").put("goodsUrl", url))).getString("goodsInfoId")

    @Test
    fun buyNowOpensTheGoodsPage() {
        val url = "$base/item/42"
        val host = detail(addGoods(url))
        host.findViewById<TextView>(R.id.tvBuyNow).performClick()
        assertTrue(settleUntil { shadowOf(host).peekNextStartedActivity() != null })
        val next = shadowOf(host).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, next.component!!.className)
        // Any extra that holds the goods URL passes, so the test does not depend on the key the
        // detail page uses.
        assertTrue(next.extras!!.keySet().any { next.extras!!.get(it) == url })
    }

    @Test
    fun goodsTakenOffTheShelfShowTheSoldOutCover() {
        val goodsId = addGoods("$base/item/43")
        // Takes this single goods item off the shelf before the page opens, so the page's first
        // load already sees it that way.
        post("upDownShelfGoods", JSONObject().put("ids", JSONArray().put(goodsId)))
        val host = detail(goodsId)
        // The sold-out cover is the one child added to flEmpty, and the avatar view is hidden
        // along with it.
        assertEquals(1, host.findViewById<FrameLayout>(R.id.flEmpty).childCount)
        assertEquals(View.GONE, host.findViewById<View>(R.id.tavatar).visibility)
    }

    /** Adding goods: text without a link, pasted and parsed, is answered with "parse failed". */
    @Test
    fun parsingTextWithoutALinkSaysItFailed() {
        val intent = Intent(MyApp.instance, AddGoodsActivity::class.java).putExtra("identifier", space).putExtra("partition_id", "")
        val add = Robolectric.buildActivity(AddGoodsActivity::class.java, intent).setup().get()
        add.findViewById<EditText>(R.id.paste).setText("ein gutes Wörterbuch")
        add.findViewById<View>(R.id.parse).performClick()
        // Read afresh on every poll; null until a view with the id text_view is in the window.
        val toast = { add.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        // The message carries the text last read, so a failure shows what appeared instead.
        assertTrue("got ${toast()}", settleUntil { toast() == add.getString(R.string.parse_fail) })
    }
}
