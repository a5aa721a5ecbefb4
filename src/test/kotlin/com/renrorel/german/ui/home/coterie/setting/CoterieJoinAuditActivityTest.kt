/*
 * Robolectric tests of choosing how people join a space. joinType logs a phone in, hands its token
 * to SessionStore, waits until the space is cached and builds the join-type screen for that space.
 * The owner test goes on from there to the approval screen and checks the server's database and
 * the cached space. The member test checks that the join-mode row is locked. The two tests seed
 * users under different phone numbers.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5, administer a space: the owner switches the join mode from free to approval; a member finds the choice locked. */
@RunWith(RobolectricTestRunner::class)
class CoterieJoinAuditActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        /**
         * The first read, in point, starts the server; later reads give the same base URL.
         */
        private val base by lazy { server.start() }
    }

    @Before
    fun point() = pointApiAt(base)

    /** The join-way settings of space [id] as [phone] sees them, with the space loaded as entering it does. */
    private fun joinType(phone: String, id: String): JoinTypeActivity {
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        var cached = false
        // The join-type screen reads the space from SingleCoterieCache, so the callback is waited
        // for before the screen is built.
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        return Robolectric.buildActivity(JoinTypeActivity::class.java,
            Intent(MyApp.instance, JoinTypeActivity::class.java).putExtra("identifier", id)).setup().get()
    }

    @Test
    fun ownerSwitchesToApproval() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")

        val joinType = joinType("13800000001", id)
        joinType.findViewById<View>(R.id.linear_permission).performClick()
        // Tapping the join-mode row starts the approval screen, which is built from the intent the
        // join-type screen recorded.
        val audit = Robolectric.buildActivity(CoterieJoinAuditActivity::class.java, shadowOf(joinType).nextStartedActivity).setup().get()
        audit.findViewById<View>(R.id.check).performClick()

        // The server stores approval as joinMode "permission".
        assertTrue("the server takes the approval mode", settleUntil { server.db.spaces.getValue(id).joinMode == "permission" })
        // The app's cached copy of the space must show the same mode, not only the server.
        assertTrue("the cached space follows", settleUntil { SingleCoterieCache.getCoterie(id)?.space?.new_join_mode == "permission" })
        // checkSelect is the mark shown beside the chosen option.
        assertEquals(View.VISIBLE, audit.findViewById<View>(R.id.checkSelect).visibility)
    }

    @Test
    fun memberFindsTheChoiceLocked() {
        val owner = server.seedUser("13800000011", "secret", "Ada")
        val member = server.seedUser("13800000012", "secret", "Bob")
        val id = server.seedSpace(owner.id, "Grammar Club")
        server.seedMember(id, member.id)

        // Opened as Bob, a seeded member who is not the owner.
        val joinType = joinType("13800000012", id)

        assertFalse("a member cannot tap the join-mode row", joinType.findViewById<View>(R.id.linear_permission).isEnabled)
        // The row's arrow is hidden with INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, joinType.findViewById<View>(R.id.permission_right).visibility)
    }
}
