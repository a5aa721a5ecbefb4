/*
 * Drives the space-settings screens under Robolectric against an in-process BackendServer. The
 * tests check that the owner's rename reaches the server, that a plain member's rename is refused
 * with a message and leaves the name as it was, and that the owner can pick a member as co-admin.
 * Each test seeds users and a space, logs in through loginEarlier and opens the first screen
 * itself. Later screens are built from the intents their predecessor recorded, because Robolectric
 * only records started activities. The server and its base URL sit in the companion object, and
 * pointApiAt runs before every test, so all tests use one host.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.ui.login.Token
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.MoreAdapter
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5, administer a space: the owner renames it from the space-name setting screen; a plain member is refused; the owner adds a co-admin. */
@RunWith(RobolectricTestRunner::class)
class CoterieNameActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        /**
         * The server is shared by every test in the class and keeps what earlier tests seeded, so
         * each test seeds its own phone numbers.
         */
        private val server = BackendServer()
        private val base by lazy { server.start() }
    }

    /**
     * This runs before each test so that the app's API calls go to this server's base URL.
     */
    @Before
    fun point() = pointApiAt(base)

    /**
     * Logs in as phone and opens the space-name screen for identifier, with "value" set to
     * "coterie_name". It then types name and fires the toolbar's finish action. It returns without
     * waiting, so callers poll for the outcome with settleUntil.
     */
    private fun rename(phone: String, identifier: String, name: String): CoterieNameActivity {
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        val intent = Intent(MyApp.instance, CoterieNameActivity::class.java)
            .putExtra("identifier", identifier).putExtra("value", "coterie_name")
        // setup() takes the activity through create, start and resume, so the edit field and
        // toolbar menu exist before the text is typed and the menu action runs.
        val screen = Robolectric.buildActivity(CoterieNameActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.nameEdit).setText(name)
        // performIdentifierAction dispatches the menu item as a tap would, and that is what sends
        // the rename.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_finish, 0)
        return screen
    }

    @Test
    fun ownerRenamesTheSpace() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")

        val screen = rename("13800000001", id, "German B2")

        // The screen finishing is the sign that the server accepted the name; the server's db is
        // then checked directly.
        assertTrue("the screen closes once the server took the name", settleUntil { screen.isFinishing })
        assertEquals("German B2", server.db.spaces.getValue(id).name)
    }

    @Test
    fun memberIsRefusedAndToldWhy() {
        val owner = server.seedUser("13800000011", "secret", "Ada")
        val member = server.seedUser("13800000012", "secret", "Bob")
        val id = server.seedSpace(owner.id, "Grammar Club")
        server.seedMember(id, member.id)

        val screen = rename("13800000012", id, "Bob's Club")

        // This reads the text_view in the window's decor view each time it is called, or gives
        // null while no such view is shown. That lets settleUntil poll until the refusal arrives.
        val toast = { screen.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        assertTrue("the refusal is shown, got ${toast()}", settleUntil { toast() == "only admins may do this" })
        // A refused rename keeps the screen open and the stored name unchanged.
        assertFalse(screen.isFinishing)
        assertEquals("Grammar Club", server.db.spaces.getValue(id).name)
    }

    /** The row of [screen]'s list whose item matches [which], scrolled into view. */
    private fun row(screen: Activity, which: (Any) -> Boolean): View {
        // Waits until the adapter's list holds a matching item, then scrolls to it and settles for
        // 300 ms so a view holder is laid out. Without the scroll, an off-screen row has no holder
        // and the !! would throw.
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the row is listed", settleUntil { (list.adapter as MoreAdapter).list.any(which) })
        val at = (list.adapter as MoreAdapter).list.indexOfFirst(which)
        list.scrollToPosition(at)
        settle(300)
        return list.findViewHolderForAdapterPosition(at)!!.itemView
    }

    @Test
    fun ownerMakesAMemberCoAdmin() {
        val owner = server.seedUser("13800000021", "secret", "Ada")
        val member = server.seedUser("13800000022", "secret", "Bob")
        val id = server.seedSpace(owner.id, "Verb Club")
        server.seedMember(id, member.id)
        loginEarlier(base, "13800000021", "secret")
        // fetchCoterie fills the cache for the space before its settings screen opens, and the
        // callback flag lets the test wait until the fetch is done.
        var cached = false
        SingleCoterieCache.fetchCoterie(id) { cached = true } // the space the owner came from
        assertTrue(settleUntil { cached })

        val settings = Robolectric.buildActivity(CoterieInfoSettingActivity::class.java,
            Intent(MyApp.instance, CoterieInfoSettingActivity::class.java).putExtra("identifier", id)).setup().get()
        // Tapping the co-owner row starts the co-admin screen, which is then built from the intent
        // the settings screen recorded.
        row(settings) { it is SettingItemNormal && it.title == settings.getString(R.string.setting_co_owner) }.performClick()
        val coAdmins = Robolectric.buildActivity(CoterieCoAdminActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        row(coAdmins) { it is SettingItemNormal }.findViewById<View>(R.id.set_co_admin).performClick()
        // The recorded for-result intent is kept so that receiveResult can answer that same
        // request later.
        val asked = shadowOf(coAdmins).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(UserSelectActivity::class.java, asked).setup().get()
        row(picker) { it is UserInfo && it.id == member.id }.performClick()
        // This asserts that the picker offers only the member, so the owner is not among the
        // candidates.
        assertEquals(listOf("Bob"), (picker.findViewById<RecyclerView>(R.id.recyclerView).adapter as MoreAdapter).list.map { (it as UserInfo).nickname })
        // Tapping midDesc confirms the choice and sets the picker's result code and intent.
        picker.findViewById<View>(R.id.midDesc).performClick()
        // Separately built activities do not pass results to each other, so the picker's result is
        // handed to the co-admin screen by hand.
        shadowOf(coAdmins).receiveResult(asked, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        assertTrue("the server holds Bob as co-admin", settleUntil { server.roleIn(id, member.id) == "co_admin" })
        // row asserts internally, so this fails unless the member now appears as a UserInfo row in
        // the co-admin list.
        row(coAdmins) { it is UserInfo && it.id == member.id }
    }
}
