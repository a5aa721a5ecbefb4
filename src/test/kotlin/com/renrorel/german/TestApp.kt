/*
 * serve must run first: it starts the BackendServer and hands its base URL to pointApiAt, which
 * installs an edited first config entry in ConfigStore. Tests then seed the server and call
 * loginEarlier with that same base, which writes the session both to the "main_config" preferences
 * and to SessionStore. settle and settleUntil advance the main looper's fake clock in 50 ms slices
 * with real sleeps between them, so replies from real network threads can post back to the main
 * thread.
 */
package com.renrorel.german

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.gson.Gson
import com.renrorel.appconfig.AppConfig
import com.renrorel.appconfig.ConfigStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.login.UserInfo
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What the app's tests share: the backend stand-in on loopback with the app's API host pointed at it, a login made
 * earlier, letting the main looper and the app's background work run, and screenshots of the screens reached.
 */
object TestApp {

    /** Points the running config at the stand-in, as AppConfigActivity's custom API entry does. */
    fun pointApiAt(base: String) {
        val config = AppConfig.configList[0]
        config.domainParams.schema = "http"
        config.domainParams.apiHost = base.removePrefix("http://")
        ConfigStore.configInfo = config
    }

    /** Starts [server] and points the app at it. */
    fun serve(server: BackendServer): String = server.start().also { pointApiAt(it) }

    /** Logs in at the server and keeps the reply where the app keeps its session (a login made earlier). */
    fun loginEarlier(base: String, phone: String, password: String) {
        val body = FormBody.Builder().add("mobile[country_code]", "86").add("mobile[phone_number]", phone)
            .add("mobile[password]", password).build()
        val reply = OkHttpClient().newCall(Request.Builder().url("$base/api/v2/login").post(body).build()).execute()
        val json = reply.body()!!.string()
        val prefs = MyApp.instance.getSharedPreferences("main_config", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the screens built next see the session; "token" holds
        // the access_token object as JSON text, "user" the whole reply.
        prefs.edit().putString("user", json)
            .putString("token", JSONObject(json).getJSONObject("access_token").toString()).commit()
        // The session object keeps the preferences of the process's first application: it is told too, token first
        // (the user setter then only stores).
        val info = Gson().fromJson(json, UserInfo::class.java)
        SessionStore.token = info.access_token
        SessionStore.user = info
    }

    /** Runs the main looper for [ms] of its clock while the app's network threads get real time. */
    fun settle(ms: Long) {
        // Only whole slices run: 200 gives four, 120 gives two, and anything under 50 gives none,
        // leaving just the final idle.
        repeat((ms / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [done] holds, for at most [ms]; returns whether it held. */
    fun settleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        // done is checked before each 100 ms settle and once after, so the default 10 000 gives
        // 100 settles and 101 checks.
        var left = ms
        while (left > 0) {
            if (done()) return true
            settle(100)
            left -= 100
        }
        return done()
    }

    /** Saves the activity's window as target/screens/[name].png. */
    fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // A view not yet laid out has zero size, which createBitmap rejects, hence at least one
        // pixel on each side.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
