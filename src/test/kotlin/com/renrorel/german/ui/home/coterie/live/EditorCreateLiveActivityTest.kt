/*
 * Opens the live text editor, with the JSON text of an empty array as its EDIT extra, and checks
 * that clicking the picture container adds a fragment tagged photoDialog to the activity's
 * fragment manager.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Intent
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.settleUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The live text editor: its picture button opens the photo menu (it ran italic). */
@RunWith(RobolectricTestRunner::class)
class EditorCreateLiveActivityTest {

    @Test
    fun pictureButtonOpensThePhotoMenu() {
        val intent = Intent(MyApp.instance, EditorCreateLiveActivity::class.java).putExtra("EDIT", "[]")
        val editor = Robolectric.buildActivity(EditorCreateLiveActivity::class.java, intent).setup().get()
        editor.findViewById<View>(R.id.image_container).performClick()
        assertTrue("the photo menu opens", settleUntil { editor.supportFragmentManager.findFragmentByTag("photoDialog") != null })
    }
}
