package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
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
import org.robolectric.Shadows.shadowOf

/** The member picker (here the co-admin one of the space settings). */
@RunWith(RobolectricTestRunner::class)
class UserSelectActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        private val server = BackendServer()
        private val base by lazy { server.start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    @Before
    fun point() = pointApiAt(base)

    /** The member list can't be reached (the network is down): the spinner stops, as it held every touch of the list. */
    @Test
    fun aFailedLoadStopsTheSpinner() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        var cached = false
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        server.stop()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserSelectActivity.start(from, id, null, UserSelectActivity.coAdminType)
        val picker = Robolectric.buildActivity(UserSelectActivity::class.java, shadowOf(from).nextStartedActivityForResult.intent).setup().get()
        assertTrue("the spinner stops", settleUntil { !picker.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing })
    }
}
