/*
 * Runs the last registration screen under Robolectric against a backend server that each test
 * instance starts and stops after the test. The test first requests a verification code over HTTP
 * and starts the screen with that code. It feeds the screen an avatar through the album and crop
 * results, fills in name and gender, and submits. Finally it checks that the screen finishes and
 * that the main_config preferences hold the new user and a token that the server maps to that
 * user's id.
 */
package com.renrorel.german.ui.login

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.serve
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.utils.Param
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 1's last registration step: name, gender and avatar create the account at the server and log the new user in. */
@RunWith(RobolectricTestRunner::class)
class ImprovePersonalInfoActivityTest {

    private val server = BackendServer()
    /**
     * serve starts the server and returns the base that the code request below is built on.
     */
    private val base = serve(server)
    private val phone = "13800000009"

    @After
    fun stop() = server.stop()

    @Test
    fun completedProfileRegistersAndLogsIn() {
        // the code RegisterActivity had sent and checked
        OkHttpClient().newCall(Request.Builder().url("$base/api/v2/verification_codes")
            .post(FormBody.Builder().add("phone_number", phone).build()).build()).execute().close()
        // start() launches by intent, so a plain activity serves as its starter and the intent it
        // started is built into the screen.
        val starter = Robolectric.buildActivity(Activity::class.java).setup().get()
        // lastSmsCode reads the code the server made for the request above; !! fails if none was
        // sent.
        ImprovePersonalInfoActivity.start(starter, "86", phone, server.lastSmsCode(phone)!!, "secret1")
        val screen = Robolectric.buildActivity(ImprovePersonalInfoActivity::class.java, shadowOf(starter).nextStartedActivity).setup().get()

        // avatar: the album returns a picture, the crop screen its cropped file
        val picture = File(MyApp.instance.cacheDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.head_img_click_area).performClick()
        settle(100)
        // The album's result carries the picture's URI, and the crop screen started next gets the
        // file path under Param.FILE_PATH.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(Param.FILE_PATH, picture.path))

        screen.findViewById<EditText>(R.id.user_name).setText("Ada")
        screen.findViewById<View>(R.id.sexy).performClick()
        settle(100)
        // The gender menu is a DialogFragment tagged menuDialog; its list lives in the dialog's
        // window, not among the activity's views.
        val genders = (screen.supportFragmentManager.findFragmentByTag("menuDialog") as DialogFragment).dialog!!.findViewById<RecyclerView>(R.id.recyclerView)
        settle(100)
        // The first row of the menu picks a gender; the settle before it lets the list lay out its
        // rows.
        genders.getChildAt(0).performClick()
        screen.findViewById<View>(R.id.next_button).performClick()

        assertTrue("registered and closed", settleUntil { screen.isFinishing })
        val prefs = MyApp.instance.getSharedPreferences("main_config", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("user", "")!!.contains("Ada"))
        // The token preference is itself JSON. The server maps its token field back to a user id,
        // which must equal the stored user's id.
        val token = JSONObject(prefs.getString("token", "")!!).getString("token")
        assertEquals(server.userIdOf(token), JSONObject(prefs.getString("user", "")!!).getString("id"))
    }
}
