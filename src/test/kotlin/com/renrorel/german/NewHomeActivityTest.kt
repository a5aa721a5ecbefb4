package com.renrorel.german

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.renrorel.german.model.Coterie
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.Skip
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.feed.JoinSpaceApplyListFragment
import com.renrorel.german.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.navigation.BottomTabView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The home screen beyond its start: a push's link it routes itself, and the tabs it hosts for a space (join
 * requests, settings, goods) with what the server holds.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewHomeActivityTest {

    /** One server for the class: the app's request objects keep the API host and session they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        private val owner = server.seedUser("13800000001", "secret", "Ada")
        private val member = server.seedUser("13800000002", "secret", "Bob")

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    private fun home(intent: Intent = Intent(MyApp.instance, NewHomeActivity::class.java)) =
        Robolectric.buildActivity(NewHomeActivity::class.java, intent).setup().get()

    /** The texts shown in [view] and below it. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The page the home screen's tab [tab] shows now. */
    private fun page(home: NewHomeActivity, tab: Int) = home.findTabFragmentAt(tab)?.childFragmentManager?.primaryNavigationFragment

    /** The texts of the list on tab [tab]'s page. */
    private fun rows(home: NewHomeActivity, tab: Int): List<String> =
        page(home, tab)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { texts(it) } ?: emptyList()

    /** [phone]'s home screen on tab [tab], once its list is filled. */
    private fun homeOn(phone: String, tab: Int, shot: String): NewHomeActivity {
        loginEarlier(base, phone, "secret")
        val home = home()
        home.selectTab(tab)
        val shown = settleUntil { rows(home, tab).size > 1 }
        screenshot(home, shot)
        assertTrue("the tab lists its rows", shown)
        return home
    }

    /** Job 21 at the home screen: a push naming a space's join requests opens that space on them, listing Bob's. */
    @Test
    fun aPushOfTheJoinRequestsOpensTheirList() {
        val space = server.seedSpace(owner.id, "Reviewed", joinMode = "permission")
        server.seedApply(space, member.id)
        loginEarlier(base, "13800000001", "secret")
        val link = "https://${AppUrlConfig.getAppHost()}/applyList?identifier=$space"
        val push = Gson().toJson(PushNotify().apply { skip = Gson().toJson(Skip(deeplink = link)) })
        val home = home(Intent(MyApp.instance, NewHomeActivity::class.java).putExtra(KeyConstants.PUSH_NOTIFY, push))
        var next: Intent? = null
        assertTrue("the home screen opens the link's space", settleUntil { next = shadowOf(home).nextStartedActivity; next != null })
        assertEquals(space, next!!.getStringExtra(KeyConstants.ROUTER_COTERIE_IDENTIFIER))

        val spaceHome = home(next!!)
        val tab = spaceHome.imTabIndex
        val listed = settleUntil { page(spaceHome, tab) is JoinSpaceApplyListFragment && rows(spaceHome, tab).any { it.contains("Bob") } }
        screenshot(spaceHome, "push-join-requests")
        assertTrue("the space's join requests list Bob's, got ${rows(spaceHome, tab)}", listed)
        assertEquals(tab, spaceHome.findViewById<BottomTabView>(R.id.navigationTab).selectedItem)
    }

    @Test
    fun theSettingsTabOffersStatisticsToTheOwnerOnly() {
        val carl = server.seedUser("13800000003", "secret", "Carl")
        server.seedMember(server.seedSpace(carl.id, "German A1"), member.id)
        val statistics = MyApp.instance.getString(R.string.space_count)
        assertTrue(rows(homeOn("13800000003", 4, "settings-owner"), 4).contains(statistics))
        assertFalse(rows(homeOn("13800000002", 4, "settings-member"), 4).contains(statistics))
    }

    @Test
    fun aMemberLeavesTheSpaceFromItsSettingsTab() {
        val space = server.seedSpace(server.seedUser("13800000005", "secret", "Frank").id, "Leaving")
        val eve = server.seedUser("13800000006", "secret", "Eve")
        server.seedMember(space, eve.id)
        val home = homeOn("13800000006", 4, "settings-leave")
        val settings = page(home, 4)!!
        val toolbar = settings.requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        settle(200)
        val menu = (settings.childFragmentManager.findFragmentByTag("settingDialog") as DialogFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val leave = MyApp.instance.getString(R.string.exit_space, "Leaving")
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { texts(it).contains(leave) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue("Eve left at the server", settleUntil { server.roleIn(space, eve.id) == null })
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        assertTrue("the drawer drops the space", settleUntil { drawer.adapter!!.itemCount == 0 })
    }

    /** The spaces in the home screen's drawer, top first. */
    private fun drawerOrder(home: NewHomeActivity): List<String> {
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        return (0 until (drawer.adapter?.itemCount ?: 0)).mapNotNull { (drawer.findViewHolderForAdapterPosition(it)?.itemView?.getTag(R.id.tag_coterie) as? Coterie)?.name }
    }

    /** A space dragged to the bottom of the drawer (long press, move, release) stays there at the server and after a restart. */
    @Test
    fun aDraggedSpaceOrderIsKeptAfterARestart() {
        val ivy = server.seedUser("13800000009", "secret", "Ivy")
        listOf("Alpha", "Beta", "Gamma").forEach { server.seedSpace(ivy.id, it) }
        loginEarlier(base, "13800000009", "secret")
        val home = home()
        assertTrue(settleUntil { drawerOrder(home).size == 3 })
        val before = drawerOrder(home)
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        val row = drawer.findViewHolderForAdapterPosition(0)!!.itemView
        val x = row.left + row.width / 2f
        var y = row.top + row.height / 2f
        // the finger goes down until the row's bottom is just below the last row's
        val end = y + (drawer.findViewHolderForAdapterPosition(2)!!.itemView.bottom - row.bottom) + 2f
        val down = SystemClock.uptimeMillis()
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        row.performLongClick()
        while (y < end) {
            y = minOf(y + 10f, end)
            drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            settle(50)
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        val dragged = listOf(before[1], before[2], before[0])
        assertTrue("the drawer shows the new order, got ${drawerOrder(home)}", settleUntil { drawerOrder(home) == dragged })
        val kept = { synchronized(server.db) { server.db.spaceOrder[ivy.id]?.map { server.db.spaces.getValue(it).name } } }
        assertTrue("the server keeps it, got ${kept()}", settleUntil { kept() == dragged })
        val again = home()
        assertTrue("a restarted home lists it, got ${drawerOrder(again)}", settleUntil { drawerOrder(again) == dragged })
    }

    /** Job 13 at the home screen: the owner opens the goods and the home screen's goods tab lists the server's goods. */
    @Test
    fun openingTheGoodsListsThemInTheGoodsTab() {
        val space = server.seedSpace(server.seedUser("13800000004", "secret", "Dora").id, "Shop")
        server.seedGoods(space, "Duden", "25.00")
        server.seedGoods(space, "Langenscheidt", "19.90")
        val home = homeOn("13800000004", 4, "goods-before")
        val open = Robolectric.buildActivity(OpenGoodsActivity::class.java,
            Intent(MyApp.instance, OpenGoodsActivity::class.java).putExtra(KeyConstants.identifierKey(), space)).setup().get()
        open.findViewById<View>(R.id.openGoods).performClick()
        settle(200)
        (open.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as DialogFragment).requireView().findViewById<View>(R.id.sure).performClick()
        val tab = home.goodsTabIndex
        val listed = settleUntil { rows(home, tab).containsAll(listOf("Duden", "Langenscheidt")) }
        screenshot(home, "goods-after")
        assertTrue("the goods tab lists the server's goods, got ${rows(home, tab)}", listed)
        assertEquals(tab, home.findViewById<BottomTabView>(R.id.navigationTab).selectedItem)
    }
}
