package com.renrorel.german.ui.home.coterie.setting

import android.content.Intent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A space's member list in its default order. */
@RunWith(RobolectricTestRunner::class)
class CoterieUserListActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    /** A page with no members (here a space everyone left) ends the load; the empty page threw and the spinner stayed. */
    @Test
    fun anEmptyPageEndsTheLoad() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")
        server.db.spaces.getValue(id).members.clear()
        loginEarlier(base, "13800000001", "secret")
        val list = Robolectric.buildActivity(CoterieUserListActivity::class.java,
            Intent(MyApp.instance, CoterieUserListActivity::class.java).putExtra("identifier", id)).setup().get()
        assertTrue("the spinner stops", settleUntil { !list.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing })
    }
}
