package com.renrorel.german.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.concurrent.thread
import kotlin.random.Random

/** The compression that fits the member card's picture to WeChat's thumbnail size (compressBitmapToBytes). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUtilsKtTest {

    @Test
    fun aPictureStillOverTheLimitAtTheLowestQualityComesBackAtThatQuality() {
        val random = Random(7)
        val noise = IntArray(600 * 600) { random.nextInt() or 0xFF000000.toInt() }
        val picture = Bitmap.createBitmap(noise, 600, 600, Bitmap.Config.ARGB_8888)
        var compressed: ByteArray? = null
        // on a thread of its own, so that a compression that never ends fails the test instead of hanging it
        thread(isDaemon = true) { compressed = compressBitmapToBytes(picture, 1) }.join(60_000)
        val bytes = compressed
        assertNotNull("the compression ends", bytes)
        assertTrue("over the 1 KB asked for, got ${bytes!!.size}", bytes.size > 1024)
        assertEquals(600, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }
}
