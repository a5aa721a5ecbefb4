package com.renrorel.german.ui.home.coterie.setting

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.MoreAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

    /** The member list of space [id], once its first page is in. */
    private fun memberList(id: String): CoterieUserListActivity {
        val list = Robolectric.buildActivity(CoterieUserListActivity::class.java,
            Intent(MyApp.instance, CoterieUserListActivity::class.java).putExtra("identifier", id)).setup().get()
        assertTrue("the spinner stops", settleUntil { !list.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing })
        return list
    }

    /** A page that starts and ends with co-admins (the server lists the owner between them) shows all its users; the co-admins' page showed none. */
    @Test
    fun aPageOfCoAdminsShowsThem() {
        val owner = server.seedUser("13800000011", "secret", "Ada")
        val ben = server.seedUser("13800000012", "secret", "Ben")
        val cleo = server.seedUser("13800000013", "secret", "Cleo")
        val id = server.seedSpace(owner.id, "German B1")
        server.seedMember(id, ben.id, "co_admin")
        server.seedMember(id, cleo.id, "co_admin")
        synchronized(server.db) { server.db.spaces.getValue(id).members.let { it.getValue(ben.id).joinedTs = 3.0; it.getValue(owner.id).joinedTs = 2.0; it.getValue(cleo.id).joinedTs = 1.0 } }
        loginEarlier(base, "13800000011", "secret")
        val list = memberList(id)
        val shown = (list.findViewById<RecyclerView>(R.id.recyclerView).adapter as MoreAdapter).list.filterIsInstance<UserInfo>().map { it.id }
        assertEquals(listOf(ben.id, owner.id, cleo.id), shown)
    }

    /** The member list can't be reached (the network is down): the spinner stops. */
    @Test
    fun aFailedLoadStopsTheSpinner() {
        val owner = server.seedUser("13800000021", "secret", "Dora")
        val id = server.seedSpace(owner.id, "German C1")
        loginEarlier(base, "13800000021", "secret")
        server.stop()
        try {
            memberList(id)
        } finally {
            server.start()
        }
    }
}
