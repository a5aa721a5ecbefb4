/*
 * Opens the description editor the way the space settings do: seed and log in an owner, fill
 * SingleCoterieCache, then call launch from a bare Activity and build the editor from the intent
 * Robolectric recorded. The test then clicks the toolbar buttons in turn. It checks for the
 * "photoDialog" fragment tag and for the request the video button starts for a result.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.TestApp.loginEarlier
import com.renrorel.german.TestApp.pointApiAt
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.stub.backend.BackendServer
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.PickPhotoActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The space description's editor, as the space settings open it. */
@RunWith(RobolectricTestRunner::class)
class NewCoterieDescActivityTest {

    /** One server for the class: the app's request objects keep the API host they were first built with. */
    companion object {
        /**
         * Shared by every test of the class and stopped after the class.
         */
        private val server = BackendServer()
        private val base by lazy { server.start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Re-points the API host at this server before each test.
     */
    @Before
    fun point() = pointApiAt(base)

    /** Each toolbar button runs its own action: the picture button opens the photo menu, the video one the video picker (they ran italic and strike). */
    @Test
    fun theMediaButtonsOpenTheirPickers() {
        val owner = server.seedUser("13800000001", "secret", "Ada")
        val id = server.seedSpace(owner.id, "German A1")
        loginEarlier(base, "13800000001", "secret")
        var cached = false
        // launch is given the cached space below, so the cache must be filled first, or null would
        // be passed.
        SingleCoterieCache.fetchCoterie(id) { cached = true }
        assertTrue(settleUntil { cached })
        // A bare host activity whose only job is to capture the intent that launch starts.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewCoterieDescActivity.launch(from, SingleCoterieCache.getCoterie(id)?.space)
        val editor = Robolectric.buildActivity(NewCoterieDescActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        settle(300)
        // The paragraph click comes first, so the photoDialog tag is known to be absent before the
        // picture button is pressed.
        editor.findViewById<View>(R.id.paragraph_container).performClick()
        settle(200)
        assertNull("the paragraph button opens no picker", editor.supportFragmentManager.findFragmentByTag("photoDialog"))
        editor.findViewById<View>(R.id.image_container).performClick()
        assertTrue("the photo menu opens", settleUntil { editor.supportFragmentManager.findFragmentByTag("photoDialog") != null })
        editor.findViewById<View>(R.id.video_contain).performClick()
        // Holds both the intent and the request code of the activity the video button started for
        // a result.
        val picking = shadowOf(editor).nextStartedActivityForResult
        assertEquals(PickPhotoActivity::class.java.name, picking.intent.component?.className)
        assertEquals(PhotoPickerKeys.REQUEST_VIDEO, picking.requestCode)
    }
}
