package com.renrorel.german.share

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.KeyConstants
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    /** Job 16, share: from a topic's page, a member opens the topic's share menu and copies the link the server made for it. */
    @Test
    fun memberCopiesTheTopicsShareLink() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(ada.id, "German A1")
        val topic = server.seedTopic(id, ada.id, "Dativ", "mit, nach, aus")
        loginEarlier(base, "13800000001", "secret")
        val intent = Intent(MyApp.instance, CoterieDetailActivity::class.java)
            .putExtra(KeyConstants.identifier, id).putExtra(KeyConstants.topicId, topic)
        val screen = Robolectric.buildActivity(CoterieDetailActivity::class.java, intent).setup().get()
        assertTrue("the topic loads", settleUntil { screen.topic != null })

        screen.findViewById<View>(R.id.llShare).performClick()
        assertTrue("the share menu opens", settleUntil { ShadowDialog.getLatestDialog() is ShareDialog })
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView2)
        settle(300)
        val copy = (rows.adapter as MoreAdapter).list.indexOfFirst { (it as CommonSharePlatform).shareTo == "COPY_URL" }
        rows.findViewHolderForAdapterPosition(copy)!!.itemView.performClick()

        val clip = MyApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("$base/share/$id/topics/$topic", clip.text.toString())
    }
}
