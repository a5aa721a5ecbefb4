/*
 * Follows a paid join through to a WeChat order and a cancelled answer. The test seeds a pay-kind
 * space with a fee of 0.50, logs Ada in and builds the preview from the API's enter response. It
 * goes through join and the pay dialog until the server holds an order. It then stops the preview
 * and starts WXPayEntryActivity with a cancel answer. Finally it checks that the activity finishes
 * and that one PayResultEvent with that code arrived on EventBus. After resuming, the preview must
 * offer payment again, the order must stay unpaid and Ada must stay outside the space.
 */
package com.renrorel.german.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * WeChat's answer to a payment the app started: the join fee of a paid space that the coins do not settle goes to
 * WeChat; WeChat comes back through WXPayEntryActivity, which tells the app WeChat's code. A cancelled payment
 * leaves the order unpaid and the user outside the space.
 */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {

    private val server = BackendServer()
    private val base = serve(server)
    /**
     * Filled by payResult while this instance is registered on the default EventBus.
     */
    private val answers = mutableListOf<PayResultEvent>()

    @Subscribe
    fun payResult(event: PayResultEvent) {
        answers.add(event)
    }

    @After
    fun stop() {
        // Unregistered so the shared default EventBus keeps no reference to this test instance
        // after it ends.
        EventBus.getDefault().unregister(this)
        server.stop()
    }

    /** WeChat's answer as WeChat sends it: the response's own bundle, with the sender's package, token and checksum the SDK checks. */
    private fun weChatAnswer(resp: PayResp): Intent {
        // The response writes its own fields into the bundle, which then becomes the intent's
        // extras.
        val extras = Bundle().also { resp.toBundle(it) }
        return Intent(MyApp.instance, WXPayEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, Build.SDK_INT, "com.tencent.mm"))
    }

    @Test
    fun aCancelledWeChatPaymentLeavesTheFeeUnpaid() {
        val owner = server.seedUser("13800000002", "secret", "Bob")
        val me = server.seedUser("13800000001", "secret", "Ada")
        // a fee below one coin: the pay dialog's coins cover none of it, the server asks WeChat for all of it
        val space = server.seedSpace(owner.id, "Paid", kind = "pay")
        // The fee is written straight into the stored space after seeding.
        server.db.spaces.getValue(space).feeAmount = "0.50"
        loginEarlier(base, "13800000001", "secret")
        // Registered just before the flow that is expected to post the event.
        EventBus.getDefault().register(this)

        val enter = OkHttpClient().newCall(Request.Builder().url("$base/api/v1/spaces/$space/enter").build()).execute().body()!!.string()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The preview is built from the enter response parsed as CoterieDetailResponse.
        NewCoteriePreviewActivity.start(host, Gson().fromJson(enter, CoterieDetailResponse::class.java))
        val controller = Robolectric.buildActivity(NewCoteriePreviewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val preview = controller.get()
        val join = preview.findViewById<TextView>(R.id.joinSpace)
        // The join button gets its listener only after the preview has loaded; performClick on a
        // view with no listener does nothing.
        assertTrue(settleUntil { join.hasOnClickListeners() })
        join.performClick()
        assertTrue(settleUntil { preview.supportFragmentManager.findFragmentByTag("payDialog") != null })
        val ok = (preview.supportFragmentManager.findFragmentByTag("payDialog") as DialogFragment).requireView().findViewById<TextView>(R.id.payDialogOk)
        assertTrue(settleUntil { ok.text.toString() == preview.getString(R.string.pay_dialog_config) })
        ok.performClick()
        // The order appearing on the server marks the point where the app hands over to WeChat.
        assertTrue("a WeChat order waits", settleUntil { server.orders(me.id).isNotEmpty() })

        // WeChat opens over the preview and answers: the user cancelled
        controller.pause().stop()
        val answer = Robolectric.buildActivity(WXPayEntryActivity::class.java,
            weChatAnswer(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })).setup().get()
        // The entry activity has already finished within the setup that delivered the answer.
        assertTrue(answer.isFinishing)
        assertEquals(listOf(BaseResp.ErrCode.ERR_USER_CANCEL), answers.map { it.errCode })
        // The preview comes back to the front, as it would after WeChat closes.
        controller.restart().resume()

        // The label returning to pay_to_join shows the preview is offering payment again.
        assertTrue(settleUntil { join.text.toString() == preview.getString(R.string.pay_to_join) })
        assertFalse(preview.isFinishing)
        // There is exactly one order, and its status is still "payment".
        assertEquals("payment", server.orders(me.id).single().second)
        assertNull(server.roleIn(space, me.id))
    }
}
