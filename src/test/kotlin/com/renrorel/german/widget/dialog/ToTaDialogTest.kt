package com.renrorel.german.widget.dialog

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.config.ConfigRepository
import com.renrorel.german.ui.home.config.TipConfigStore
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 8, tip: a tip is paid with coins; a member with none is sent to recharge and nothing is tipped. */
@RunWith(RobolectricTestRunner::class)
class ToTaDialogTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    private fun shown(fm: FragmentManager, tag: String) = (fm.findFragmentByTag(tag) as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }

    @Test
    fun memberWithoutCoinsIsSentToRechargeInsteadOfTipping() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val id = server.seedSpace(ada.id, "German A1")
        server.seedMember(id, bob.id)
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        loginEarlier(base, "13800000002", "secret")
        ConfigRepository().loadConfig()
        assertTrue("the home screen's config (tip amounts) is in", settleUntil { TipConfigStore.getAmounts().value?.isNotEmpty() == true })
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        assertTrue("the topic loads", settleUntil { screen.topic != null })
        screen.findViewById<View>(R.id.tvFakeComment).performClick()
        assertTrue("the comment box opens", settleUntil { shown(screen.supportFragmentManager, "dialog") != null })
        val box = shown(screen.supportFragmentManager, "dialog")!!

        box.requireView().findViewById<View>(R.id.goToTa).performClick()
        assertTrue("the tip box opens", settleUntil { shown(box.childFragmentManager, "dialog") != null })
        val tip = shown(box.childFragmentManager, "dialog")!!
        settle(600)
        tip.requireView().findViewById<View>(R.id.btnToTaGo).performClick()
        assertTrue("the payment opens", settleUntil { shown(tip.childFragmentManager, "ToTa_Pay") != null })
        val pay = shown(tip.childFragmentManager, "ToTa_Pay")!!
        settle(600)
        pay.requireView().findViewById<View>(R.id.payDialogOk).performClick()

        assertTrue("the recharge opens", settleUntil { tip.childFragmentManager.findFragmentByTag("rechargeDialog") != null })
        assertEquals(emptyList<Int>(), server.tipsOn(topic))
    }
}
