/*
 * Sends KoalaRequest posts to an in-process BackendServer under Robolectric and checks what
 * reaches the listener. send builds the request with the form from login, fires executePost, and
 * then idles the main looper every 20 ms until the listener has stored a reply or 10 seconds pass.
 * One test logs in with the seeded password and expects status 200 and a parsed nickname and
 * token. The other uses a wrong password and expects no parsed object, status 422, and an error
 * body.
 */
package com.calnonex.koala.koalahttp

import android.os.Looper
import com.calnonex.koala.request.BaseRequest
import com.renrorel.german.stub.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KoalaRequestTest {

    class Token { var token: String = "" }
    class LoginReply { var nickname: String = ""; var access_token: Token? = null }

    private val server = BackendServer()
    /**
     * JUnit builds one instance per test, so each test starts its own server here and stop shuts
     * it down afterwards.
     */
    private val base = server.start()

    @After
    fun stop() = server.stop()

    private fun send(request: BaseRequest): Triple<LoginReply?, Int, String> {
        var reply: Triple<LoginReply?, Int, String>? = null
        KoalaRequest.RequestBuilder()
            .setRequest(request)
            .setListener(object : KoalaTaskListener<LoginReply, BaseRequest>() {
                override fun onResponse(o: LoginReply?, r: BaseRequest, code: Int, body: String) {
                    // Captures the parsed object, status code and raw body together, so a refused
                    // request can still be inspected.
                    reply = Triple(o, code, body)
                }
            })
            .build()
            .executePost()
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (reply == null && System.nanoTime() < deadline) {
            // Idling the main looper runs the callbacks queued on it, including the one that fills
            // reply.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // If nothing arrived before the deadline, reply is still null and the !! throws, which
        // fails the test.
        return reply!!
    }

    /**
     * The form uses bracketed keys for the country code, phone number and password; only the
     * password varies between tests.
     */
    private fun login(password: String) = BaseRequest("$base/api/v2/login").apply {
        AddParam("mobile[country_code]", "86")
        AddParam("mobile[phone_number]", "13800000001")
        AddParam("mobile[password]", password)
    }

    @Test
    fun postedFormReachesTheServerAndItsReplyIsParsed() {
        val user = server.seedUser("13800000001", "secret", "Ada")
        val (reply, code, _) = send(login("secret"))
        assertEquals(200, code)
        assertEquals("Ada", reply!!.nickname)
        // Both the token the server issued and the seeded user's id must be non-empty.
        assert(reply.access_token!!.token.isNotEmpty() && user.id.isNotEmpty())
    }

    @Test
    fun refusedRequestGivesNoResultButTheStatusAndBody() {
        server.seedUser("13800000001", "secret", "Ada")
        val (reply, code, body) = send(login("wrong"))
        // A refused login gives no parsed object, but the status code and raw body still reach the
        // listener.
        assertNull(reply)
        assertEquals(422, code)
        assert(body.contains("invalid_password"))
    }
}
