/*
 * Drives the photo picker end to end under Robolectric. gallery puts real JPEG files into the
 * media store, and picker starts the picker from a bare caller activity through a builder call,
 * then rebuilds it from the intent the caller fired. Each test then taps cells and reads the
 * result the picker sets. A result from the picker's preview is handed back with receiveResult, as
 * the framework would on return. shows searches a view tree for a text, for messages that have no
 * fixed id.
 */
package com.renrorel.german.ui.common.photopicker

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.TestApp.screenshot
import com.renrorel.german.TestApp.settle
import com.renrorel.german.TestApp.settleUntil
import com.renrorel.german.ui.common.photopicker.data.PhotoBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's photo picker: a caller starts it through its builder, it lists the gallery's photos, the user ticks one
 * (in the grid or in a photo's preview) and confirms, and the caller gets the photo's path; a caller already holding
 * its most photos gets none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickPhotoActivityTest {

    /** Photos taken on the device: JPEG files in the camera folder, entered in the media store as the camera enters them. */
    private fun gallery(vararg names: String): List<String> = names.map { name ->
        val resolver = MyApp.instance.contentResolver
        // The row is inserted before any bytes are written, so the picture goes into the camera
        // folder the way a camera app adds it; a null uri fails the test at once through !!.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Camera/")
        })!!
        // Writes a small one-colour JPEG so the picker has a decodable image to show.
        resolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3C8DBC.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Reads back the DATA column, the file path the media store gave the picture; the picker
        // hands back this path, so the tests compare against it.
        resolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    }

    /** The picker [build] starts from a caller screen, once it shows its cells. */
    private fun picker(build: (Activity) -> Unit): Pair<PickPhotoActivity, RecyclerView> {
        // A plain activity acts as the caller; setup brings it to resumed so it can start
        // activities for result.
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        build(caller)
        // The builder's start or build must have called startActivityForResult; the request-code
        // check proves it was the photo request.
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(PhotoPickerKeys.REQUEST_PHOTO, started.requestCode)
        val picker = Robolectric.buildActivity(PickPhotoActivity::class.java, started.intent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // The gallery loads asynchronously, so this waits until the grid lays out a cell; the
        // extra settle lets the cells finish binding.
        assertTrue("the gallery is shown", settleUntil { grid.childCount > 0 })
        settle(300)
        return picker to grid
    }

    /**
     * Depth-first: true if this view is a TextView with exactly this text, or if any descendant
     * is; partial matches don't count.
     */
    private fun shows(v: View, text: String): Boolean =
        (v as? TextView)?.text?.toString() == text || (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true

    @Test
    fun ticksAPhotoAndReturnsItsPath() {
        val photos = gallery("IMG_1.jpg", "IMG_2.jpg")
        // as the chat screen starts it
        val (picker, grid) = picker { PhotoPicker2.PhotoPickerBuilder(it, "space").setMaxCount(9).setShowCamera(false).setSpanCount(4).start() }
        // With the camera cell turned off, the adapter holds exactly the two seeded photos.
        assertEquals("the photos, no camera cell", 2, grid.adapter!!.itemCount)

        // The second cell; its tag is the PhotoBean the adapter bound, which is read after
        // confirming to learn which path was ticked.
        val cell = grid.getChildAt(1)
        cell.findViewById<View>(R.id.selectLayoutContain).performClick()
        settle(300)
        screenshot(picker, "photo-picker")
        picker.findViewById<TextView>(R.id.tvSure).performClick()

        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val picked = (cell.tag as PhotoBean).path
        assertTrue(picked in photos)
        assertEquals(arrayListOf(picked), shadowOf(picker).resultIntent.getSerializableExtra(PhotoPickerKeys.EXTRA_PHOTOS))
    }

    @Test
    fun callerHoldingItsMostPhotosPicksNone() {
        gallery("IMG_3.jpg")
        // as the editor starts it with 50 photos already in the post (a camera cell first)
        val (picker, grid) = picker { PhotoPicker2.PhotoPickerBuilder(it, "space").setMaxCount(9).setMaxSize(50).setSelectedCount(50).setColumnCount(3).build() }

        // Child 1 is the one photo, after the camera cell at 0.
        grid.getChildAt(1).findViewById<View>(R.id.selectLayoutContain).performClick()
        settle(300)

        // The limit message is the string resource formatted with the max size, here "50".
        val told = String.format(picker.getString(R.string.pick_photo_size_limit), "50")
        assertTrue("the user is told", settleUntil(2000) { shows(picker.window.decorView, told) })
        assertFalse("nothing to confirm", picker.findViewById<TextView>(R.id.tvSure).isEnabled)
    }

    @Test
    fun picksAPhotoInItsPreview() {
        val (photo) = gallery("IMG_5.jpg")
        // as the editor starts it (a camera cell first; tapping a photo opens it large)
        val (picker, grid) = picker { PhotoPicker2.PhotoPickerBuilder(it, "space").setMaxCount(9).setMaxSize(50).setSelectedCount(0).setColumnCount(3).build() }
        // Tapping the cell body rather than its tick area starts the preview for result.
        grid.getChildAt(1).performClick()
        val started = shadowOf(picker).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(PickPhotoPreviewActivity::class.java, started.intent).setup().get()
        settle(300)

        // Ticks the photo in the preview, then confirms it, which sets RESULT_OK on the preview.
        preview.findViewById<View>(R.id.viewSelectClick).performClick()
        settle(300)
        preview.findViewById<View>(R.id.viewAddClick).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
        shadowOf(picker).receiveResult(started.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        assertTrue(picker.isFinishing)
        assertEquals(arrayListOf(photo), shadowOf(picker).resultIntent.getSerializableExtra(PhotoPickerKeys.EXTRA_PHOTOS))
    }
}
