/*
 * Tests buying a space's VIP with coins from the member card, under Robolectric with native
 * graphics, against a BackendServer shared by the class. memberCard seeds an owner, a member and a
 * one-month VIP priced at 300 coins. It can top up the member's wallet by placing a recharge order
 * at the server and marking it paid, then logs in and waits for the card to load. payDialog goes
 * from the card through the VIP dialog to the nested pay dialog. The two tests then read the pay
 * button's wording, which is a confirmation when the wallet covers the price and a recharge prompt
 * when it does not.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.dialog.PayDialog
import com.renrorel.german.widget.dialog.VipPayDialog
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 15, VIP: a member buys a space's VIP with coins from the member card; without coins the pay dialog asks to recharge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemberDetailActivityTest {

    /** One server and user for the class: the app keeps its first session and API clients across tests. */
    companion object {
        private val server by lazy { BackendServer() }
        private val base by lazy { serve(server) }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    /** The member card of a new space with a 300-coin VIP; [topUp] first settles a 300-coin top-up (spent by the purchase). */
    private fun memberCard(topUp: Boolean): MemberDetailActivity {
        val owner = server.seedUser("13800000009", "secret", "Owner")
        val user = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(owner.id, "German A1")
        server.seedMember(space, user.id)
        // The price of 300 coins equals the top-up, so after a purchase the wallet is back to what
        // it held before the top-up.
        server.seedVip(space, "Gold", months = 1, coins = "300")
        if (topUp) {
            // The recharge goes straight to the server with the member's token, bypassing the UI.
            // The order_no in its JSON reply is passed to markPaid, so the coins are in the wallet
            // before the app logs in.
            val body = RequestBody.create(MediaType.parse("application/json"), """{"item_id":2,"platform":"android"}""")
            val reply = OkHttpClient().newCall(Request.Builder().url("$base/api/v2/recharge/alipay").header("Authorization", "token ${user.token}").post(body).build()).execute()
            server.markPaid(JSONObject(reply.body()!!.string()).getString("order_no"))
        }
        // Logging in after seeding makes the app session belong to this member.
        loginEarlier(base, "13800000001", "secret")
        val intent = Intent(MyApp.instance, MemberDetailActivity::class.java).putExtra("identifier", space)
        val card = Robolectric.buildActivity(MemberDetailActivity::class.java, intent).setup().get()
        // The open_now wording shows that the card has loaded and the member is not yet VIP.
        assertTrue(settleUntil { card.findViewById<TextView>(R.id.openNow).text == card.getString(R.string.open_now) })
        return card
    }

    /** Opens VIP → picks the first price → returns the pay dialog once it shows the wallet. */
    private fun payDialog(card: MemberDetailActivity): PayDialog {
        // The 300 ms settle lets the VIP dialog's fragment transaction commit before it is looked
        // up by its class's simple name.
        card.findViewById<TextView>(R.id.openNow).performClick()
        settle(300)
        val vip = card.supportFragmentManager.findFragmentByTag(VipPayDialog::class.java.simpleName) as VipPayDialog
        // This polls until the price list has an item. The ?: 0 keeps the check false while the
        // view or adapter is not yet there.
        assertTrue(settleUntil { (vip.view?.findViewById<RecyclerView>(R.id.vipRecycle)?.adapter?.itemCount ?: 0) > 0 })
        vip.requireView().findViewById<TextView>(R.id.tvOpenVip).performClick()
        settle(500)
        // The pay dialog is shown from inside the VIP dialog, so it is found in that dialog's
        // child fragment manager.
        return vip.childFragmentManager.findFragmentByTag(PayDialog::class.java.simpleName) as PayDialog
    }

    @Test
    fun buyingVipWithCoinsMakesTheMemberVip() {
        val card = memberCard(topUp = true)
        val pay = payDialog(card)
        val ok = pay.requireView().findViewById<TextView>(R.id.payDialogOk)
        // The button's label depends on the wallet's balance, so the test waits for the confirm
        // wording before tapping.
        assertTrue(settleUntil { ok.text == card.getString(R.string.pay_dialog_config) })
        ok.performClick()
        // After a paid purchase, the card switches its button to the renew wording.
        assertTrue("the card shows the renew wording", settleUntil { card.findViewById<TextView>(R.id.openNow).text == card.getString(R.string.renew) })
    }

    @Test
    fun withoutCoinsThePayDialogSendsToRecharge() {
        val card = memberCard(topUp = false)
        val pay = payDialog(card)
        val ok = pay.requireView().findViewById<TextView>(R.id.payDialogOk)
        assertTrue(settleUntil { ok.text == card.getString(R.string.pay_dialog_recharge) })
        ok.performClick()
        // Without coins, tapping opens a dialog tagged "rechargeDialog" in the pay dialog's parent
        // manager.
        assertTrue(settleUntil { pay.parentFragmentManager.findFragmentByTag("rechargeDialog") is DialogFragment })
        settle(500)
        // After a wait, the card still offers open_now, so no purchase happened.
        assertEquals(card.getString(R.string.open_now), card.findViewById<TextView>(R.id.openNow).text)
    }
}
