package com.renrorel.utils

import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope as activityScope
import com.renrorel.german.TestApp.settle
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A view's coroutines run in its activity's lifecycle, also when the view's context wraps the activity (a themed view, a dialog's view). */
@RunWith(RobolectricTestRunner::class)
class ViewLifecycleUtilsTest {

    private fun themedView(host: AppCompatActivity) = View(ContextThemeWrapper(host, android.R.style.Theme_DeviceDefault))

    /** A themed view's lifecycleScope is its activity's. */
    @Test
    fun aThemedViewsScopeIsItsActivitys() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertSame(host.activityScope, themedView(host).lifecycleScope)
    }

    /** launch on a themed view runs its block. */
    @Test
    fun launchOnAThemedViewRunsItsBlock() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var ran = false
        themedView(host).launch { ran = true }
        settle(100)
        assertTrue("the block runs", ran)
    }
}
