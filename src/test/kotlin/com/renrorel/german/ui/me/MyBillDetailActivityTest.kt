/*
 * Robolectric tests that go from the bill list to a bill's detail screen and, for a VIP purchase,
 * through the refund dialog, all against a per-instance BackendServer. Bills are set up by calling
 * the stub's API with call, and only then is the app signed in and MyBillActivity built.
 * Robolectric does not launch started activities, so each test taps the first bill, takes the
 * recorded intent and builds MyBillDetailActivity from it. The assertions check both the detail
 * screen's views and the wallet balances the stub holds.
 */
package com.renrorel.german.ui.me

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.widget.dialog.VipRefundDialog
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 15, VIP refund: a refundable VIP bought with coins is refunded from its bill (bill list -> detail -> refund dialog). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyBillDetailActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /**
     * Without json the request is a GET; with json the body is POSTed as application/json. The
     * reply must be a JSON object: a missing body fails on !!, and anything other than an object
     * fails in the JSONObject constructor.
     */
    private fun call(path: String, token: String, json: String? = null) = JSONObject(OkHttpClient().newCall(Request.Builder().url("$base/api/$path")
        .header("Authorization", "token $token").apply { json?.let { post(RequestBody.create(MediaType.parse("application/json"), it)) } }.build()).execute().body()!!.string())

    @Test
    fun aBillOfADecimalAmountShowsItsTotal() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        server.seedWallet(user.id, money = 10.0)
        // Spending 1.5 from a balance of 10 leaves a single bill whose amount has a fractional
        // part.
        call("v2/user/wallet/convert", user.token, """{"amount":1.5}""")
        loginEarlier(base, "13800000001", "secret")

        val bills = Robolectric.buildActivity(MyBillActivity::class.java).setup().get()
        val list = bills.findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for position 0 to be bound makes sure the first row exists before it is tapped.
        assertTrue(settleUntil { list.findViewHolderForAdapterPosition(0) != null })
        // The tap only records an intent; it does not open anything yet.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(settleUntil { shadowOf(bills).peekNextStartedActivity() != null })
        // nextStartedActivity takes the recorded intent off the queue, so it can be read only
        // once; peekNextStartedActivity above left it in place.
        val detail = Robolectric.buildActivity(MyBillDetailActivity::class.java, shadowOf(bills).nextStartedActivity).setup().get()
        // An outgoing amount of 1.5 must appear as "-1.5": minus sign added and the fraction kept.
        assertEquals("-1.5", detail.findViewById<TextView>(R.id.utopiaMoney1).text.toString())
    }

    @Test
    fun aRefundGivesTheCoinsBackAndEndsTheVip() {
        // The space's owner is a separate account, so the buyer is a plain member of the space.
        val owner = server.seedUser("13800000009", "secret", "Owner")
        val user = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(owner.id, "German A1")
        server.seedMember(space, user.id)
        val vip = server.seedVip(space, "Gold", coins = "300", refundable = true)
        // Exactly the VIP's 300 coins: the purchase brings coins to 0, and the refund has to bring
        // them back to 300.
        server.seedWallet(user.id, coins = 300.0)
        // The first price of this VIP in this space supplies the price_id that the purchase needs.
        val price = call("v3/vip/vipPrices?identifier=$space&vipId=$vip", user.token).getJSONArray("prices").getJSONObject(0).getString("price_id")
        // The body keys are sent exactly as written here, including pirce_id and the currency
        // "uvw".
        call("v3/vip/purchase", user.token, """{"identifier":"$space","vip_id":"$vip","pirce_id":"$price","currency":"uvw"}""")
        loginEarlier(base, "13800000001", "secret")

        val bills = Robolectric.buildActivity(MyBillActivity::class.java).setup().get()
        val list = bills.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(settleUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(settleUntil { shadowOf(bills).peekNextStartedActivity() != null })
        val detail = Robolectric.buildActivity(MyBillDetailActivity::class.java, shadowOf(bills).nextStartedActivity).setup().get()
        // the refund row is added to the rows' layout and takes its own taps
        val rows = detail.findViewById<ViewGroup>(R.id.layout)
        // The refund row's title must read apply_refund before it is tapped.
        assertEquals(detail.getString(R.string.apply_refund), rows.findViewById<TextView>(R.id.billTitle).text.toString())
        (rows.findViewById<TextView>(R.id.billTitle).parent as View).performClick()
        // The pause lets the dialog fragment's transaction commit so findFragmentByTag can see it.
        settle(300)
        val dialog = detail.supportFragmentManager.findFragmentByTag(VipRefundDialog::class.java.simpleName) as VipRefundDialog
        // Trailing '#' characters are stripped before comparing, leaving the coin amount to
        // refund: 300.
        assertEquals("300", dialog.requireView().findViewById<TextView>(R.id.tvRefundBi).text.toString().trimEnd('#'))
        dialog.requireView().findViewById<TextView>(R.id.tvGoRefund).performClick()
        // refundDesc is read null-safely because the view may not exist until the bill's refund
        // has been shown.
        assertTrue("the bill shows its refund", settleUntil { rows.findViewById<TextView>(R.id.refundDesc)?.text == detail.getString(R.string.refunded) })
        // The wallet pair's first value is the coin balance, back at the full 300.
        assertEquals(300.0, server.wallet(user.id).first, 0.0)
    }
}
