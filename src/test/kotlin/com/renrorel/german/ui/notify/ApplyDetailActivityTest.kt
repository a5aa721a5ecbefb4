/*
 * Drives ApplyDetailActivity against a BackendServer built for each test. Each test seeds an
 * owner, an applicant, a question-mode space and one request, and logs one of the two users in. It
 * then starts the detail from a bare host activity and reads its RecyclerView rows. One test
 * approves the request and checks the applicant's role and that the screen closes; the other seeds
 * a reply from the applicant and checks that it is listed.
 */
package com.renrorel.german.ui.notify

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A join request's detail: the admin reads the applicant's answer to the space's question and approves it there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApplyDetailActivityTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, and
     * stop() ends it afterwards.
     */
    private val server = BackendServer()
    private val base = serve(server)

    @After
    fun stop() = server.stop()

    @Test
    fun theAdminReadsTheAnswerAndApproves() {
        val owner = server.seedUser("13800000002", "secret", "Bob")
        val applicant = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(owner.id, "Quiz", joinMode = "question", question = "Why German?")
        val apply = server.seedApply(space, applicant.id, "For work")
        loginEarlier(base, "13800000002", "secret")

        // ApplyDetailActivity.start needs a context to launch from. Robolectric records the intent
        // instead of starting it, so the detail is built from the intent taken off the host's
        // shadow.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ApplyDetailActivity.start(host, apply)
        val detail = Robolectric.buildActivity(ApplyDetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Looks in each attached row of the list for the view with this id and returns the first
        // found, or null while no row holds it yet.
        fun shown(id: Int) = list.children.mapNotNull { it.findViewById<View>(id) }.firstOrNull()
        assertTrue("the answer is shown", settleUntil { (shown(R.id.answer) as TextView?)?.text?.toString() == "For work" })
        assertTrue("the decision row is shown", settleUntil { shown(R.id.agree) != null })
        screenshot(detail, "apply-detail")
        shown(R.id.agree)!!.performClick()
        assertTrue("approved at the server", settleUntil { server.roleIn(space, applicant.id) == "member" })
        assertTrue("the detail closes", settleUntil { detail.isFinishing })
    }

    @Test
    fun theApplicantSeesHerOwnReply() {
        val owner = server.seedUser("13800000002", "secret", "Bob")
        val applicant = server.seedUser("13800000001", "secret", "Ada")
        val space = server.seedSpace(owner.id, "Quiz", joinMode = "question", question = "Why German?")
        val apply = server.seedApply(space, applicant.id, "For work")
        // The reply goes straight into the server's store, locked on server.db as the other tests
        // do when they write the store.
        synchronized(server.db) { server.db.applies.getValue(apply).replies.add(Triple(applicant.id, "Still waiting", 1.7e9)) }
        loginEarlier(base, "13800000001", "secret")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ApplyDetailActivity.start(host, apply)
        val detail = Robolectric.buildActivity(ApplyDetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("her reply is shown", settleUntil {
            // endsWith, so the check still passes if the row puts other text ahead of the reply.
            list.children.any { (it.findViewById<View>(R.id.text) as? TextView)?.text?.endsWith("Still waiting") == true } })
    }
}
