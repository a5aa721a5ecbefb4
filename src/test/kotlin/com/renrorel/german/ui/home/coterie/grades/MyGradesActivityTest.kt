package com.renrorel.german.ui.home.coterie.grades

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.utils.KeyConstants
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Levels: a member opens My level; its EXP rank page shows the member's own rank row above the ranks. */
@RunWith(RobolectricTestRunner::class)
class MyGradesActivityTest {

    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun myLevelShowsMyRankRow() {
        val ada = server.seedUser("13800000001", "secret", "Ada")
        val bob = server.seedUser("13800000002", "secret", "Bob")
        val space = server.seedSpace(ada.id, "German A1")
        server.seedMember(space, bob.id)
        loginEarlier(base, "13800000002", "secret")
        val screen = Robolectric.buildActivity(MyGradesActivity::class.java,
            Intent(MyApp.instance, MyGradesActivity::class.java).putExtra(KeyConstants.identifier(), space)).setup().get()
        val mine = { screen.findViewById<View>(R.id.meRank)?.takeIf { it.visibility == View.VISIBLE } }
        assertTrue("my rank row shows Bob", settleUntil { mine()?.let { texts(it).contains("Bob") } == true })
    }
}
