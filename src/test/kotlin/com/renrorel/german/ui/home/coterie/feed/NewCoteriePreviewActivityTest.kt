/*
 * Tests the join button on a space's preview for each join mode, using one server and two users
 * shared by the class. Before each test the app's API is pointed at the server and the joining
 * user is logged in. preview fetches the space's enter response directly and opens the preview
 * through its start method, as the search screen does, then waits until the join button has its
 * click listener. The tests then tap the button or its dialogs and check the server's
 * applications, roles, orders and wallet. The coin tests seed the wallet themselves, so the other
 * tests see a user without coins.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.stub.backend.BackendServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The join button of a space's preview in each of the space's join modes: an application waits for the admins, a
 * question space takes the user's answer, and a paid space asks for the fee (a user without coins must top up first;
 * coins that cover it pay it, as long as the server still holds them).
 */
@RunWith(RobolectricTestRunner::class)
class NewCoteriePreviewActivityTest {

    /** One server for the class: the app's request objects keep the API host and session they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }
        /**
         * Seeded once for the class; each test creates its own space, so tests do not share a
         * space.
         */
        private val owner = server.seedUser("13800000002", "secret", "Bob")
        private val me = server.seedUser("13800000001", "secret", "Ada")

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun login() {
        // Repeated before each test; the first call also starts the server through base.
        pointApiAt(base)
        loginEarlier(base, "13800000001", "secret")
    }

    /** The preview as the search screen opens it for [space], once its join button is bound. */
    private fun preview(space: String): ActivityController<NewCoteriePreviewActivity> {
        // Fetches the space's enter JSON with a plain HTTP client, then parses it into the
        // response type the preview's start method takes.
        val enter = OkHttpClient().newCall(Request.Builder().url("$base/api/v1/spaces/$space/enter").build()).execute().body()!!.string()
        // A blank host activity calls start, so the intent the preview receives is the one the app
        // builds, read back with nextStartedActivity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewCoteriePreviewActivity.start(host, Gson().fromJson(enter, CoterieDetailResponse::class.java))
        val controller = Robolectric.buildActivity(NewCoteriePreviewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // The join button gets its click listener once the screen has bound the space, so a
        // listener means the preview is ready.
        assertTrue(settleUntil { controller.get().findViewById<TextView>(R.id.joinSpace).hasOnClickListeners() })
        return controller
    }

    private fun joinButton(activity: Activity) = activity.findViewById<TextView>(R.id.joinSpace)

    private fun dialog(activity: NewCoteriePreviewActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    @Test
    fun applyingLeavesARequestForTheAdmins() {
        // A permission space takes an application instead of letting the user in.
        val space = server.seedSpace(owner.id, "Reviewed", joinMode = "permission")
        val activity = preview(space).get()
        assertEquals("Apply", joinButton(activity).text.toString())
        joinButton(activity).performClick()
        assertTrue(settleUntil { server.applies(space).isNotEmpty() })
        // One pending application from the user with an empty answer, and the user has no role
        // yet.
        assertEquals(listOf(Triple(me.id, "pending", "")), server.applies(space))
        assertNull(server.roleIn(space, me.id))
    }

    @Test
    fun aQuestionSpaceTakesTheAnswer() {
        val space = server.seedSpace(owner.id, "Quiz", joinMode = "question", question = "Why German?")
        val activity = preview(space).get()
        joinButton(activity).performClick()
        // The answer dialog is added under the tag question.
        settleUntil { activity.supportFragmentManager.findFragmentByTag("question") != null }
        val view = dialog(activity, "question").requireView()
        assertEquals("Why German?", view.findViewById<TextView>(R.id.question).text.toString())
        view.findViewById<EditText>(R.id.labelEdit).setText("For work")
        view.findViewById<TextView>(R.id.sure).performClick()
        assertTrue(settleUntil { server.applies(space).isNotEmpty() })
        // The application carries the typed answer.
        assertEquals(listOf(Triple(me.id, "pending", "For work")), server.applies(space))
    }

    @Test
    fun aPaidSpaceAsksAUserWithoutCoinsToRecharge() {
        val space = server.seedSpace(owner.id, "Paid", kind = "pay")
        val activity = preview(space).get()
        assertEquals("Pay to join", joinButton(activity).text.toString())
        joinButton(activity).performClick()
        settleUntil { activity.supportFragmentManager.findFragmentByTag("payDialog") != null }
        val ok = dialog(activity, "payDialog").requireView().findViewById<TextView>(R.id.payDialogOk)
        // With no wallet seeded, the confirm button asks for a top-up.
        assertTrue("the fee asks for a top-up", settleUntil { ok.text.toString() == activity.getString(R.string.pay_dialog_recharge) })
        assertNull(server.roleIn(space, me.id))
        // Nothing is ordered until the user tops up.
        assertTrue(server.orders(me.id).isEmpty())
    }

    /** The pay dialog's confirm button once it sees the 9 coins (the fee) each test seeds and spends: the test above needs a user without coins. */
    private fun payWithCoins(activity: NewCoteriePreviewActivity): TextView {
        joinButton(activity).performClick()
        settleUntil { activity.supportFragmentManager.findFragmentByTag("payDialog") != null }
        val ok = dialog(activity, "payDialog").requireView().findViewById<TextView>(R.id.payDialogOk)
        // Once the wallet covers the fee, the confirm button shows the confirm text instead of the
        // top-up text.
        assertTrue("the coins cover the fee", settleUntil { ok.text.toString() == activity.getString(R.string.pay_dialog_config) })
        return ok
    }

    @Test
    fun coinsThatCoverTheFeePayItAndOpenTheSpace() {
        val space = server.seedSpace(owner.id, "Paid with coins", kind = "pay")
        // 9 coins, exactly the fee.
        server.seedWallet(me.id, coins = 9.0)
        val activity = preview(space).get()
        payWithCoins(activity).performClick()
        // A successful join finishes the preview and starts the home screen.
        assertTrue(settleUntil { activity.isFinishing })
        assertEquals(NewHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("member", server.roleIn(space, me.id))
        // Both values of the wallet are zero after the 9 coins pay the fee of 9.
        assertEquals(0.0 to 0.0, server.wallet(me.id))
    }

    /** The dialog read the wallet before the coins went elsewhere: the server refuses and the user stays outside. */
    @Test
    fun coinsSpentBeforePayingAreRefused() {
        val space = server.seedSpace(owner.id, "Coins gone", kind = "pay")
        server.seedWallet(me.id, coins = 9.0)
        val activity = preview(space).get()
        val ok = payWithCoins(activity)
        // Seeding again with no coins empties the wallet after the dialog has already shown the
        // coins as enough.
        server.seedWallet(me.id)
        ok.performClick()
        val toast = { activity.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        // The toast shows the server's refusal message.
        assertTrue("the refusal is shown, got ${toast()}", settleUntil { toast() == "not enough coins" })
        // After a refusal the preview stays open and the user gets no role.
        assertFalse(activity.isFinishing)
        assertNull(server.roleIn(space, me.id))
    }
}
