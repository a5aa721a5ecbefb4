/*
 * Walks the mall's Manage flow under Robolectric, with two servers shared by the class.
 * BackendServer answers the app's API, and a JDK HttpServer on loopback serves the pages that
 * pasted links point at, plus one blue PNG for every picture URL. manage seeds an owner, a space
 * and optional goods, opens the space's goods through the API, logs in and reaches Manage from the
 * home screen's goods tab. Screens the app starts are built by hand from the recorded intents.
 * Their results are passed back with receiveResult along the chain the screens were opened in:
 * editor to add-goods to home.
 */
package com.renrorel.german.ui.mall

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.editor.AddGoodsActivity
import com.renrorel.german.ui.home.coterie.setting.SimpleEditActivity
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.sun.net.httpserver.HttpServer
import com.werb.library.MoreAdapter
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * Job 13, mall, kept by the owner from the home screen's goods tab -> Manage: goods added from links (each link's page
 * and pictures served here on loopback), each then opened from the goods tab with its pictures and bought on to its
 * shop page, a link without goods refused, and a goods item's title changed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManageGoodGoodsFragmentTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }

        /** A goods picture: a plain square of [blue]. */
        private val blue = 0xFF0000FF.toInt()
        /**
         * All 64×64 pixels are set to blue with a scan width of 64, so any pixel of the decoded
         * picture can be checked. blue goes through toInt because Kotlin reads 0xFF0000FF as a
         * Long.
         */
        private val picture: ByteArray = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 64, 64, IntArray(64 * 64) { blue }, 0, 64) }, "png", out)
        }.toByteArray()

        /** The web the links point at: each page by its path, answered as [pages] holds it, and the goods' pictures. */
        private val web: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Any path ending in .png gets the same picture, so both image URLs of an item load.
            // Other paths are looked up in pages, which is declared later but read only when a
            // request arrives, after the companion has initialised.
            createContext("/") { ex ->
                val page = if (ex.requestURI.path.endsWith(".png")) picture else pages[ex.requestURI.path]?.toByteArray()
                // Unknown paths answer 404, and a length of -1 tells HttpServer that no body
                // follows.
                ex.sendResponseHeaders(if (page != null) 200 else 404, page?.size?.toLong() ?: -1)
                // Closing the response body ends the exchange, also on a 404 where nothing is
                // written.
                ex.responseBody.use { out -> page?.let { out.write(it) } }
            }
            // Port 0 at creation lets the system pick a free port, which webBase reads once the
            // server is bound.
            start()
        }
        private val webBase: String = "http://127.0.0.1:${web.address.port}"

        /** A shop's goods page: the goods as JSON, with two pictures. */
        private fun itemPage(id: String, title: String, price: String): String =
            """{"data":{"item":{"itemId":"$id","title":"$title","price":"$price","url":"$webBase/taobao/item/$id",""" +
                """"images":["$webBase/img/$id-1.png","$webBase/img/$id-2.png"]}}}"""

        /**
         * The blog page holds no item JSON, so it is the link that must be refused.
         */
        private val pages: Map<String, String> = mapOf(
            "/taobao/item/1" to itemPage("1", "Duden Die deutsche Rechtschreibung", "28.00"),
            "/taobao/item/2" to itemPage("2", "Langenscheidt Grammatik", "19.90"),
            "/blog/deutsch-lernen" to "<html><body>Deutsch lernen, Tag 1</body></html>"
        )

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            // Stops the web server at once, with no delay for exchanges in flight.
            web.stop(0)
        }
    }

    @Before
    fun point() = pointApiAt(base)

    /** The texts shown in [view] and below it. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The goods tab hosts its own navigation; its primary navigation fragment is the page shown,
     * either HomeGoodsFragment or ManageGoodGoodsFragment.
     */
    private fun goodsPage(home: NewHomeActivity) =
        home.findTabFragmentAt(home.goodsTabIndex)?.childFragmentManager?.primaryNavigationFragment

    /**
     * Null unless Manage is the page shown, so polling it waits for the switch to Manage.
     */
    private fun manageList(home: NewHomeActivity) =
        goodsPage(home)?.takeIf { it is ManageGoodGoodsFragment }?.view?.findViewById<RecyclerView>(R.id.recyclerView)

    /** The titles of the goods the Manage list holds (its rows, whether scrolled into view or not). */
    private fun listed(home: NewHomeActivity) =
        (manageList(home)?.adapter as MoreAdapter?)?.list?.filterIsInstance<GoodsInfo>()?.map { it.goodsTitle } ?: emptyList()

    /** The goods the server holds for the space as (title, price). */
    private fun stored(space: String) = synchronized(server.db) {
        // Read while holding db's monitor. The price is null when a goods item's info has no
        // zkFinalPrice, and the order follows db.goods.values.
        server.db.goods.values.filter { it.identifier == space }
            .map { it.info.get("goodsTitle").asString to it.info.get("zkFinalPrice")?.asString }
    }

    /** [phone]'s space with its goods open, at its home screen's goods tab -> Manage. */
    private fun manage(phone: String, name: String, goods: String? = null): Pair<NewHomeActivity, String> {
        val owner = server.seedUser(phone, "secret", name)
        val space = server.seedSpace(owner.id, "$name's shop")
        // Seeded goods always cost 25.00.
        goods?.let { server.seedGoods(space, it, "25.00") }
        // The space's goods are switched open with the owner's token before login, so the tab
        // finds them open on its first load.
        val open = FormBody.Builder().add("identifier", space).add("switchStatus", "open").build()
        OkHttpClient().newCall(Request.Builder().url("$base/api/v3/mall/openCloseHaoWu")
            .header("Authorization", "token ${owner.token}").post(open).build()).execute().close()
        loginEarlier(base, phone, "secret")
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, Intent(MyApp.instance, NewHomeActivity::class.java)).setup().get()
        home.selectTab(home.goodsTabIndex)
        val page = { goodsPage(home)?.view }
        // Elvis binds tighter than >, so a missing page or list counts as 0 children. loaded needs
        // at least one laid-out row and a visible Manage button.
        val loaded = { page()?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0 > 0 && page()!!.findViewById<View>(R.id.tvManage).visibility == View.VISIBLE }
        assertTrue("the goods tab shows its goods and Manage", settleUntil(done = loaded))
        // requireView throws if the page has no view, but loaded has just seen one.
        goodsPage(home)!!.requireView().findViewById<View>(R.id.tvManage).performClick()
        assertTrue("Manage opens", settleUntil { manageList(home) != null })
        return home to space
    }

    /** Pastes [link] into the add-goods screen opened from Manage and taps Parse. */
    private fun pasteLink(home: NewHomeActivity, link: String): Pair<Intent, AddGoodsActivity> {
        // Clearing first makes the next recorded start the one the add button triggers.
        shadowOf(home).clearNextStartedActivities()
        goodsPage(home)!!.requireView().findViewById<View>(R.id.tvAddGoods).performClick()
        val asked = shadowOf(home).nextStartedActivity
        assertEquals(AddGoodsActivity::class.java.name, asked.component!!.className)
        // The add screen gets the very intent the goods page recorded. asked is returned so the
        // screen's result can be delivered back later.
        val add = Robolectric.buildActivity(AddGoodsActivity::class.java, asked).setup().get()
        add.findViewById<EditText>(R.id.paste).setText(link)
        add.findViewById<View>(R.id.parse).performClick()
        return asked to add
    }

    /** Adds the goods at [link]: its editor shows the page's title and price, Done lists them. */
    private fun addFromLink(home: NewHomeActivity, link: String, title: String, price: String) {
        val (asked, add) = pasteLink(home, link)
        var opened: Intent? = null
        // Each poll moves the next recorded start into opened and stops once there is one: the
        // goods editor that Parse starts.
        assertTrue("the goods editor opens", settleUntil { opened = shadowOf(add).nextStartedActivity; opened != null })
        val editor = Robolectric.buildActivity(NavigationHostActivity::class.java, opened).setup().get()
        val shown = { editor.findViewById<TextView>(R.id.tvGoodsTitle)?.text?.toString() }
        assertTrue("the editor shows the page's title, got ${shown()}", settleUntil { shown() == title })
        // The price must be the page's text as given, for example "28.00" for item 1.
        assertEquals(price, editor.findViewById<View>(R.id.tvPrice).findViewById<TextView>(R.id.tvRMBPrice).text.toString())
        // midDesc is the editor's Done; the editor finishes once the goods are saved.
        editor.findViewById<View>(R.id.midDesc).performClick()
        assertTrue("the editor closes once saved", settleUntil { editor.isFinishing })
        // Robolectric passes no result between screens built apart. So the editor's result goes to
        // add, and add's result, once add has finished, goes to home, whose Manage list then shows
        // the new goods.
        shadowOf(add).receiveResult(opened, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue(add.isFinishing)
        shadowOf(home).receiveResult(asked, shadowOf(add).resultCode, shadowOf(add).resultIntent)
    }

    @Test
    fun goodsAreAddedFromTheirLinksAndALinkWithoutGoodsIsRefused() {
        val (home, space) = manage("13800000021", "Hanna")
        addFromLink(home, "$webBase/taobao/item/1", "Duden Die deutsche Rechtschreibung", "28.00")
        addFromLink(home, "$webBase/taobao/item/2", "Langenscheidt Grammatik", "19.90")

        // The blog page parses to no goods, so the parse_fail toast shows and no editor starts.
        val (_, add) = pasteLink(home, "$webBase/blog/deutsch-lernen")
        val toast = { add.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        assertTrue("got ${toast()}", settleUntil { toast() == add.getString(R.string.parse_fail) })
        assertNull(shadowOf(add).nextStartedActivity)

        // The server keeps both goods with the pages' prices, in the order they were added.
        assertEquals(listOf("Duden Die deutsche Rechtschreibung" to "28.00", "Langenscheidt Grammatik" to "19.90"), stored(space))
        val both = listOf("Langenscheidt Grammatik", "Duden Die deutsche Rechtschreibung")
        // Waited for before the screenshot and asserted after it, so a screenshot is taken even
        // when the list is wrong.
        val shown = settleUntil { listed(home) == both }
        screenshot(home, "goods-added-from-links")
        assertTrue("Manage lists both, newest first, got ${listed(home)}", shown)

        // Back on the goods tab, each one's row opens its detail page with its pictures, and Buy now opens its shop page.
        goodsPage(home)!!.requireView().findViewById<View>(R.id.leftDesc).performClick()
        // Each title is paired with its item id, which picks its screenshot name and the shop page
        // expected.
        for ((title, id) in listOf("Duden Die deutsche Rechtschreibung" to 1, "Langenscheidt Grammatik" to 2)) {
            // Null while Manage is still shown, so only the goods tab's own rows are searched.
            val list = { goodsPage(home)?.takeIf { it is HomeGoodsFragment }?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
            // Only laid-out rows are searched, matched by any text equal to the title.
            val row = { list()?.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.firstOrNull { texts(it).contains(title) } } }
            assertTrue("the goods tab lists $title", settleUntil { row() != null })
            // Cleared so that the detail intent taken next is the one this row's click records.
            shadowOf(home).clearNextStartedActivities()
            row()!!.performClick()
            val detail = Robolectric.buildActivity(NavigationHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            val pictures = detail.findViewById<RecyclerView>(R.id.recyclerView)
            // A picture counts as shown once any ImageView holds a bitmap whose centre pixel is
            // the served blue, so a placeholder drawable does not pass.
            val shown = { (0 until pictures.childCount).map { (pictures.getChildAt(it) as ImageView).drawable }
                .filterIsInstance<BitmapDrawable>().any { it.bitmap.run { getPixel(width / 2, height / 2) } == blue } }
            assertTrue("the detail page of $title shows its pictures", settleUntil(done = shown))
            // Two pictures, as itemPage lists two image URLs per item.
            assertEquals(2, pictures.adapter!!.itemCount)
            screenshot(detail, "goods-detail-$id")
            detail.findViewById<View>(R.id.tvBuyNow).performClick()
            var shop: Intent? = null
            assertTrue("Buy now goes on", settleUntil { shop = shadowOf(detail).nextStartedActivity; shop != null })
            val browser = Robolectric.buildActivity(BrowserActivity::class.java, shop).setup().get()
            // The browser loads the url field of the item page, for example
            // "$webBase/taobao/item/1" for the first goods.
            assertEquals("$webBase/taobao/item/$id", shadowOf(browser.findViewById<WebView>(R.id.mWebView)).lastLoadedUrl)
        }
    }

    @Test
    fun theOwnerChangesAGoodsTitle() {
        val (home, space) = manage("13800000022", "Ingo", goods = "Duden")
        // Waits until the seeded "Duden" row is laid out in Manage.
        assertTrue(settleUntil { texts(manageList(home)!!).contains("Duden") })
        shadowOf(home).clearNextStartedActivities()
        // first throws if no laid-out row shows "Duden".
        manageList(home)!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { texts(it).contains("Duden") } }.performClick()
        val opened = shadowOf(home).nextStartedActivity
        val editor = Robolectric.buildActivity(NavigationHostActivity::class.java, opened).setup().get()
        val shown = { editor.findViewById<TextView>(R.id.tvGoodsTitle)?.text?.toString() }
        assertTrue(settleUntil { shown() == "Duden" })

        // The title row opens SimpleEditActivity, whose intent is the editor's next recorded
        // start.
        editor.findViewById<View>(R.id.llGoodsTitle).performClick()
        val asked = shadowOf(editor).nextStartedActivity
        val edit = Robolectric.buildActivity(SimpleEditActivity::class.java, asked).setup().get()
        edit.findViewById<EditText>(R.id.edit).setText("Duden Universalwörterbuch")
        edit.findViewById<View>(R.id.midDesc).performClick()
        // Hands the edit screen's result to the editor, which then shows the new title.
        shadowOf(editor).receiveResult(asked, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertTrue("the editor shows the new title, got ${shown()}", settleUntil { shown() == "Duden Universalwörterbuch" })

        // Tapping Done again saves the renamed goods to the server.
        editor.findViewById<View>(R.id.midDesc).performClick()
        // The space holds only this one goods item, so the stored titles must be exactly the new
        // title.
        assertTrue("the server holds it, got ${stored(space)}", settleUntil { stored(space).map { it.first } == listOf("Duden Universalwörterbuch") })
        assertTrue(settleUntil { editor.isFinishing })
        // The editor's result reaches home, whose Manage list then reloads with the new title.
        shadowOf(home).receiveResult(opened, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue("Manage lists it, got ${listed(home)}", settleUntil { listed(home) == listOf("Duden Universalwörterbuch") })
    }
}
