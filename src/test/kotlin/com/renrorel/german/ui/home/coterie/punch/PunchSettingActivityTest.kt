/*
 * Robolectric tests of the check-in settings screen and of the late check-in screen. open logs a
 * member of a PunchSpace in, starts the settings screen and waits for the activity title. switchOf
 * finds a row by its title in the adapter's model list and returns that row's switch. Each change
 * is checked by polling the activity's settings in the server's database through setting.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.TestApp.settle
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingPunchItemSwitch
import com.werb.library.MoreAdapter
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.str
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.started
import com.renrorel.german.ui.home.coterie.punch.PunchSpace.Companion.texts
import com.renrorel.german.ui.home.coterie.punch.originate.AllowReplenishPunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings of a check-in activity: shown from the server, changed by those who may create check-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class PunchSettingActivityTest {

    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /**
     * Reads one setting of this space's activity from the server's database under its lock; !!
     * fails if the activity has been removed.
     */
    private fun setting(space: PunchSpace, key: String) = synchronized(server.db) { server.db.activities[space.activityId]!!.settings.str(key) }

    /** Opens the settings as [phone]; returns the screen once its rows show. */
    private fun open(space: PunchSpace, phone: String): PunchSettingActivity {
        val activity = space.openAs(phone)
        val screen = started(PunchSettingActivity::class.java) { PunchSettingActivity.start(it, space.id, activity) }
        // "Daily words" is the activity title that PunchSpace creates, so its appearance means the
        // rows are loaded.
        assertTrue("the settings load", settleUntil { texts(screen.window.decorView).contains("Daily words") })
        return screen
    }

    /** Scrolls to the switch row titled [title] and returns its switch. */
    private fun switchOf(screen: PunchSettingActivity, title: String): SwitchCompat {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows are built from two model types that both carry a title, so each type is tried in
        // turn. The position comes from the adapter list and not from the views, because a row
        // below the screen has no view until the list scrolls to it.
        val index = (list.adapter as MoreAdapter).list.indexOfFirst { ((it as? SettingItemSwitch)?.title ?: (it as? SettingPunchItemSwitch)?.title) == title }
        list.scrollToPosition(index)
        // Lets the scroll bind the row, so that its view holder exists when it is looked up below.
        settle(300)
        return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.switchTab)
    }

    @Test
    fun ownerAllowsSeveralCheckInsADay() {
        val space = PunchSpace(server, base)
        val screen = open(space, "13800000001")
        screenshot(screen, "punch-setting")

        switchOf(screen, "Allow several check-ins a day").performClick()

        // The server stores the switch as "1" once the change has been sent.
        assertTrue("the server holds the setting", settleUntil { setting(space, "allowMulti") == "1" })
    }

    @Test
    fun ownerTurnsLateCheckInsOffAndOnAgain() {
        val space = PunchSpace(server, base)
        // Opening the settings only logs Ada in and caches the space; the late check-in screen is
        // then started on its own with "No limit" as its third argument.
        open(space, "13800000001")
        val screen = started(AllowReplenishPunchActivity::class.java) { AllowReplenishPunchActivity.start(it, space.id, "No limit") }
        val switch = screen.findViewById<SwitchCompat>(R.id.switchTab)

        // Two clicks on the same switch: the first turns allowFill off and the second turns it
        // back on, and each is waited for before the next click.
        switch.performClick()
        assertTrue("the server stops late check-ins", settleUntil { setting(space, "allowFill") == "0" })
        switch.performClick()
        assertTrue("and allows them again", settleUntil { setting(space, "allowFill") == "1" })
    }

    @Test
    fun memberCannotChangeTheSettings() {
        val space = PunchSpace(server, base)
        // Opened as Bob, who is a member and not the owner.
        val screen = open(space, "13800000002")

        assertFalse("the switch is read-only", switchOf(screen, "Allow several check-ins a day").isEnabled)
        assertEquals("no menu to end the activity", 0, screen.findViewById<Toolbar>(R.id.toolbar).menu.size())
    }

    @Test
    fun ownerTurnsTheDailyReminderOff() {
        val space = PunchSpace(server, base)
        // The reminder is turned on at 20:00 through the API first, so the row starts switched on
        // and the click turns it off.
        space.post(space.ada.token, "v2/${space.id}/activities/${space.activityId}/setting_notice",
            JsonObject().apply { addProperty("notice", "1"); addProperty("noticeTime", "20:00") })
        val screen = open(space, "13800000001")

        switchOf(screen, "Check-in reminder").performClick()

        assertTrue("the server stops the reminder", settleUntil { setting(space, "notice") == "0" })
        // Checks that sending the reminder change leaves the duration setting as it was.
        assertEquals("the activity's duration is untouched", "0", setting(space, "expiryType"))
    }

    @Test
    fun refusedHomePageSwitchFlipsBackWithoutAskingAgain() {
        val space = PunchSpace(server, base)
        server.seedPartition(space.id, "Grammar")
        val screen = open(space, "13800000001")
        val switch = switchOf(screen, "Show check-ins on the home page")
        assertFalse("check-ins are not on the home page yet", switch.isChecked)
        // Removing the activity makes the server answer the coming home-page request with
        // "activity not found".
        synchronized(server.db) { server.db.activities.remove(space.activityId) }

        switch.performClick()

        assertTrue("the switch flips back", settleUntil { !switch.isChecked })
        // Waits a little more after the flip back, so that a resent request would have time to
        // show its message.
        settle(500)
        // One refused request: its message shows once from the network layer and once from the row.
        assertEquals("the request is not sent again", 2, texts(screen.window.decorView).count { it == "activity not found" })
        assertFalse("and the switch stays off", switch.isChecked)
    }

    @Test
    fun ownerEndsTheActivityFromTheMenu() {
        val space = PunchSpace(server, base)
        val screen = open(space, "13800000001")
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        assertTrue("the menu shows", settleUntil { toolbar.menu.size() > 0 })

        // The more action opens a dialog fragment tagged "dialog", whose list of choices must
        // offer ending the activity; its first row is clicked.
        toolbar.menu.performIdentifierAction(R.id.action_more, 0)
        val menu = { screen.supportFragmentManager.findFragmentByTag("dialog")?.view }
        assertTrue("the menu offers to end", settleUntil { menu()?.let { "End the activity" in texts(it) } == true })
        menu()!!.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        assertTrue(settleUntil { screen.supportFragmentManager.findFragmentByTag("AskDialog")?.view != null })
        // The confirmation dialog is tagged "AskDialog"; its sure button ends the activity.
        screen.supportFragmentManager.findFragmentByTag("AskDialog")!!.requireView().findViewById<View>(R.id.sure).performClick()

        assertTrue("the screen closes", settleUntil { screen.isFinishing })
        // The server marks the ended activity with status 0, and the activity stays in the
        // database.
        assertEquals(0, synchronized(server.db) { server.db.activities[space.activityId]!!.status })
    }
}
