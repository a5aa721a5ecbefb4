package com.renrorel.german.widget

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.MyApp
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import java.lang.ref.SoftReference
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The top toast: shown over the top activity, it slides in, stays for its display time and goes. */
@RunWith(RobolectricTestRunner::class)
class NewToastTest {

    /** show() puts the toast in the top activity's window, and the toast takes itself off after its display time. */
    @Test
    fun showPutsTheToastOnScreenThenRemovesIt() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        MyApp.instance.topActivity = SoftReference<Activity>(host)
        val toast = NewToast()
        val view = NewToast::class.java.getDeclaredField("rootView").apply { isAccessible = true }.get(toast) as View
        toast.show()
        settle(100)
        assertTrue("the toast is on screen", view.isAttachedToWindow)
        assertTrue("the toast goes after its display time", settleUntil(5000) { !view.isAttachedToWindow })
    }
}
