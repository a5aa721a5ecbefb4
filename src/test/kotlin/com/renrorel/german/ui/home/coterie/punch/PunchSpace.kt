/*
 * Test fixture that seeds the stub backend and drives it over HTTP as the app's users would. Its
 * property initializers run from top to bottom, so the users, the space and the activity exist
 * before bobsNote and the init block post their check-ins, in this order: Bob today, Bob
 * yesterday, Cy today. openAs signs a seeded phone in on the app's side and returns the activity
 * as the app fetches it. The companion's started and texts are shared by the screen tests to
 * launch a screen from its start helper and to read every text it draws.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrorel.german.MyApp
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.Token
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A space of Ada (owner) with members Bob and Cy, whose check-in activity "Daily words" (missed days may be filled)
 * has today's subject "Der Apfel"; Bob checked in today and yesterday, Cy today.
 */
class PunchSpace(private val server: BackendServer, private val base: String) {
    val ada = server.seedUser("13800000001", "secret", "Ada")
    val bob = server.seedUser("13800000002", "secret", "Bob")
    val cy = server.seedUser("13800000003", "secret", "Cy")
    val id = server.seedSpace(ada.id, "German A1").also { server.seedMember(it, bob.id); server.seedMember(it, cy.id) }
    /** Created as the app's check-in form sends it: all day, from now on, late check-ins allowed, admins ranked. */
    val activityId: String = PunchRequestModel(id, "1", "0", "1", "1", "0", "0", "1", "Daily words").let {
        // Fields set after construction add the first subject's title and body to the creation
        // request.
        it.fillType = "-1"; it.subjectTitle = "Der Apfel"; it.body = "Ein Satz mit Apfel"
        // Gson turns the model into the JSON body, and the server's reply gives the new activity's
        // id.
        post(ada.token, "v2/$id/activities", Gson().toJsonTree(it).asJsonObject).get("id").asString
    }

    /**
     * Unix seconds of the same moment a day ago, as a string, in the form the check-in and subject
     * calls take for a date.
     */
    val yesterday = (System.currentTimeMillis() / 1000 - 86_400).toString()
    /**
     * Declared after activityId, because checkIn needs both id and activityId set when it runs.
     */
    val bobsNote: String = checkIn(bob.token, "Bob: Ich esse einen Apfel").get("id").asString

    init {
        checkIn(bob.token, "Bob: Der Apfel war rot", yesterday)
        checkIn(cy.token, "Cy: Der Apfel ist gruen")
    }

    /**
     * Without date, the dakaDate property is added with a null value.
     */
    fun checkIn(token: String, text: String, date: String? = null) = post(token, "v2/$id/activities/$activityId/check_in_notes",
        JsonObject().apply { addProperty("body", text); addProperty("dakaDate", date) })

    /** Calls the server as the holder of [token] would. */
    fun post(token: String, path: String, body: JsonObject): JsonObject {
        // Every call is a POST to base + "/api/" + path, carrying the user's token in the header
        // as "token <token>".
        val request = Request.Builder().url("$base/api/$path").header("Authorization", "token $token")
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()
        // The call runs synchronously on the calling thread; use closes the response, and the body
        // must parse as a JSON object.
        return OkHttpClient().newCall(request).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject }
    }

    /** Logs [phone] in, caches the space as opening it does, and returns the activity as the app reads it. */
    fun openAs(phone: String): SpaceActivity {
        // Each call signs the phone in again, so the last openAs decides whose session the app
        // uses.
        loginEarlier(base, phone, "secret")
        // SessionStore keeps the first test's preferences: hand it this test's token as a login does.
        SessionStore.token = Gson().fromJson(MyApp.instance.getSharedPreferences("main_config", 0).getString("token", null), Token::class.java)
        var cached = false
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        return SpaceActivityRequest.fetchSpaceActivity(id).blockingFirst().body()!!
    }

    companion object {
        /** Runs [start] from a plain screen and builds the screen it started. */
        fun <T : Activity> started(type: Class<T>, start: (Activity) -> Unit): T {
            // A bare Activity serves as the host, so only the start helper's own intent gets
            // recorded.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            start(host)
            // nextStartedActivity takes the recorded intent, so a second started call never sees
            // this one.
            val intent: Intent = shadowOf(host).nextStartedActivity
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        /**
         * Flattens the text of every TextView under v, in drawing order.
         */
        fun texts(v: View): List<String> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
    }
}
