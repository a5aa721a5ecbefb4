/*
 * Background helpers that write bitmaps to files and fetch remote images for sharing, using the
 * bundled R.mipmap.icon_new whenever a load gives nothing.
 */
package com.renrorel.german.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.store.FileStore
import com.renrorel.german.utils.AudioFileSaver as BitmapSaver
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.safeGet as getOrNull
import com.bumptech.glide.Glide as GlideApp
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.renrorel.german.extension.mediaScan as scanMedia

/**
 * Writes the bitmap as JPEG at full quality on a new thread. The callback still fires on the main
 * thread, with the same file, when the write failed.
 */
fun Bitmap.saveSdcard(
    filePath: String,
    callback: FileCallback? = null,
    needRecycled: Boolean = true
) {
    Thread {
        val file = File(filePath)
        var bos: BufferedOutputStream? = null
        try {
            bos = BufferedOutputStream(FileOutputStream(file))
            this.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }
            // Recycling happens before the main-thread post, so a callback must not touch this
            // bitmap when needRecycled is true.
            if (needRecycled) {
                this.recycle()
            }
            Handler(Looper.getMainLooper()).post {
                FileUtils.scanMedia(file)
                callback?.onFileReady(file)
            }
        }
    }.start()
}

/**
 * Re-encodes as JPEG at quality 100, 90 and so on down to 50, until the file is at most maxSize
 * bytes (200 KB by default). If even quality 50 is too large, that last write stays on disk.
 */
fun Bitmap.compressToSdcard(
    filePath: String,
    callback: FileCallback? = null,
    maxSize: Int = 200 * 1024,
    needRecycled: Boolean = true
) {
    Thread {
        val file = File(filePath)
        var bos: BufferedOutputStream? = null
        try {
            var quality = 100
            // 每次降低 10 的质量，直到文件不超过 maxSize（最低 50）
            while (quality >= 50) {
                try {
                    bos = BufferedOutputStream(FileOutputStream(file))
                    this.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                    bos!!.flush()
                    quality -= 10
                    // Quality has already been lowered at this point. A 300 KB file at 100 and a
                    // 180 KB file at 90 leave the loop stopped with the quality-90 file.
                    if (file.length() <= maxSize) {
                        break
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }
            if (needRecycled) {
                this.recycle()
            }
            Handler(Looper.getMainLooper()).post {
                FileUtils.scanMedia(file)
                callback?.onFileReady(file)
            }
        }
    }.start()
}

/**
 * Returns PNG bytes of the image at this URL, requested through appendOssResize with a 32 dp size.
 * A null or empty URL, or a load that gives null, yields the icon instead.
 */
fun String?.downloadShareImg(): ByteArray {

    val bitmap =
        if (!this.isNullOrEmpty()) (GlideApp.with(MyApp.instance).asBitmap().load(
                ImageUrlUtils.appendOssResize(
                    this, dp2px(32f)
                )
            ).submit()).getOrNull() ?: BitmapFactory.decodeResource(
            MyApp.instance.resources,
            R.mipmap.icon_new
        )
        else BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
    val o = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, o)
    return o.toByteArray()
}

fun String?.downloadShareImgInFile( ): String {
    // The path is returned at once while the download and save run in a coroutine, so the file may
    // not exist yet when the caller reads it.
    val filePath = "${FileStore.cacheDir()}/${UUID.randomUUID()}.jpg"
    GlobalScope.launch {
        delay(0)
        val bmp = (GlideApp.with(MyApp.instance).asBitmap().load(this@downloadShareImgInFile).submit()).getOrNull()
            ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
        BitmapSaver.save(bmp, filePath)
    }
    return filePath
}
