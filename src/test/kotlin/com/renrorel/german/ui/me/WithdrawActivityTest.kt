package com.renrorel.german.ui.me

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 14, withdrawing: the wallet opens the withdraw screen, which takes money out of the balance the server holds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WithdrawActivityTest {

    /** One server and user for the class: the app keeps its first session and API clients across tests. */
    companion object {
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }
        private val user by lazy { server.seedUser("13800000001", "secret", "Ada") }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /** The withdraw screen as the wallet's withdraw button opens it for a balance of 500 with [amount] typed in. */
    private fun withdraw(amount: String): WithdrawActivity {
        pointApiAt(base)
        server.seedWallet(user.id, money = 500.0, alipay = "ada@example.com")
        loginEarlier(base, "13800000001", "secret")
        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        assertTrue(settleUntil { wallet.findViewById<TextView>(R.id.money_bei).text.isNotEmpty() })
        wallet.findViewById<TextView>(R.id.money_out).performClick()
        val screen = Robolectric.buildActivity(WithdrawActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        assertFalse("nothing to withdraw before an amount", screen.findViewById<TextView>(R.id.withdraw).isEnabled)
        screen.findViewById<EditText>(R.id.money).setText(amount)
        return screen
    }

    /**
     * The balances carry their words, each beside its number, as on the wallet screen (they were three bare numbers).
     * An amount typed and cleared can't be withdrawn (the button was left enabled, and a tap threw); one typed again goes
     * through, and the wallet's bills show it: its detail lists Type, Time, Bill number and Description one under another.
     */
    @Test
    fun aWithdrawalLeavesTheRestOfTheBalance() {
        val screen = withdraw("300")
        settle(300)
        screenshot(screen, "withdraw-balances")
        listOf(R.id.money_bi to R.string.utopia_bi, R.id.canUse to R.string.wallet_withdrawable, R.id.waitUse to R.string.wallet_pending)
            .forEach { (id, word) ->
                val value = screen.findViewById<TextView>(id)
                val label = (value.parent as ViewGroup).getChildAt(0) as TextView
                assertEquals(screen.getString(word), label.text.toString())
                assertTrue("${label.text} stands beside its value", label.isShown && value.isShown && label.width > 0 &&
                    value.width > 0 && label.right <= value.left && label.top == value.top)
            }
        val button = screen.findViewById<TextView>(R.id.withdraw)
        screen.findViewById<EditText>(R.id.money).setText("")
        assertFalse("a cleared amount can't be withdrawn", button.isEnabled)
        screen.findViewById<EditText>(R.id.money).setText("300")
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(settleUntil { screen.isFinishing })
        val done = Robolectric.buildActivity(WithdrawSuccessActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("ada@example.com", done.findViewById<TextView>(R.id.desc).text.toString())
        assertEquals(200.0, server.wallet(user.id).second, 0.0)

        val wallet = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        wallet.findViewById<TextView>(R.id.midDesc).performClick()
        val bills = Robolectric.buildActivity(MyBillActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        val list = bills.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(settleUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(settleUntil { shadowOf(bills).peekNextStartedActivity() != null })
        val detail = Robolectric.buildActivity(MyBillDetailActivity::class.java, shadowOf(bills).nextStartedActivity).setup().get()
        settle(300)
        screenshot(detail, "withdrawal-bill-detail")
        val rows = detail.findViewById<ViewGroup>(R.id.layout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
            .filter { it.findViewById<TextView>(R.id.title) != null }
        assertEquals(listOf(R.string.bill_type, R.string.bill_time, R.string.bill_no, R.string.bill_desc).map { detail.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("ada@example.com", rows.last().findViewById<TextView>(R.id.desc).text.toString())
        rows.zipWithNext().forEach { (above, below) -> assertTrue("rows one under another", below.top >= above.bottom && above.height > 0) }
    }

    /** An amount too long for a number is above the limit (it threw in the amount's watcher). */
    @Test
    fun anOverlongAmountIsAboveTheLimit() {
        val screen = withdraw("99999999999")
        assertEquals(screen.getString(R.string.withdraw_input_high), screen.findViewById<TextView>(R.id.warning).text.toString())
        assertFalse(screen.findViewById<TextView>(R.id.withdraw).isEnabled)
    }

    /** The screen's balance was read before the money went elsewhere: the server refuses and the screen says so. */
    @Test
    fun moreThanTheServersBalanceIsRefused() {
        val screen = withdraw("500")
        server.seedWallet(user.id, money = 400.0, alipay = "ada@example.com")
        screen.findViewById<TextView>(R.id.withdraw).performClick()
        val toast = { screen.window.decorView.findViewById<TextView>(R.id.text_view)?.text?.toString() }
        assertTrue("the refusal is shown, got ${toast()}", settleUntil { toast() == "not enough balance" })
        assertFalse(screen.isFinishing)
        assertEquals(400.0, server.wallet(user.id).second, 0.0)
    }
}
