/*
 * Tests NewHomeActivity under Robolectric with native graphics, against one BackendServer shared
 * by the whole class. Data is seeded at the server, the login is stored ahead with loginEarlier,
 * and each next screen is built from the intent the previous screen started. Helpers find views by
 * their text (texts, rowWith), the page a bottom tab shows (page, rows) and the drawer's order.
 * settle and settleUntil run the app's pending work until a condition holds, and screenshot
 * records a screen before each assertion, so a failure still leaves a picture. Every home screen
 * built is kept in homes and closed after its test. Most tests seed their own users and spaces, so
 * data left on the shared server does not disturb them.
 */
package com.renrorel.german

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import com.renrorel.german.model.Coterie
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.push.MessageReceiver
import com.google.android.material.appbar.AppBarLayout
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
import com.renrorel.german.stub.backend.Label as StoredLabel
import com.renrorel.german.stub.backend.Vote
import com.renrorel.german.stub.backend.VoteOpt
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.JoinSpaceApplyListFragment
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.german.ui.home.coterie.setting.LabelRoleActivity
import com.renrorel.german.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.german.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.german.ui.im.ImFragment
import com.renrorel.german.ui.mall.ManageGoodGoodsFragment
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.CommentGroupView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.navigation.BottomTabView
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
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
        /**
         * Created once for the class. The seed calls below run when the companion is initialised,
         * before any test body.
         */
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        /**
         * The owner and the member are shared by every test; tests that need a clean role setup
         * seed fresh users instead.
         */
        private val owner = server.seedUser("13800000001", "secret", "Ada")
        private val member = server.seedUser("13800000002", "secret", "Bob")

        /**
         * Stops the server once, after the last test of the class.
         */
        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Runs before every test, pointing the app's API at the shared server's base.
     */
    @Before
    fun point() = pointApiAt(base)

    /** The home screens a test built. The next test's would share the app's singletons with them, so they are closed after it. */
    private val homes = mutableListOf<ActivityController<NewHomeActivity>>()

    /**
     * Closing each home screen after its test keeps its state from reaching the next test through
     * the app's singletons.
     */
    @After
    fun closeHomes() = homes.forEach { it.close() }

    /**
     * The controller is added to homes before setup, so it is closed even if setup or a later step
     * fails.
     */
    private fun home(intent: Intent = Intent(MyApp.instance, NewHomeActivity::class.java)) =
        Robolectric.buildActivity(NewHomeActivity::class.java, intent).also { homes += it }.setup().get()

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
        // The login is stored before the screen is built, so the home screen starts signed in.
        loginEarlier(base, phone, "secret")
        val home = home()
        home.selectTab(tab)
        // Waits for more than one row in the tab's list. The screenshot and assertion come after
        // the wait, so the picture shows the state that failed.
        val shown = settleUntil { rows(home, tab).size > 1 }
        screenshot(home, shot)
        assertTrue("the tab lists its rows", shown)
        return home
    }

    /**
     * Job 21 at the home screen: a push naming a space's join requests, opened while the app isn't running, starts
     * the app (splash, then home), which opens that space on them, listing Bob's.
     */
    @Test
    fun aPushOfTheJoinRequestsOpensTheirList() {
        // The space is seeded with joinMode "permission", and seedApply then adds the member's
        // pending join request to it.
        val space = server.seedSpace(owner.id, "Reviewed", joinMode = "permission")
        server.seedApply(space, member.id)
        loginEarlier(base, "13800000001", "secret")
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The deeplink uses the app's own host from AppUrlConfig and names the space by its
        // identifier.
        val link = "https://${AppUrlConfig.getAppHost()}/applyList?identifier=$space"
        // The payload is nested: skip holds a JSON string with the deeplink, and the whole
        // PushNotify is serialised again as the extraMap extra.
        val push = Gson().toJson(PushNotify().apply { skip = Gson().toJson(Skip(deeplink = link)) })
        // The broadcast is limited to the app's package, so only the app's receiver handles the
        // opened notification.
        MyApp.instance.sendBroadcast(Intent(MessageReceiver.NOTIFICATION_OPENED).setPackage(MyApp.instance.packageName)
            .putExtra("title", "Join requests").putExtra("summary", "Bob asks to join").putExtra("extraMap", push))
        settle(100)
        // The splash screen is built from the intent that the receiver started on the application.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(MyApp.instance).nextStartedActivity).setup().get()
        var started: Intent? = null
        // nextStartedActivity consumes the intent, so the condition stores it in started;
        // otherwise it would be lost once the wait ends.
        assertTrue("the splash opens the home screen", settleUntil { started = shadowOf(splash).nextStartedActivity; started != null })
        val home = home(started!!)
        var next: Intent? = null
        assertTrue("the home screen opens the link's space", settleUntil { next = shadowOf(home).nextStartedActivity; next != null })
        // The home screen routes the link to a new home screen for that space, passing the
        // identifier under ROUTER_COTERIE_IDENTIFIER.
        assertEquals(space, next!!.getStringExtra(KeyConstants.ROUTER_COTERIE_IDENTIFIER))

        val spaceHome = home(next!!)
        // The join-request list opens on the chat tab, whose index the activity exposes as
        // imTabIndex.
        val tab = spaceHome.imTabIndex
        // Both the page type and a row mentioning the member are needed, since the chat tab shows
        // other pages before the request list arrives.
        val listed = settleUntil { page(spaceHome, tab) is JoinSpaceApplyListFragment && rows(spaceHome, tab).any { it.contains("Bob") } }
        screenshot(spaceHome, "push-join-requests")
        assertTrue("the space's join requests list Bob's, got ${rows(spaceHome, tab)}", listed)
        // The bottom bar must show the chat tab as selected, not only the page.
        assertEquals(tab, spaceHome.findViewById<BottomTabView>(R.id.navigationTab).selectedItem)

        // back from the requests, the chat tab makes its list's view again
        page(spaceHome, tab)!!.requireView().findViewById<View>(R.id.back).performClick()
        // After back, the tab's page must be ImFragment again, with a view that is shown, proving
        // that its view was made again.
        assertTrue("the chat tab shows again", settleUntil { (page(spaceHome, tab) as? ImFragment)?.view?.isShown == true })
    }

    @Test
    fun theSettingsTabOffersStatisticsToTheOwnerOnly() {
        // A fresh owner with a space that the shared member joins lets one space be seen in both
        // roles.
        val carl = server.seedUser("13800000003", "secret", "Carl")
        server.seedMember(server.seedSpace(carl.id, "German A1"), member.id)
        // Compared as the localised string, so the test follows the resource text.
        val statistics = MyApp.instance.getString(R.string.space_count)
        // Each homeOn stores a new login and builds a new home screen, so the owner's view is
        // checked first and then the member's.
        assertTrue(rows(homeOn("13800000003", 4, "settings-owner"), 4).contains(statistics))
        assertFalse(rows(homeOn("13800000002", 4, "settings-member"), 4).contains(statistics))
    }

    /** Picks [entry] in the member menu of the settings tab of [home] and confirms it. */
    private fun pickInSettingsMenu(home: NewHomeActivity, entry: String) {
        // Tab 4 is the settings tab; its current page holds the toolbar with the member menu.
        val settings = page(home, 4)!!
        val toolbar = settings.requireView().findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction runs the first menu item as a tap would.
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        settle(200)
        // The entries live in a DialogFragment tagged settingDialog in the settings page's child
        // fragment manager. The row is matched by text, and the AlertDialog that follows is
        // confirmed.
        val menu = (settings.childFragmentManager.findFragmentByTag("settingDialog") as DialogFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { texts(it).contains(entry) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aMemberLeavesTheSpaceFromItsSettingsTab() {
        // The space belongs to another fresh user, so the member's menu offers the leave entry
        // formatted with the space's name.
        val space = server.seedSpace(server.seedUser("13800000005", "secret", "Frank").id, "Leaving")
        val eve = server.seedUser("13800000006", "secret", "Eve")
        server.seedMember(space, eve.id)
        val home = homeOn("13800000006", 4, "settings-leave")
        pickInSettingsMenu(home, MyApp.instance.getString(R.string.exit_space, "Leaving"))
        // roleIn returning null means the server no longer counts the user in the space.
        assertTrue("Eve left at the server", settleUntil { server.roleIn(space, eve.id) == null })
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        // The user had only this space, so the drawer's count falling to 0 shows the app removed
        // it.
        assertTrue("the drawer drops the space", settleUntil { drawer.adapter!!.itemCount == 0 })
    }

    /** The home feed shows a topic someone commented on, with the comment under it. */
    @Test
    fun theFeedShowsATopicWithItsComment() {
        val gus = server.seedUser("13800000007", "secret", "Gus")
        val space = server.seedSpace(gus.id, "Commented")
        val topic = server.seedTopic(space, gus.id, "Akkusativ", "den, einen, keinen")
        // The comment is posted straight to the server's API with the author's token, so the feed
        // loads the topic with it already present.
        OkHttpClient().newCall(Request.Builder().url("$base/api/v2/$space/topics/$topic/comments").header("Authorization", "token ${gus.token}")
            .post(RequestBody.create(MediaType.parse("application/json"), """{"content":"Gut erklärt"}""")).build()).execute().close()
        loginEarlier(base, "13800000007", "secret")
        val home = home()
        // Counts the children of every CommentGroupView in the tree; any child means a comment was
        // drawn.
        fun comments(view: View): Int = when (view) {
            is CommentGroupView -> view.childCount
            is ViewGroup -> (0 until view.childCount).sumOf { comments(view.getChildAt(it)) }
            else -> 0
        }
        val shown = settleUntil { comments(home.window.decorView) > 0 }
        screenshot(home, "feed-commented")
        assertTrue("the feed shows the topic's comment", shown)
    }

    /**
     * A like on a topic opened from a card below the home feed's first screen and a vote on a card below it
     * leave the feed where it was; the topic pinned from its card's menu shows in the space's notices, and unpinned
     * in the notices list their title opens, leaves them.
     */
    @Test
    fun aLikeAndAVoteBelowTheFirstScreenKeepTheFeedWhereItWas() {
        // Fresh owner and space, so the feed holds only the topics this test seeds.
        val kai = server.seedUser("13800000014", "secret", "Kai")
        val space = server.seedSpace(kai.id, "Scrolled")
        val poll = server.seedTopic(space, kai.id, "Umfrage", "Der, die oder das Nutella?")
        // Writes into the server's db under its lock, turning the seeded topic into a vote with
        // three options numbered 0 to 2 and new ids.
        val vote = synchronized(server.db) {
            Vote(server.db.newId(), "Nutella", listOf("der", "die", "das").mapIndexed { i, n -> VoteOpt(server.db.newId(), n, i) })
                .also { server.db.topics.getValue(poll).apply { type = "Topic::Vote"; this.vote = it } }
        }
        // the newest first: Thema 6 at the top, Thema 1 above the poll at the end
        val liked = (1..6).map { Thread.sleep(5); server.seedTopic(space, kai.id, "Thema $it", "Satz $it") }.first()
        // The topics are seeded before the login, so the first feed load already holds all seven
        // cards.
        loginEarlier(base, "13800000014", "secret")
        val home = home()
        // card finds the row in any list of the window whose texts include the title, or null if
        // none is laid out.
        val card = { title: String -> rowWith(home.window.decorView, title) }
        assertTrue("the feed shows its cards", settleUntil { card("Thema 6") != null })
        // The card's parent is the feed's RecyclerView, which the scrolling below works on.
        val list = card("Thema 6")!!.parent as RecyclerView
        // top is the view's y on screen, so positions taken before and after leaving the page can
        // be compared.
        fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
        // A card counts as on screen when its top is above the window's bottom edge.
        val onScreen = { title: String -> card(title)?.let { top(it) < home.window.decorView.height } == true }
        assertFalse("Thema 1 is below the first screen", onScreen("Thema 1"))
        /** The topic page a tap on [view] opens. */
        fun page(view: View): CoterieDetailActivity {
            // Clearing first means nextStartedActivity returns only the intent from this tap.
            shadowOf(home).clearNextStartedActivities()
            view.performClick()
            // The topic page is built from that intent and waited on until it has loaded its
            // topic.
            return Robolectric.buildActivity(CoterieDetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
                .also { p -> assertTrue("the topic's page opens", settleUntil { p.topic != null }) }
        }

        // scrolled down, Thema 1 (just under the toolbar) is opened and liked; further down, the poll is voted on
        (home.findViewById<View>(R.id.appbar) as AppBarLayout).setExpanded(false, false)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(list.getChildAdapterPosition(card("Thema 6")!!) + 5, home.findViewById<View>(R.id.toolbarMain).height)
        // With Thema 6 at adapter position p, Thema 1 is at p + 5. The scroll above puts it the
        // toolbar's height below the top with the app bar collapsed, and this waits for the layout
        // to follow.
        assertTrue("the feed scrolls down to Thema 1", settleUntil { onScreen("Thema 1") })
        settle(300)
        // The card's top before the topic page opens is the reference for the check after
        // returning.
        val likedTop = top(card("Thema 1")!!)
        page(card("Thema 1")!!).apply {
            findViewById<View>(R.id.llLike).performClick()
            // The like must reach the server, read under the db lock, before the page is closed.
            assertTrue("the server holds the like", settleUntil { synchronized(server.db) { kai.id in server.db.topics.getValue(liked).likes } })
            finish()
        }
        // The long settle gives the feed time to react after the topic page closes, so a jump in
        // the list would show up.
        settle(2000)
        screenshot(home, "feed-liked")
        // Equal tops on screen show the feed kept its scroll position.
        assertEquals("the liked card stays where it was", likedTop, card("Thema 1")?.let { top(it) })
        // The last adapter position holds the poll, the oldest topic.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(300)
        val pollTop = top(card("Umfrage")!!)
        // The first child of the vote body is option 0, whose voters are checked next.
        card("Umfrage")!!.findViewById<View>(R.id.voteView).findViewById<ViewGroup>(R.id.body).getChildAt(0).performClick()
        assertTrue("the server holds the vote", settleUntil { synchronized(server.db) { kai.id in vote.options[0].voters } })
        settle(2000)
        screenshot(home, "feed-voted")
        // The poll card's top must match its position before the vote, again within the same
        // window.
        assertEquals("the voted card stays where it was", pollTop, card("Umfrage")?.let { top(it) })

        // Thema 1 pinned from its card's menu shows in the space's notices; unpinned in their list, it leaves them
        val notices = { home.findViewById<ViewGroup>(R.id.noticeLL)?.takeIf { it.isShown } }
        // notice is the child row of the notices area whose texts include the pinned title.
        val notice = { notices()?.let { n -> (0 until n.childCount).map { n.getChildAt(it) }.firstOrNull { texts(it).contains("Thema 1") } } }
        // The card menus are PopupWindows; the application's shadow keeps the latest one, and only
        // a showing one counts.
        val menu = { shadowOf(MyApp.instance).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
        fun pick(entry: String) {
            // Waits for the entry to appear in the menu, and the message lists the menu's texts if
            // it never does.
            assertTrue("the menu offers $entry, got ${menu()?.let { texts(it) }}", settleUntil { menu()?.let { rowWith(it, entry) } != null })
            rowWith(menu()!!, entry)!!.performClick()
        }
        card("Thema 1")!!.findViewById<View>(R.id.moreTopic).performClick()
        pick(home.getString(R.string.set_to_top))
        assertTrue("the server holds the pin", settleUntil { synchronized(server.db) { server.db.topics.getValue(liked).notice } })
        // Scrolled back to the top with the app bar expanded, the notices area can be shown.
        list.scrollToPosition(0)
        (home.findViewById<View>(R.id.appbar) as AppBarLayout).setExpanded(true, false)
        // its words lie inside its row (the first row is drawn 24 px up, into the title row)
        val shown = settleUntil { notice()?.let { n -> n.findViewById<View>(R.id.topTopicContent).let { it.height > 0 && top(it) + it.paddingTop >= top(n) } } == true }
        // Extra settle so the screenshot shows the notices after their layout has finished.
        settle(300)
        screenshot(home, "feed-pinned")
        assertTrue("the space's notices show it, got ${notices()?.let { texts(it) }}", shown)
        // Cleared so the next started intent is the notices list opened by the title tap.
        shadowOf(home).clearNextStartedActivities()
        notices()!!.findViewById<View>(R.id.topTopicTitle).performClick()
        // The notices list is built from that intent; its own card menu offers the unpin entry.
        val all = Robolectric.buildActivity(NoticesListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue("the notices list shows it", settleUntil { rowWith(all.window.decorView, "Thema 1") != null })
        screenshot(all, "notices-list")
        rowWith(all.window.decorView, "Thema 1")!!.findViewById<View>(R.id.moreTopic).performClick()
        pick(home.getString(R.string.cancel_to_notice))
        // The pin must be gone at the server, read under the db lock.
        assertTrue("the server drops the pin", settleUntil { synchronized(server.db) { !server.db.topics.getValue(liked).notice } })
        // The home screen still open must drop the topic from its notices without being rebuilt.
        val dropped = settleUntil { notice() == null }
        screenshot(home, "feed-unpinned")
        assertTrue("the space's notices drop it", dropped)
    }

    /** The spaces in the home screen's drawer, top first. */
    private fun drawerOrder(home: NewHomeActivity): List<String> {
        // The drawer is the recycleSpace list of the home screen.
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        // Only bound rows have a holder, and the name comes from the Coterie stored in each row's
        // tag_coterie tag. Rows without a holder or tag are skipped, so a partly laid out drawer
        // gives a shorter list.
        return (0 until (drawer.adapter?.itemCount ?: 0)).mapNotNull { (drawer.findViewHolderForAdapterPosition(it)?.itemView?.getTag(R.id.tag_coterie) as? Coterie)?.name }
    }

    /** A space dragged to the bottom of the drawer (long press, move, release) stays there at the server and after a restart. */
    @Test
    fun aDraggedSpaceOrderIsKeptAfterARestart() {
        val ivy = server.seedUser("13800000012", "secret", "Ivy")
        listOf("Alpha", "Beta", "Gamma").forEach { server.seedSpace(ivy.id, it) }
        loginEarlier(base, "13800000012", "secret")
        val home = home()
        // All three spaces must be in the drawer before the gesture starts.
        assertTrue(settleUntil { drawerOrder(home).size == 3 })
        val before = drawerOrder(home)
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        val row = drawer.findViewHolderForAdapterPosition(0)!!.itemView
        // The touch starts at the first row's centre, in the drawer's coordinates.
        val x = row.left + row.width / 2f
        var y = row.top + row.height / 2f
        // the finger goes down until the row's bottom is just below the last row's
        val end = y + (drawer.findViewHolderForAdapterPosition(2)!!.itemView.bottom - row.bottom) + 2f
        // Every event shares this down time, so the events form one gesture.
        val down = SystemClock.uptimeMillis()
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // The long click starts the drag before any move arrives.
        row.performLongClick()
        while (y < end) {
            // Moves in 10 px steps capped at end, settling 50 between steps so rows swap as the
            // finger passes. For example, a gap of 130 px gives 13 moves.
            y = minOf(y + 10f, end)
            drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            settle(50)
        }
        // Releasing at the last y ends the drag, after which the app is expected to save the
        // order.
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // Moving the first space to the bottom gives the old second, third and first, in that
        // order.
        val dragged = listOf(before[1], before[2], before[0])
        assertTrue("the drawer shows the new order, got ${drawerOrder(home)}", settleUntil { drawerOrder(home) == dragged })
        // The server keeps each user's order as a list of space ids; names are looked up to
        // compare with the drawer.
        val kept = { synchronized(server.db) { server.db.spaceOrder[ivy.id]?.map { server.db.spaces.getValue(it).name } } }
        assertTrue("the server keeps it, got ${kept()}", settleUntil { kept() == dragged })
        // A second home screen loads the order again, as a restarted app would.
        val again = home()
        assertTrue("a restarted home lists it, got ${drawerOrder(again)}", settleUntil { drawerOrder(again) == dragged })
    }

    /** Job 13 at the home screen: the owner opens the goods and the home screen's goods tab lists the server's goods. */
    @Test
    fun openingTheGoodsListsThemInTheGoodsTab() {
        // A fresh owner and shop space with two seeded goods, not yet opened.
        val space = server.seedSpace(server.seedUser("13800000004", "secret", "Dora").id, "Shop")
        server.seedGoods(space, "Duden", "25.00")
        server.seedGoods(space, "Langenscheidt", "19.90")
        // The home screen is built on the settings tab first, so the test sees it switch tabs
        // after the goods are opened.
        val home = homeOn("13800000004", 4, "goods-before")
        // OpenGoodsActivity gets the space through the identifier extra key.
        val open = Robolectric.buildActivity(OpenGoodsActivity::class.java,
            Intent(MyApp.instance, OpenGoodsActivity::class.java).putExtra(KeyConstants.identifierKey(), space)).setup().get()
        open.findViewById<View>(R.id.openGoods).performClick()
        // The settle lets the AskDialog appear before its confirm button is looked up by the
        // dialog's class name.
        settle(200)
        (open.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as DialogFragment).requireView().findViewById<View>(R.id.sure).performClick()
        // The goods tab's index is read from the home screen rather than fixed in the test.
        val tab = home.goodsTabIndex
        // The home screen that was already showing must list both goods after the confirmation,
        // without being rebuilt.
        val listed = settleUntil { rows(home, tab).containsAll(listOf("Duden", "Langenscheidt")) }
        screenshot(home, "goods-after")
        assertTrue("the goods tab lists the server's goods, got ${rows(home, tab)}", listed)
        assertEquals(tab, home.findViewById<BottomTabView>(R.id.navigationTab).selectedItem)

        // managing them: a tap on a goods item opens its editor
        page(home, tab)!!.requireView().findViewById<View>(R.id.tvManage).performClick()
        // takeIf keeps waiting until the tab's page has become ManageGoodGoodsFragment.
        val list = { page(home, tab)?.takeIf { it is ManageGoodGoodsFragment }?.view?.findViewById<RecyclerView>(R.id.recyclerView) }
        assertTrue("the manage list shows the goods", settleUntil { list()?.let { texts(it).contains("Duden") } == true })
        // Cleared, so the started intent checked below comes from the tap on the goods row.
        shadowOf(home).clearNextStartedActivities()
        list()!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { texts(it).contains("Duden") } }.performClick()
        // The goods editor opens through NavigationHostActivity.
        assertEquals(NavigationHostActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    /** Jobs 12 and 13 at the home screen: a space with courses and open goods lists both in its tabs as it is entered. */
    @Test
    fun theCourseAndGoodsTabsListOnEntry() {
        val greta = server.seedUser("13800000010", "secret", "Greta")
        val space = server.seedSpace(greta.id, "Kurse")
        server.seedCourse(space, greta.id, "Grammatik B1")
        server.seedGoods(space, "Duden", "25.00")
        // The goods are opened through the server's API with the owner's token, so the space has
        // open goods before the app starts.
        val open = FormBody.Builder().add("identifier", space).add("switchStatus", "open").build()
        OkHttpClient().newCall(Request.Builder().url("$base/api/v3/mall/openCloseHaoWu").header("Authorization", "token ${greta.token}").post(open).build()).execute().close()
        loginEarlier(base, "13800000010", "secret")
        val home = home()
        // Tab 1 lists courses, and the goods tab's index comes from the activity; both must be
        // filled in one wait.
        val listed = settleUntil { rows(home, 1).contains("Grammatik B1") && rows(home, home.goodsTabIndex).contains("Duden") }
        screenshot(home, "course-goods-on-entry")
        assertTrue("the tabs list on entry, got ${rows(home, 1)} and ${rows(home, home.goodsTabIndex)}", listed)
    }

    /** Job 5: the owner alone in the space dissolves it from the settings tab, and the server holds it no more. */
    @Test
    fun theOwnerDissolvesTheSpaceFromItsSettingsTab() {
        // The owner is alone in the new space, so the settings menu offers the dissolve entry
        // formatted with its name.
        val gus = server.seedUser("13800000011", "secret", "Gus")
        server.seedSpace(gus.id, "Closing")
        val home = homeOn("13800000011", 4, "settings-dissolve")
        pickInSettingsMenu(home, MyApp.instance.getString(R.string.dissolve_space, "Closing"))
        assertTrue("the space is gone at the server", settleUntil { server.spacesOwnedBy(gus.id).isEmpty() })
        // The toast text is read from a text_view inside the window's decor view, or null while
        // none is shown.
        val toast = { home.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        assertTrue("the home screen tells it, got ${toast()}", settleUntil { toast() == home.getString(R.string.dissolve_success) })
        val drawer = home.findViewById<RecyclerView>(R.id.recycleSpace)
        // The user had only this space, so an empty drawer shows the app dropped it.
        assertTrue("the drawer drops the space", settleUntil { drawer.adapter!!.itemCount == 0 })
    }

    /** Job 2: a card of the space's feed acts: its "more" opens the topic's menu, its avatar the author's profile. */
    @Test
    fun aFeedCardOpensItsMenuAndItsAuthorsProfile() {
        val hal = server.seedUser("13800000008", "secret", "Hal")
        // The space belongs to the shared owner, and the fresh user views it as a member.
        val space = server.seedSpace(owner.id, "Cards")
        server.seedMember(space, hal.id)
        server.seedTopic(space, owner.id, "Akkusativ", "den, die, das")
        loginEarlier(base, "13800000008", "secret")
        val home = home()
        // moreTopic only appears once the card has been bound and shown.
        assertTrue("the feed shows the card", settleUntil { home.findViewById<View>(R.id.moreTopic)?.isShown == true })
        screenshot(home, "feed-card")
        home.findViewById<View>(R.id.moreTopic).performClick()
        assertTrue("the card's menu opens", settleUntil { shadowOf(MyApp.instance).latestPopupWindow?.isShowing == true })
        // The card menu is closed before the avatar is tapped.
        shadowOf(MyApp.instance).latestPopupWindow.dismiss()
        home.findViewById<View>(R.id.avatar).performClick()
        // The avatar tap starts the author's profile screen.
        assertEquals(ProfileActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    /** Job "labels and partitions": the author changes a topic's labels from its card's menu; the server stores the label and the card shows it. */
    @Test
    fun aTopicsLabelsAreChangedFromItsCardsMenu() {
        val jan = server.seedUser("13800000013", "secret", "Jan")
        val space = server.seedSpace(owner.id, "Labelled")
        server.seedMember(space, jan.id)
        val topic = server.seedTopic(space, jan.id, "Dativ", "mit, nach, aus")
        // Two labels are stored straight in the db under its lock, pinned and open to anyone; only
        // the first one's id is kept.
        val (label, _) = listOf("Grammatik", "Wortschatz").map { name -> synchronized(server.db) { StoredLabel(server.db.newId(), space, name).also { it.pinned = true; it.owner = "anyone"; server.db.labels[it.id] = it }.id } }
        loginEarlier(base, "13800000013", "secret")
        val home = home()
        assertTrue("the feed shows the card", settleUntil { home.findViewById<View>(R.id.moreTopic)?.isShown == true })
        home.findViewById<View>(R.id.moreTopic).performClick()
        // The card menu and the label panel it opens are read from the latest showing PopupWindow.
        val menu = { shadowOf(MyApp.instance).latestPopupWindow?.takeIf { it.isShowing }?.contentView }
        val change = home.getString(R.string.update_label)
        assertTrue("the card's menu offers to change labels", settleUntil { menu()?.let { rowWith(it, change) } != null })
        rowWith(menu()!!, change)!!.performClick()
        // the label panel's rows: 4 holds the topic's labels, 8 the ones it may take
        fun chip(row: Int, name: String = "Grammatik") = menu()!!.findViewById<RecyclerView>(R.id.labelRecyclerView).findViewHolderForAdapterPosition(row)?.itemView
            ?.findViewById<ViewGroup>(R.id.flow)?.let { f -> (0 until f.childCount).map { f.getChildAt(it) }.firstOrNull { texts(it).contains(name) } }
        // Waits until both chips in the row of labels the topic may take have been laid out with a
        // width.
        assertTrue("the panel offers the labels", settleUntil { listOf("Grammatik", "Wortschatz").all { (chip(8, it)?.width ?: 0) > 0 } })
        val places = listOf("Grammatik", "Wortschatz").map { chip(8, it)!!.let { c -> Rect(c.left, c.top, c.right, c.bottom) } }
        // Non-empty, non-overlapping rectangles show the chips are laid out apart.
        assertTrue("the panel's chips lie in rows, apart: $places", places.none { it.isEmpty } && !Rect.intersects(places[0], places[1]))
        // chip's default name picks the first label, whose id is kept as label.
        chip(8)!!.performClick()
        // The chip must leave row 8 and show in row 4.
        assertTrue("the label moves to the topic's labels", settleUntil { chip(4) != null && chip(8) == null })
        menu()!!.findViewById<View>(R.id.finish).performClick()
        // The topic's labelIds must be exactly the first label's id.
        assertTrue("the server stores it", settleUntil { synchronized(server.db) { server.db.topics.getValue(topic).labelIds.toList() } == listOf(label) })
        // The card's labelGroup must show the label's name after the panel closes.
        val shown = settleUntil { home.findViewById<TextView>(R.id.labelGroup)?.let { it.isShown && it.text.contains("Grammatik") } == true }
        screenshot(home, "feed-card-labelled")
        assertTrue("the card shows it", shown)
    }

    /**
     * Job "labels": the owner gives a top label to the admin, then to members he picks (Bob), then back to everyone,
     * from its owner screen (settings tab, Space settings, Top labels, the label); the server holds "anyone", each
     * check mark stands beside its choice, and the Top labels row reads "Everyone" beside the label's name.
     */
    @Test
    fun aLabelsOwnerIsSetBackToEveryone() {
        val kai = server.seedUser("13800000029", "secret", "Kai")
        val space = server.seedSpace(kai.id, "Owned labels")
        server.seedMember(space, member.id)
        // The pinned label starts out open to anyone; the owner screen then changes its owner
        // three times.
        val label = synchronized(server.db) { StoredLabel(server.db.newId(), space, "Grammatik").also { it.pinned = true; it.owner = "anyone"; server.db.labels[it.id] = it } }
        val home = homeOn("13800000029", 4, "settings-labels")
        // The settings tab row with the space-settings text opens CoterieInfoSettingActivity.
        rowWith(page(home, 4)!!.requireView(), home.getString(R.string.space_setting))!!.performClick()
        val info = Robolectric.buildActivity(CoterieInfoSettingActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val settings = info.findViewById<RecyclerView>(R.id.recyclerView)
        // The top-labels row is near the end of the settings list, so the list is scrolled there
        // before the row is looked up.
        settings.scrollToPosition(settings.adapter!!.itemCount - 1)
        settle(200)
        rowWith(settings, info.getString(R.string.top_label))!!.performClick()
        val set = Robolectric.buildActivity(LabelSetActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        val row = { rowWith(set.window.decorView, "Grammatik") }
        assertTrue("Top labels lists the label", settleUntil { row() != null })
        row()!!.performClick()
        val role = Robolectric.buildActivity(LabelRoleActivity::class.java, shadowOf(set).nextStartedActivity).setup().get()
        // held pairs the label's owner mode with its member ids, read under the db lock.
        val held = { synchronized(server.db) { label.owner to label.memberIds } }
        role.findViewById<View>(R.id.admin).performClick()
        assertTrue("the server holds the admin, got ${held()}", settleUntil { held().first == "admin" })
        role.findViewById<View>(R.id.custom).performClick()
        // The request intent is kept so the picker's result can be returned against it.
        val pick = shadowOf(role).nextStartedActivity
        val picker = Robolectric.buildActivity(UserSelectActivity::class.java, pick).setup().get()
        // the rows' names (EndImageTextView) are set as they are drawn: the screenshot draws them
        assertTrue("the picker lists the members", settleUntil { picker.findViewById<RecyclerView>(R.id.recyclerView).childCount == 2 })
        screenshot(picker, "label-owner-picker")
        rowWith(picker.window.decorView, "Bob")!!.performClick()
        picker.findViewById<View>(R.id.midDesc).performClick()
        // The picker's result code and intent are delivered to the role screen by hand, through
        // its shadow.
        shadowOf(role).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Picking members stores "members" with exactly the shared member's id.
        assertTrue("the server holds Bob, got ${held()}", settleUntil { held() == ("members" to listOf(member.id)) })
        val who = { row()?.findViewById<TextView>(R.id.permission)?.text?.toString() }
        // The label's row on the top-labels screen updates to the custom text while that screen
        // stays open.
        assertTrue("the label's row reads ${set.getString(R.string.role_custom)}", settleUntil { who() == set.getString(R.string.role_custom) })
        role.findViewById<View>(R.id.all).performClick()
        assertTrue("the server holds everyone, got ${held()}", settleUntil { held().first == "anyone" })
        settle(200)
        screenshot(role, "label-owner")
        // place gives a view's rectangle in window coordinates.
        fun place(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
        val sub = role.findViewById<TextView>(R.id.midSubTitle)
        // The label's name, with its leading #, must fit on one line at full measured width.
        assertTrue("the label's name shows whole", sub.isShown && sub.lineCount == 1 && sub.width >= sub.paint.measureText("#Grammatik"))
        // Each choice view is paired with its check-mark view.
        val marks = mapOf(R.id.all to R.id.allSelect, R.id.admin to R.id.adminSelect, R.id.coAdmin to R.id.coAdminSelect, R.id.custom to R.id.customSelect)
        marks.forEach { (choice, mark) ->
            val word = place(role.findViewById<ViewGroup>(choice).getChildAt(0)); val check = place(role.findViewById(mark))
            // The mark and the choice's first child must overlap vertically, with the mark
            // starting at or after the word's right edge.
            assertTrue("the mark $check beside its word $word", !word.isEmpty && !check.isEmpty && word.top < check.bottom && check.top < word.bottom && check.left >= word.right)
        }
        // Only the mark for "everyone" is shown after the last choice.
        assertEquals("only Everyone's mark shows", listOf(R.id.allSelect), marks.values.filter { role.findViewById<View>(it).isShown })
        val everyone = set.getString(R.string.role_all)
        val listed = settleUntil { who() == everyone }
        screenshot(set, "top-labels")
        assertTrue("the label's row reads $everyone", listed)
        // The name, permission text and arrow must overlap vertically and run left to right.
        val (name, rights, arrow) = listOf(R.id.title, R.id.permission, R.id.right).map { place(row()!!.findViewById(it)) }
        assertTrue("name $name, $everyone $rights and arrow $arrow in one line", name.top < rights.bottom && rights.top < name.bottom && rights.left >= name.right && arrow.left >= rights.right)
    }

    /** The row of a list under [root] that shows [text]. */
    private fun rowWith(root: View, text: String): View? = when (root) {
        is RecyclerView -> (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { texts(it).contains(text) }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { rowWith(root.getChildAt(it), text) }
        else -> null
    }

    /** Job "labels and partitions": the space open at home, its partition list (each partition by its name) opens a partition's feed, which lists its topics. */
    @Test
    fun aPartitionsFeedListsItsTopics() {
        val ivy = server.seedUser("13800000009", "secret", "Ivy")
        val space = server.seedSpace(owner.id, "Parted")
        server.seedMember(space, ivy.id)
        val part = server.seedPartition(space, "Grammatik")
        val topic = server.seedTopic(space, owner.id, "Genitiv", "des, der")
        // The topic is put in the partition by writing its partitionId in the db directly.
        synchronized(server.db) { server.db.topics.getValue(topic).partitionId = part }
        loginEarlier(base, "13800000009", "secret")
        val home = home()
        // The space appearing in SingleCoterieCache shows the home screen has loaded it.
        assertTrue("the home screen opens the space", settleUntil { SingleCoterieCache.getCoterie(space) != null })
        // The partition list is launched from the home screen, and the list screen is built from
        // that intent.
        AreaListActivity.launch(home, space)
        val list = Robolectric.buildActivity(AreaListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue("the partitions are listed", settleUntil { rowWith(list.window.decorView, "Grammatik") != null })
        settle(300)
        screenshot(list, "choose-an-area")
        val name = rowWith(list.window.decorView, "Grammatik")!!.findViewById<TextView>(R.id.areaName)
        // The name must be shown at least as wide as its measured text, so it is not cut off.
        assertTrue("the name is drawn, ${name.width} px wide", name.isShown && name.width >= name.paint.measureText("Grammatik"))
        rowWith(list.window.decorView, "Grammatik")!!.performClick()
        var next: Intent? = null
        // The started intent is stored inside the condition, because reading nextStartedActivity
        // consumes it.
        assertTrue("the partition's feed opens", settleUntil { next = shadowOf(list).nextStartedActivity; next != null })
        val feed = Robolectric.buildActivity(AreaFeedActivity::class.java, next).setup().get()
        val listed = settleUntil { rowWith(feed.window.decorView, "Genitiv") != null }
        screenshot(feed, "partition-feed")
        assertTrue("the partition's topic is listed", listed)
        // The fb group must hold exactly one TextView, the post button's label; single throws
        // otherwise.
        val post = feed.findViewById<ViewGroup>(R.id.fb).let { fb -> (0 until fb.childCount).map { fb.getChildAt(it) } }
            .filterIsInstance<TextView>().single()
        // The fab must be shown, and its label must read the create-topic string at full measured
        // width.
        assertTrue("the post button reads ${post.text}", feed.findViewById<View>(R.id.fab).isShown && post.isShown &&
            post.text.toString() == feed.getString(R.string.create_topic) && post.width >= post.paint.measureText(post.text.toString()))
    }
}

