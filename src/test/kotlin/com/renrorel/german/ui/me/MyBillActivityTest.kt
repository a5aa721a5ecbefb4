/*
 * Robolectric tests of the bill list, run against a BackendServer stub that is served over HTTP at
 * base. Each test follows one order: seed users and wallets on the stub, post to its API with
 * OkHttp to create bills or orders, sign the app in with loginEarlier, then build MyBillActivity.
 * The activity starts loading as soon as setup runs, so all data must be in place before it is
 * built. Each test then polls with settleUntil until the RecyclerView's MoreAdapter holds the
 * expected items. Every test instance gets its own server, which stop shuts down, so tests share
 * no backend state.
 */
package com.renrorel.german.ui.me

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.Empty
import com.renrorel.german.model.po.Bill
import com.renrorel.german.stub.backend.BackendServer
import com.werb.library.MoreAdapter
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 14, bills: an unpaid top-up is no fund flow, so the bill list shows its empty state; once paid it is listed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyBillActivityTest {

    private val server = BackendServer()
    /**
     * The URL is worked out when the instance is built, so it always points at this instance's
     * server.
     */
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun aPullToRefreshReloadsTheFirstPage() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        server.seedWallet(user.id, money = 30.0)
        // 21 bills are one full page of 20 plus a second page of just 1. If the refresh appended
        // the next page instead of reloading, the list would hold 21 items instead of 20.
        repeat(21) { // one page of 20 bills and one more
            val body = RequestBody.create(MediaType.parse("application/json"), """{"amount":1}""")
            // Each call spends 1 from the 30 seeded above, so all 21 fit in the balance. The token
            // is sent as "token <value>", and the response is not checked.
            OkHttpClient().newCall(Request.Builder().url("$base/api/v2/user/wallet/convert").header("Authorization", "token ${user.token}").post(body).build()).execute()
        }
        loginEarlier(base, "13800000001", "secret")

        val bills = Robolectric.buildActivity(MyBillActivity::class.java).setup().get()
        val adapter = bills.findViewById<RecyclerView>(R.id.recyclerView).adapter as MoreAdapter
        // Only the first page loads at first: 20 of the 21 bills.
        assertTrue(settleUntil { adapter.list.size == 20 })
        val refresh = bills.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Setting the flag first means that seeing it turn false again proves the refresh
        // finished.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(settleUntil { !refresh.isRefreshing })
        assertEquals("the first page again, not the next one appended", 20, adapter.list.size)
    }

    @Test
    fun onlyAPaidTopUpIsListed() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        val body = RequestBody.create(MediaType.parse("application/json"), """{"item_id":1,"platform":"android"}""")
        // This creates an unpaid top-up order. The response is not read; the order is found later
        // through server.orders.
        OkHttpClient().newCall(Request.Builder().url("$base/api/v2/recharge/alipay").header("Authorization", "token ${user.token}").post(body).build()).execute()
        loginEarlier(base, "13800000001", "secret")

        val list = Robolectric.buildActivity(MyBillActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // The first non-empty adapter state is enough to check, since the only thing expected is
        // the placeholder.
        assertTrue(settleUntil { (list.adapter?.itemCount ?: 0) > 0 })
        // Exactly one Empty placeholder means the unpaid order produced no bill row.
        assertEquals(listOf(Empty::class.java), (list.adapter as MoreAdapter).list.map { it.javaClass })

        // single() also asserts that exactly one order exists. The pair's first value is the id
        // that markPaid takes.
        server.markPaid(server.orders(user.id).single().first)
        // A fresh activity is built because the first one does not reload on its own.
        val paid = Robolectric.buildActivity(MyBillActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // Position 0 must also have a view holder, so the bill is actually bound on screen and not
        // just held in the adapter.
        assertTrue("the paid top-up is listed", settleUntil {
            (paid.adapter as MoreAdapter?)?.list?.any { it is Bill } == true && paid.findViewHolderForAdapterPosition(0) != null
        })
    }
}
