package com.renrorel.german.ui.home.coterie.grades

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.stub.backend.gainExp
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.MoreAdapter
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Levels: the EXP ranks of a space, this week's and the total, each led by the member who has most of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpRankWrapFragmentTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun weeklyAndTotalRanksAreLedByTheirMostExperiencedMember() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val cleo = server.seedUser("13800000003", "secret", "Cleo")
        server.seedUser("13800000004", "secret", "Dan")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        server.seedMember(space, cleo.id)
        synchronized(server.db) {
            val s = server.db.spaces.getValue(space)
            s.members.getValue(bob.id).experiences = 400 // earned before this week
            gainExp(server.db, s, cleo.id, "sign_in", 30)
        }
        loginEarlier(base, "13800000004", "secret")

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val ranks = ExpRankWrapFragment.newInstance(space)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ranks).commitNow()
        fun leader(tab: Int): String? = ranks.childFragmentManager.fragments.filterIsInstance<ExpRankFragment>()
            .firstOrNull { it.arguments?.getString("name") == MyApp.instance.getString(tab) }
            ?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { (it.adapter as? MoreAdapter)?.list }
            ?.filterIsInstance<UserInfo>()?.firstOrNull { it.index == 1 }?.nickname
        assertTrue("this week Cleo leads, got ${leader(R.string.punch_week_rank)}", settleUntil { leader(R.string.punch_week_rank) == "Cleo" })
        assertTrue("in total Bob leads, got ${leader(R.string.punch_total_rank)}", settleUntil { leader(R.string.punch_total_rank) == "Bob" })
    }
}
