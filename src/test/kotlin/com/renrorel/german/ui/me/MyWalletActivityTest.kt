/*
 * Robolectric tests of the wallet screen: balances, the labels on its buttons, recharging, and the
 * way into withdrawing. The companion holds one lazily built server for the whole class. Before
 * each test, login points the API at it, seeds the user and signs the app in, and each test then
 * builds a fresh MyWalletActivity. recharge drives the top-up dialog until the stub has a new
 * order. Coins count only once the stub marks that order paid, so a wallet built before markPaid
 * must not show the credit and one built after must.
 */
package com.renrorel.german.ui.me

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.dialog.RechargeDialog
import com.renrorel.german.widget.dialog.RechargeResultDialog
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 14, wallet and recharge: the wallet shows the server's balances; a recharge credits coins only once the server has it paid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyWalletActivityTest {

    /** One server and user for the class: the app keeps its first session and API clients across tests. */
    companion object {
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Set in login before each test and used to look up this user's orders and wallet.
     */
    private lateinit var userId: String

    @Before
    fun login() {
        pointApiAt(base)
        userId = server.seedUser("13800000001", "secret", "Ada").id
        loginEarlier(base, "13800000001", "secret")
    }

    /**
     * Fails with a NullPointerException if the activity has no such view.
     */
    private fun text(a: FragmentActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens the wallet, taps top-up and pays the preselected item; returns the wallet once the server holds the new order. */
    private fun recharge(): MyWalletActivity {
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // A non-empty balance is the sign the wallet has loaded from the server.
        assertTrue(settleUntil { text(wallet, R.id.money_bei).isNotEmpty() })
        // The order count is taken before the tap, so a new order shows up as growth.
        val orders = server.orders(userId).size
        wallet.findViewById<TextView>(R.id.money_in).performClick()
        settle(300)
        val dialog = wallet.supportFragmentManager.findFragmentByTag("rechargeDialog") as RechargeDialog
        // More than one item means the dialog's list has loaded from the server.
        assertTrue(settleUntil { (dialog.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 1 })
        dialog.requireView().findViewById<TextView>(R.id.recharge).performClick()
        assertTrue("an order was made", settleUntil { server.orders(userId).size > orders })
        return wallet
    }

    @Test
    fun rechargeCreditsCoinsOnlyOncePaid() {
        val wallet = recharge()
        val before = text(wallet, R.id.money_bei)
        // The pause lets any client-side payment result run before the order is checked.
        settle(500)
        // The last order's second value is its state, still "payment" because nothing has
        // confirmed it.
        assertEquals("payment", server.orders(userId).last().second)

        server.markPaid(server.orders(userId).last().first)
        // A new wallet reads the balance again; a change from before shows the coins were
        // credited.
        val again = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        assertTrue(settleUntil { text(again, R.id.money_bei).let { it.isNotEmpty() && it != before } })
    }

    /** A balance to withdraw and no Alipay account yet: the withdraw button (its buttons and balances named) leads to binding one. */
    @Test
    fun withdrawingWithoutAlipayOpensItsBinding() {
        // The balance is seeded without an Alipay account, so withdrawing has to ask for one to be
        // bound first.
        server.seedWallet(userId, money = 150.0)
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        assertTrue(settleUntil { text(wallet, R.id.money_bei).isNotEmpty() })
        settle(300)
        screenshot(wallet, "wallet")
        // Each view must show its string and be visible with a non-zero width.
        mapOf(R.id.money_in to R.string.pay_dialog_recharge, R.id.money_out to R.string.money_out, R.id.money_change to R.string.wallet_exchange,
            R.id.money_bei_name to R.string.utopia_bei, R.id.money_bi_name to R.string.utopia_bi, R.id.wait_deal to R.string.wallet_pending,
            R.id.can_use to R.string.wallet_withdrawable).forEach { (view, word) ->
            assertEquals(wallet.getString(word), text(wallet, view))
            assertTrue(wallet.findViewById<TextView>(view).let { it.isShown && it.width > 0 })
        }
        wallet.findViewById<TextView>(R.id.money_out).performClick()
        // The tap must start BindAliPayActivity; ?. makes a missing intent fail the comparison
        // rather than throw.
        assertEquals(BindAliPayActivity::class.java.name, shadowOf(wallet).nextStartedActivity?.component?.className)
    }

    @Test
    fun alipaySuccessTheServerDidNotConfirmShowsTopUpFailed() {
        // The SDK stub's next payment answers with this code, so the app receives a client-side
        // result while the stub still holds the order unpaid.
        PayTask.answerNextPaymentForTest("9000")
        val wallet = recharge()
        // The wait can take up to 60 seconds, because the result dialog appears only after the app
        // has finished with the server.
        assertTrue(settleUntil(60_000) { wallet.supportFragmentManager.findFragmentByTag("rechargeResult") != null })
        val result = wallet.supportFragmentManager.findFragmentByTag("rechargeResult") as RechargeResultDialog
        settle(300)
        // Even with the client-side result, the dialog must read recharge_defeat.
        assertEquals(wallet.getString(R.string.recharge_defeat), result.requireView().findViewById<TextView>(R.id.text).text.toString())
        // The order is still unpaid on the server, so no coins were credited.
        assertEquals("payment", server.orders(userId).last().second)
    }
}
