/*
 * Drives the grades screen against a stub backend that holds one owner's space with custom level
 * titles on and a member with 267 EXP, logged in as that member. Helpers read the view tree: texts
 * flattens TextView text, expShown counts shown views reading 267, ruleButton finds the goAction
 * buttons by label, and onScreen tells whether a view is wholly visible. dragUp sends a slow touch
 * drag with frames drawn in between, so that the collapsing header and the pager follow it. One
 * test follows the post button through the editor and UploadService to the server. Another taps
 * invite and shares, catching exceptions from any thread.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.BackendServer.SeededUser
import com.renrorel.german.stub.backend.ExpRule
import com.renrorel.german.stub.backend.expRules
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.ShareTopicDialog
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Levels: a member opens My level; its header shows the member's EXP once (beside the level title where the space
 * gives titles), its EXP rank page shows the member's own rank row above the ranks, and its "How to earn" rows,
 * reached by scrolling the page, carry their buttons: the post row's opens the editor.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyGradesActivityTest {

    /**
     * A fresh server per test instance, stopped after each test.
     */
    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /**
     * Walks the tree depth-first in child order; with shownOnly, a hidden ViewGroup prunes its
     * whole subtree, since isShown is also false for everything under it.
     */
    private fun texts(view: View, shownOnly: Boolean = false): List<String> = when {
        shownOnly && !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), shownOnly) }
        else -> emptyList()
    }

    /** How many views shown on [screen] read Bob's EXP. */
    private fun expShown(screen: Activity): Int = texts(screen.window.decorView, true).count { it == "267" }

    /** Ada's space (with custom level titles) with Bob as its member with 267 EXP, and Bob logged in; answers Bob and the space. */
    private fun bobInAdasSpace(): Pair<SeededUser, String> {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        synchronized(server.db) {
            val s = server.db.spaces.getValue(space)
            // custom_title turns on level titles for the space, so the header shows a title beside
            // the EXP; 267 is the text expShown looks for.
            s.options.addProperty("custom_title", true)
            s.members.getValue(bob.id).experiences = 267
        }
        // The login comes before any activity is built, so every screen opened afterwards loads as
        // this member.
        loginEarlier(base, "13800000002", "secret")
        return bob to space
    }

    @Test
    fun myLevelShowsMyRankRow() {
        val space = bobInAdasSpace().second
        val screen = Robolectric.buildActivity(MyGradesActivity::class.java,
            Intent(MyApp.instance, MyGradesActivity::class.java).putExtra(KeyConstants.identifier(), space)).setup().get()
        // Null until meRank exists and is itself VISIBLE; the visibility of its parents is not
        // checked.
        val mine = { screen.findViewById<View>(R.id.meRank)?.takeIf { it.visibility == View.VISIBLE } }
        assertTrue("my rank row shows Bob", settleUntil { mine()?.let { texts(it).contains("Bob") } == true })
        assertTrue("the header shows my EXP", settleUntil { expShown(screen) > 0 })
        screenshot(screen, "my-level")
        // Counted again after settling, so a second shown view reading 267 makes this 2 and fails
        // the test.
        assertEquals("the header shows my EXP once", 1, expShown(screen))
    }

    /** The button of the "How to earn" row that reads [word], once shown. */
    private fun ruleButton(screen: Activity, word: Int): TextView? {
        // Collects every view, ViewGroups included, because the goAction id may sit on a container
        // as well as on a leaf; matches are then cast to TextView.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(screen.window.decorView).filter { it.id == R.id.goAction }.map { it as TextView }
            .firstOrNull { it.isShown && it.text.toString() == screen.getString(word) }
    }

    /** Whether all of [view] is within the screen. */
    private fun onScreen(view: View): Boolean = Rect().let { view.getGlobalVisibleRect(it) && it.height() == view.height }

    /**
     * A finger drags the page up by a third of the screen, slowly (no fling), and lifts. Between moves the window
     * draws a frame, as a phone's does: Robolectric draws none by itself, and views never drawn pass on no
     * invalidation, so the pager would not follow the moved header.
     */
    private fun dragUp(screen: Activity) {
        val root = screen.window.decorView
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        val x = root.width / 2f
        // The drag starts at 80% of the root's height and ends a third of that height higher: on a
        // 470dp-tall screen, that is about 376dp up to about 219dp.
        val from = root.height * 0.8f
        val to = from - root.height / 3f
        // Every event shares this down time, and event times step by 100 ms per move, so the drag
        // stays slow enough not to count as a fling.
        val t = SystemClock.uptimeMillis()
        // One frame is drawn before the touch, so every view has been drawn at least once.
        root.draw(frame)
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0))
        // Ten equal steps, with move i at from + (to - from)·i/10, so move 10 lands exactly on to;
        // after each step the looper runs for 50 ms and a frame is drawn.
        for (i in 1..10) { root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0)); settle(50); root.draw(frame) }
        // A final move at the end point, 500 ms after the last step and with no change in
        // position, leaves almost no velocity when the finger lifts.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, to, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, to, 0))
        // Gives any remaining scrolling time to finish before the caller checks positions.
        settle(300)
    }

    /** On a small phone the header shows my EXP once beside my title and the page scrolls up to "How to earn": its sign-in and post rows have buttons, and the post row's opens the editor, whose post the space gets. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun howToEarnsPostButtonOpensTheEditorOnASmallPhone() {
        val (bob, space) = bobInAdasSpace()
        var cached = false
        // Waits for the callback, so the screen finds the space already cached when it is built.
        SingleCoterieCache.fetchCoterie(space) { cached = true } // the space page My level is opened from
        assertTrue(settleUntil { cached })
        val screen = Robolectric.buildActivity(MyGradesActivity::class.java,
            Intent(MyApp.instance, MyGradesActivity::class.java).putExtra(KeyConstants.identifier(), space)).setup().get()
        assertTrue("the sign-in and post rows carry their buttons",
            settleUntil { ruleButton(screen, R.string.go_check_in) != null && ruleButton(screen, R.string.go_post) != null })
        assertTrue("the header shows my EXP", settleUntil { expShown(screen) > 0 })
        screenshot(screen, "my-level-titled-small")
        assertEquals("the header shows my EXP once, beside my title", 1, expShown(screen))
        val post = ruleButton(screen, R.string.go_post)!!
        // With the h470dp qualifier the header pushes the post button below the visible area,
        // which the drags must then bring into view.
        assertFalse("the header fills the small screen", onScreen(post))

        // Up to four drags, each a third of the screen, stopping as soon as the post button is
        // wholly visible.
        repeat(4) { if (!onScreen(post)) dragUp(screen) }
        screenshot(screen, "my-level-how-to-earn-small")
        // Both buttons must be wholly visible after scrolling, not just the one the loop watched.
        assertTrue("scrolled up, the post button shows", onScreen(post) && onScreen(ruleButton(screen, R.string.go_check_in)!!))
        post.performClick()
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // gets it; only an intent for NewEditorActivity counts.
        val started = { shadowOf(screen).peekNextStartedActivity()?.takeIf { it.component?.className == NewEditorActivity::class.java.name } }
        assertTrue("the editor opens", settleUntil { started() != null })
        // The editor is built from the very intent My level started, so it receives the same
        // extras.
        val editor = Robolectric.buildActivity(NewEditorActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        settle(500)
        editor.findViewById<EditText>(R.id.edit_text).setText("Mein erster Beitrag")
        editor.findViewById<TextView>(R.id.publish).performClick()
        // Publishing only queues the post: the upload itself runs in UploadService, which
        // Robolectric does not start on its own.
        assertTrue("the editor closes once the post is queued", settleUntil { editor.isFinishing })
        // The service is built from the intent the app started, then created and sent one start
        // command by hand, with flags 0 and start id 1.
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(MyApp.instance).nextStartedService).create().startCommand(0, 1)
        assertTrue("the space gets the post", settleUntil { server.topicsIn(space).isNotEmpty() })
        // The first element of the first topic must be the logged-in member's id, so the post is
        // credited to the member.
        assertEquals(bob.id, server.topicsIn(space)[0].first)
        // Ends the service's lifecycle before the test returns.
        service.destroy()
    }

    /** In a space with no icon, Bob taps the invite row's button on My level and picks WeChat: the app shares without crashing and hides its loading. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun inviteToWeChatFromASpaceWithoutIconDoesNotCrash() {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions uncaught on any thread are collected here instead of ending the run; the lock
        // guards the list because background threads append to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        // Adds an invite rule to the stub's shared rule table so that My level shows an invite
        // row; the finally block removes it, since the table outlives this test.
        expRules["user_invite"] = ExpRule("invite", 5, "a friend")
        try {
            val space = bobInAdasSpace().second
            // Registers a package with one signature in the shadow package manager, so the app
            // treats that app as installed and signed.
            shadowOf(MyApp.instance.packageManager).installPackage(PackageInfo().apply { // Bob has WeChat (signed)
                packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }; signatures = arrayOf(Signature("00")) })
            var cached = false
            SingleCoterieCache.fetchCoterie(space) { cached = true }
            assertTrue(settleUntil { cached })
            val screen = Robolectric.buildActivity(MyGradesActivity::class.java,
                Intent(MyApp.instance, MyGradesActivity::class.java).putExtra(KeyConstants.identifier(), space)).setup().get()
            assertTrue("the invite row carries its button", settleUntil { ruleButton(screen, R.string.go_invite) != null })
            ruleButton(screen, R.string.go_invite)!!.performClick()
            assertTrue("the share menu opens", settleUntil { ShadowDialog.getLatestDialog() is ShareTopicDialog })
            settle(300)
            // Index of the WECHAT item in a dialog row's adapter list, or -1 if the row has none;
            // every item in the row is read as a ShareItem.
            fun weChatAt(row: RecyclerView) = (row.adapter as MoreAdapter).list.indexOfFirst { (it as ShareTopicDialog.ShareGroupFilter.ShareItem).shareTo == "WECHAT" }
            // The dialog has two rows of share targets, and the first one that contains the WECHAT
            // item is used.
            val row = listOf(R.id.recyclerView, R.id.recyclerView2).map { ShadowDialog.getLatestDialog().findViewById<RecyclerView>(it) }.first { weChatAt(it) >= 0 }
            row.findViewHolderForAdapterPosition(weChatAt(row))!!.itemView.performClick()

            // The loading fragment must show up first; otherwise the check below, that it has
            // gone, would pass without anything having happened.
            assertTrue("the loading shows", settleUntil(2000) { screen.supportFragmentManager.findFragmentByTag("Loading") != null })
            // Passes once no fragment has the tag, or once the tagged fragment is no longer added.
            assertTrue("the loading goes", settleUntil { screen.supportFragmentManager.findFragmentByTag("Loading")?.isAdded != true })
            // A further second lets background work run out, so a late exception still lands in
            // crashes.
            settle(1000)
            assertEquals("no background thread crashed", emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            // Both globals are restored even when an assertion fails, so later tests see neither
            // the extra rule nor the replacement handler.
            expRules.remove("user_invite")
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
