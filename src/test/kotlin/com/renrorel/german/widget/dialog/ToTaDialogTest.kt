/*
 * Tests the tip dialog that opens from a topic's comment box, with one BackendServer for the whole
 * class. tipBox seeds Ada's space and topic and Bob as a member with a given coin balance, then
 * logs Bob in. It runs the home screen so the config is loaded, opens the topic screen and goes
 * from the comment box to the tip box. pay() presses the tip button and confirms the payment
 * dialog. One test checks that the second listed amount reaches the server; the other, with no
 * coins, checks that a recharge dialog opens and no tip is recorded.
 */
package com.renrorel.german.widget.dialog

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.KeyConstants
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 8, tip: a member picks one of the amounts the home screen's config lists and tips it with coins; one with none is sent to recharge. */
@RunWith(RobolectricTestRunner::class)
class ToTaDialogTest {

    /** One server for the class: the config request keeps the API host it was first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    /**
     * Returns the DialogFragment under this tag only while its dialog is showing. It gives null if
     * the fragment is absent, is not a DialogFragment or is hidden.
     */
    private fun shown(fm: FragmentManager, tag: String) = (fm.findFragmentByTag(tag) as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }

    /** Bob (with [coins]) opens the tip box on Ada's topic from its comment box; the topic's id and the tip box. */
    private fun tipBox(phones: Pair<String, String>, coins: Double): Pair<String, DialogFragment> {
        val ada = server.seedUser(phones.first, "secret", "Ada")
        val bob = server.seedUser(phones.second, "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        server.seedWallet(bob.id, coins = coins)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        loginEarlier(base, phones.second, "secret")
        // The home screen loads the app's config, whose tip amounts the tip box lists
        Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        // screen.topic is non-null once the topic has loaded.
        assertTrue("the topic loads", settleUntil { screen.topic != null })
        screen.findViewById<View>(R.id.tvFakeComment).performClick()
        // Both the comment box and the tip box use the tag "dialog", but the comment box is in the
        // screen's manager and the tip box in the comment box's child manager.
        assertTrue("the comment box opens", settleUntil { shown(screen.supportFragmentManager, "dialog") != null })
        val box = shown(screen.supportFragmentManager, "dialog")!!

        box.requireView().findViewById<View>(R.id.goToTa).performClick()
        assertTrue("the tip box opens", settleUntil { shown(box.childFragmentManager, "dialog") != null })
        return topic to shown(box.childFragmentManager, "dialog")!!
    }

    private fun pay(tip: DialogFragment) {
        tip.requireView().findViewById<View>(R.id.btnToTaGo).performClick()
        // The payment dialog lives in the tip box's child manager under "ToTa_Pay".
        assertTrue("the payment opens", settleUntil { shown(tip.childFragmentManager, "ToTa_Pay") != null })
        val pay = shown(tip.childFragmentManager, "ToTa_Pay")!!
        settle(600)
        pay.requireView().findViewById<View>(R.id.payDialogOk).performClick()
    }

    @Test
    fun aMemberTipsAnAmountTheHomeScreensConfigLists() {
        val (topic, tip) = tipBox("13800000001" to "13800000002", coins = 1000.0)
        val amounts = tip.requireView().findViewById<RecyclerView>(R.id.recycleToTa)
        val listed = { (0 until amounts.childCount).map { amounts.getChildAt(it).findViewById<TextView>(R.id.tvToTaAmount).text.toString() } }
        // Only the first three rows are compared, so the list may show more amounts after them.
        assertTrue("the server's amounts are listed, got ${listed()}", settleUntil { listed().take(3) == listOf("100", "500", "1000") })
        // Child 1 is the "500" row, which is why the server must record 500.
        amounts.getChildAt(1).performClick()
        pay(tip)

        assertTrue("the tip reaches the server, got ${server.tipsOn(topic)}", settleUntil { server.tipsOn(topic) == listOf(500) })
    }

    @Test
    fun memberWithoutCoinsIsSentToRechargeInsteadOfTipping() {
        val (topic, tip) = tipBox("13800000003" to "13800000004", coins = 0.0)
        settle(600)
        pay(tip)

        // Uses findFragmentByTag rather than shown(), so the recharge fragment only has to exist.
        assertTrue("the recharge opens", settleUntil { tip.childFragmentManager.findFragmentByTag("rechargeDialog") != null })
        assertEquals(emptyList<Int>(), server.tipsOn(topic))
    }
}
