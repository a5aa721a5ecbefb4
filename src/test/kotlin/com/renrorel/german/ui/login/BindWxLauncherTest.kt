package com.renrorel.german.ui.login

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.proxy.startBindWx
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bind screen, opened with a phone number, code and password: only this app's screen may receive them. */
@RunWith(RobolectricTestRunner::class)
class BindWxLauncherTest {

    @Test
    fun theBindScreenIsOpenedInsideTheApp() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.startBindWx("86", "13800000001", "1234", "secret")
        val started = shadowOf(host).nextStartedActivity
        assertEquals(host.packageName, started.`package`)
        assertEquals(BindWXActivity::class.java.name, started.resolveActivity(host.packageManager).className)
    }
}
