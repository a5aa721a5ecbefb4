/*
 * One Robolectric test that the like-notification setting is kept by the server. likeSwitch builds
 * a new PushSettingsActivity with an empty identifier, waits until its list shows the like row,
 * and returns that row's switch. The test turns the switch off, waits for the request to settle,
 * and then calls likeSwitch again. That new screen can only show the switch as off if it read the
 * setting back from the server.
 */
package com.renrorel.german.ui.me

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 20: turning off "like" notifications on the push settings screen is kept by the server. */
@RunWith(RobolectricTestRunner::class)
class PushSettingsActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /**
     * A new activity is built on each call, so every call reads the settings afresh.
     */
    private fun likeSwitch(): SwitchCompat {
        val screen = Robolectric.buildActivity(PushSettingsActivity::class.java,
            Intent(MyApp.instance, PushSettingsActivity::class.java).putExtra("identifier", "")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val like = screen.getString(R.string.like)
        // Only children currently laid out are searched, matched by their group_name text against
        // the like string.
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.group_name)?.text == like }
        assertTrue("the like row shows", settleUntil { row() != null })
        return row()!!.findViewById(R.id.group_switch)
    }

    @Test
    fun likeNotificationsTurnedOffStayOff() {
        server.seedUser("13800000001", "secret", "Ada")
        loginEarlier(base, "13800000001", "secret")
        val switch = likeSwitch()
        // A newly seeded user starts with like notifications on.
        assertTrue(switch.isChecked)
        switch.performClick()
        // This waits until the switch is enabled again; the result is not asserted.
        settleUntil { switch.isEnabled }
        settle(300)
        assertFalse("a fresh screen reads the setting back from the server", likeSwitch().isChecked)
    }
}
