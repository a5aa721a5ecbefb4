/*
 * Drives the home screen's space page under Robolectric against an in-process stub backend: the
 * level badge's daily sign-in, the refusal for an expired paid member, and pausing and resuming an
 * upload from its menu. One BackendServer is shared by the whole class. It starts lazily the first
 * time base is read, each test seeds its own user and space on it, and it is stopped once after
 * the last test. Before each test the app's API is pointed at it, and spacePage then logs a phone
 * in and builds NewHomeActivity. Server state is always read inside synchronized(server.db).
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.day
import com.renrorel.german.ui.home.coterie.grades.MyGradesActivity
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.SignInDialog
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
import org.greenrobot.eventbus.EventBus

/** Levels: a member signs in daily from the space page's level badge (the dialog highlights the day signed in), which opens My level once signed in today. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoterieFragmentTest {

    /**
     * The owner is seeded once, when the companion is initialised, and owns the spaces of the
     * first two tests, so the member each of those tests logs in as is never the owner.
     */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        private val owner = server.seedUser("13800000001", "secret", "Ada")

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Runs before every test, so each test's requests go to the stub server.
     */
    @Before
    fun point() = pointApiAt(base)

    /** [phone]'s home screen, once its space page shows the member's level badge. */
    private fun spacePage(phone: String): NewHomeActivity {
        // The password "secret" matches the one each seedUser call was given.
        loginEarlier(base, phone, "secret")
        val home = Robolectric.buildActivity(NewHomeActivity::class.java, Intent(MyApp.instance, NewHomeActivity::class.java)).setup().get()
        // The ?.let with == true counts a badge that is missing, hidden or still blank as not
        // ready, so settleUntil keeps waiting.
        assertTrue("the space page shows the level badge", settleUntil { home.findViewById<TextView>(R.id.levelTitle)?.let { it.isShown && it.text.isNotEmpty() } == true })
        return home
    }

    /** Taps the space page's level badge, a while after any earlier tap (the app lets no second tap through within 800 ms). */
    private fun tapLevel(home: NewHomeActivity) {
        // Sets the static lastClickTime to 0 through reflection, with a null receiver because the
        // field is static. The next click then falls outside the 800 ms throttle even if another
        // tap came just before.
        Class.forName("com.renrorel.german.extension.ViewExtKtKt").getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        home.findViewById<View>(R.id.levelTitle).performClick()
    }

    @Test
    fun aMemberSignsInAndThenOpensMyLevel() {
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val space = server.seedSpace(owner.id, "Signing")
        server.seedMember(space, bob.id)
        val home = spacePage("13800000002")

        tapLevel(home)
        // Looked up afresh on every call, because the dialog is added only after the tap has been
        // handled.
        val dialog = { home.supportFragmentManager.findFragmentByTag(SignInDialog::class.java.simpleName) as? DialogFragment }
        assertTrue("the sign-in dialog shows", settleUntil { dialog()?.dialog?.isShowing == true })
        screenshot(home, "space-sign-in")
        // The member's sign-in days and experience are read under the db lock and paired, so one
        // equality checks both: exactly today, and 5 points.
        val member = synchronized(server.db) { server.db.spaces.getValue(space).members.getValue(bob.id).let { it.signInDays.toList() to it.experiences } }
        assertEquals(listOf(day()) to 5, member)
        assertTrue("it shows the server's +5", dialog()!!.requireView().findViewById<TextView>(R.id.tvSignInTips).text.contains("+5"))
        // Collects the day label of each cell the RecyclerView has laid out.
        val cells = dialog()!!.requireView().findViewById<RecyclerView>(R.id.rvSignInIcon).let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvSignInDays) } }
        assertEquals("the day cells read day numbers", (1..7).map { "$it" + home.getString(R.string.day) }, cells.map { it.text.toString() })
        val plain = home.getColor(R.color.colorAssistText)
        // Only the first cell's text colour differs from colorAssistText, since today is the
        // member's only sign-in day.
        assertEquals("the day signed in is highlighted", listOf(cells[0]), cells.filter { it.currentTextColor != plain })
        // A visible rect whose height equals the view's height means the label is not clipped by
        // its cell.
        assertTrue("each day reads inside its cell", cells.all { day -> android.graphics.Rect().let { day.getGlobalVisibleRect(it) && it.height() == day.height } })
        dialog()!!.requireView().findViewById<View>(R.id.ivCloseSignIn).performClick()

        // The second tap only opens My level once the cached space records today's sign-in, so the
        // test waits for that re-read first.
        assertTrue("the space is read again", settleUntil { SingleCoterieCache.getCoterie(space)?.me?.today_sign_in == true })
        tapLevel(home)
        assertEquals(MyGradesActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    @Test
    fun anExpiredMemberIsRefused() {
        val cleo = server.seedUser("13800000003", "secret", "Cleo")
        val space = server.seedSpace(owner.id, "Expired", kind = "pay")
        server.seedMember(space, cleo.id)
        // Sets expireTs, in seconds, to one day (86400 s) before now.
        synchronized(server.db) { server.db.spaces.getValue(space).members.getValue(cleo.id).expireTs = System.currentTimeMillis() / 1000 - 86400 }
        val home = spacePage("13800000003")

        tapLevel(home)
        val toast = { home.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        assertTrue("the refusal is shown, got ${toast()}", settleUntil { toast() == home.getString(R.string.try_after_renew_pay) })
        assertTrue(synchronized(server.db) { server.db.spaces.getValue(space).members.getValue(cleo.id).signInDays.isEmpty() })
        assertNull(shadowOf(home).nextStartedActivity)
    }

    /**
     * Flattens the fragment tree depth-first, each parent followed by its nested child fragments,
     * so fragments inside the home screen can be found.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** An upload in progress: its menu pauses it; choosing to drop it and then cancelling the confirmation lets it go on. */
    @Test
    fun cancellingTheDropResumesTheUpload() {
        val dan = server.seedUser("13800000004", "secret", "Dan")
        val space = server.seedSpace(dan.id, "Uploads")
        val home = spacePage("13800000004")
        // Pushes an upload at 30% progress for the space onto the default EventBus, which makes
        // the upload row appear.
        EventBus.getDefault().post(UploadTask(space, progress = 30))
        val row = { home.window.decorView.findViewById<View>(R.id.ivUploadDelete) }
        assertTrue("the upload row shows", settleUntil { row() != null })
        // Drains every service start recorded so far. Calling it once first discards earlier
        // starts, so later checks see only those that follow the click.
        val started = { generateSequence { shadowOf(MyApp.instance).nextStartedService }.toList() }
        started()
        row().performClick()
        val fragment = fragments(home.supportFragmentManager).filterIsInstance<CoterieFragment>().single()
        // Position 1 of the upload menu's list is the drop option.
        val drop = { (fragment.childFragmentManager.findFragmentByTag("uploadOptionDialog") as DialogFragment).view?.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(1) }
        assertTrue("the menu shows", settleUntil { drop() != null })
        drop()!!.itemView.findViewById<View>(R.id.text).performClick()
        // The pause shows up as a service start that carries uploadOptionKey.
        assertTrue("the menu paused the upload", started().any { it.hasExtra(KeyConstants.uploadOptionKey) })
        val ask = { fragment.childFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as? DialogFragment }
        assertTrue(settleUntil { ask()?.view != null })
        ask()!!.requireView().findViewById<View>(R.id.cancel).performClick()
        settle(200)
        // Resuming is a service start for this space with no uploadOptionKey.
        assertTrue("the upload goes on", started().any { it.getStringExtra(KeyConstants.identifier) == space && !it.hasExtra(KeyConstants.uploadOptionKey) })
    }
}
