/*
 * Inflates every layout file of the app into a themed AppCompatActivity and fails with the list of
 * names that threw. The names come from the res/layout folder beside the merged manifest, whose
 * path the test config properties give. Layouts that libraries add to R are therefore not tried.
 */
package com.renrorel.german

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/** Every layout of the app inflates in a screen with the app's theme: the custom views each names build from it. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflates() {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so the activity and all later inflations use AppTheme.
        val activity = screen.get().apply { setTheme(R.style.AppTheme) }
        screen.setup()
        // The app's own layouts (R also holds its libraries'): those beside the manifest the build hands Robolectric.
        val config = Properties().apply { load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) }
        // Each file name without its .xml suffix must match a field of R.layout.
        val names = File(config.getProperty("android_merged_manifest")).resolveSibling("res/layout").list()!!.map { it.removeSuffix(".xml") }
        val failed = names.filterNot { name ->
            val id = R.layout::class.java.getField(name).getInt(null)
            // Inflating into a fresh FrameLayout with attachToRoot true also lets layouts whose
            // root is a merge tag inflate.
            runCatching { LayoutInflater.from(activity).inflate(id, FrameLayout(activity), true) }.also {
                // The next layout's <fragment> tags may reuse these ids.
                activity.supportFragmentManager.run { fragments.forEach { beginTransaction().remove(it).commitNow() } }
            }.isSuccess
        }
        // Comparing with an empty list puts every failing layout name in the failure message.
        assertEquals(emptyList<String>(), failed)
    }
}
