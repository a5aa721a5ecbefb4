/*
 * Tests the join-request list of a permission-mode space with one BackendServer shared by the
 * whole class. Because the server and its data live across tests, every test seeds its own space
 * and request. Before each test the API is pointed at the server and the owner is logged in.
 * decide() opens the list, waits for the first row, taps one of its buttons and returns the space
 * id and the list. Tests then check the request's status and the applicant's role on the server;
 * one approves through the detail screen first.
 */
package com.renrorel.german.ui.notify

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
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

/**
 * Job 6, handle join requests: the space's admin opens its requests (as the member list's request entry does),
 * approves one and the applicant becomes a member; a rejected one leaves the applicant outside; an ignored one can
 * then be deleted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JoinRequestActivityTest {

    /** One server for the class: the app's request objects keep the API host and session they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        /**
         * Users are seeded once for the class; every test reuses Bob as the owner and Ada as the
         * applicant.
         */
        private val owner = server.seedUser("13800000002", "secret", "Bob")
        private val applicant = server.seedUser("13800000001", "secret", "Ada")

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun login() {
        pointApiAt(base)
        loginEarlier(base, "13800000002", "secret")
    }

    /** The requests screen of a reviewed space holding Ada's request, once the request is listed; tapping [button] on it. */
    private fun decide(button: Int): Pair<String, RecyclerView> {
        // A fresh space on every call keeps each test's request apart from those left by earlier
        // tests.
        val space = server.seedSpace(owner.id, "Reviewed", joinMode = "permission")
        server.seedApply(space, applicant.id)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JoinRequestActivity.start(host, space)
        val requests = Robolectric.buildActivity(JoinRequestActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = requests.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 0 is the only request of this new space.
        assertTrue("the request is listed", settleUntil { list.findViewHolderForAdapterPosition(0) != null })
        screenshot(requests, "join-requests")
        // button is a view id inside the row. As the tests' checks show, applyLayout approves,
        // delete rejects and ignore_delete ignores.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(button).performClick()
        return space to list
    }

    @Test
    fun approvingMakesTheApplicantAMember() {
        // Destructuring keeps only the space id from the returned pair.
        val (space) = decide(R.id.applyLayout)
        assertTrue("approved at the server", settleUntil { server.roleIn(space, applicant.id) == "member" })
        // The second of each pair from applies(space) is the request's status. single() also fails
        // if there is not exactly one request.
        assertEquals("approved", server.applies(space).single().second)
    }

    /** Approved on its detail screen, the listed request is settled: its row's button then deletes it. */
    @Test
    fun aRequestApprovedOnItsDetailIsThenDeletedFromTheList() {
        val space = server.seedSpace(owner.id, "Reviewed", joinMode = "permission")
        server.seedApply(space, applicant.id)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        JoinRequestActivity.start(host, space)
        val requests = Robolectric.buildActivity(JoinRequestActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = requests.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("the request is listed", settleUntil { list.findViewHolderForAdapterPosition(0) != null })
        // A tap on the row itself, not on a button in it, opens the detail.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // peek leaves the intent in place for the nextStartedActivity call below, which takes it.
        assertTrue("the detail opens", settleUntil { shadowOf(requests).peekNextStartedActivity() != null })
        val detail = Robolectric.buildActivity(ApplyDetailActivity::class.java, shadowOf(requests).nextStartedActivity).setup().get()
        assertTrue("the decision row is shown", settleUntil { detail.findViewById<View>(R.id.agree) != null })
        detail.findViewById<View>(R.id.agree).performClick()
        assertTrue("approved at the server", settleUntil { server.applies(space).single().second == "approved" })
        // Uses the same list row after the approval made on the detail screen; its ignore_delete
        // button is expected to delete the settled request.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ignore_delete).performClick()
        assertTrue("deleted at the server", settleUntil { server.applies(space).isEmpty() })
    }

    @Test
    fun rejectingLeavesTheApplicantOutside() {
        val (space) = decide(R.id.delete)
        assertTrue("rejected at the server", settleUntil { server.applies(space).single().second == "rejected" })
        // A null role means the applicant holds no place in the space at all.
        assertNull(server.roleIn(space, applicant.id))
    }

    @Test
    fun anIgnoredRequestCanThenBeDeleted() {
        val (space, list) = decide(R.id.ignore_delete)
        assertTrue("ignored at the server", settleUntil { server.applies(space).single().second == "ignored" })
        val button = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.ignore_delete)
        // The button turns into delete only after the ignore settles, so the test waits for its
        // label before clicking it again.
        assertTrue("the row offers to delete", settleUntil { button.text.toString() == button.context.getString(R.string.delete) })
        button.performClick()
        assertTrue("deleted at the server", settleUntil { server.applies(space).isEmpty() })
        // Checks that the row also leaves the adapter, not only the server.
        assertTrue("gone from the list", settleUntil { list.adapter!!.itemCount == 0 })
    }
}
