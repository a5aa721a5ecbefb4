/*
 * Saves and opens files for the app. Images are fetched through Glide and copied to a target path.
 * Raw audio bytes are written into an attachment directory, and bitmaps are written as JPEG,
 * followed by a media scan on the main thread. It also launches a viewer for a local file and
 * starts an asynchronous HTTP download. The short functions at the top are aliases that forward to
 * these.
 */
package com.renrorel.german.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.extension.string
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.editor.EditorFileUtils
import com.calnonex.koala.koalahttp.HttpClientManager as OkHttpUtils
import okhttp3.Callback
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object AudioFileSaver {
    /*
     * The callers' names for the functions below.
     */
    fun save(currentPath: String) = saveImage(currentPath)
    fun saveFile(currentPath: String) = saveImage(currentPath)
    fun saveAudio(buffer: ByteArray, attr: AttachmentAudio): File = writeAudioToCache(buffer, attr)
    fun download(url: String, callback: Callback) = enqueueRequest(url, callback)
    fun saveBitmap(bitmap: Bitmap, path: String, complete: () -> Unit = {}) = saveBitmapAsJpeg(bitmap, path, complete)
    fun save(bitmap: Bitmap, path: String) = saveBitmapAsJpeg(bitmap, path)

    /**
     * If a regular file already exists at currentPath, success is reported without any copy.
     * Otherwise Glide loads currentPath into a local file, and SaveImageTarget copies it back to
     * the same path.
     */
    fun saveImage(currentPath: String) {
        val destinationFile = File(currentPath)
        if (destinationFile.exists() && destinationFile.isFile) {
            ToastUtils.showToast(string(R.string.photo_save_succeed))
        } else {
            // This returns before the load completes; the success toast comes later from
            // copyToGallery.
            Glide.with(MyApp.instance).asFile().load(currentPath).into(SaveImageTarget(currentPath))
        }
    }

    fun openFile(file: File, context: Context) {
        val intent = Intent("android.intent.action.VIEW")
        intent.addCategory("android.intent.category.DEFAULT")
        var mimeType = EditorFileUtils.getMimeType(file.absolutePath)
        if (mimeType.isEmpty()) mimeType = "*/*"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                    FileProvider.getUriForFile(context,
                            "com.renrorel.german",
                            file),
                    mimeType)
        } else {
            intent.setDataAndType(
                    Uri.fromFile(file), mimeType)
        }
        // If no installed app handles the type, startActivity throws, and an error toast is shown
        // instead.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showToast(context, string(context, R.string.open_file_error))
        }
    }

    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    fun writeAudioToCache(buffer: ByteArray, attr: AttachmentAudio): File {
        // The name is URL-encoded so that separators cannot create subdirectories. For example, "a
        // b/c.mp3" becomes "a+b%2Fc.mp3". writeBytes replaces any existing file with that name.
        val cacheFile = File(FileStore.attachmentDir(attr), URLEncoder.encode(attr.filename, "UTF-8"))
        cacheFile.writeBytes(buffer)
        return cacheFile
    }

    fun enqueueRequest(url: String, callback: Callback) {
        // enqueue returns at once; OkHttp runs the callback on its own worker thread, not the main
        // thread.
        val request = Request.Builder().url(url).header(FileIconColors.headerName, FileIconColors.headerValue).build()
        OkHttpUtils.getInstance().longClient.newCall(request).enqueue(callback)
    }

    fun saveBitmapAsJpeg(bitmap: Bitmap, path: String, complete: () -> Unit = {}) {
        val file = File(path)
        var bos: BufferedOutputStream? = null
        try {
            bos = BufferedOutputStream(FileOutputStream(file))
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }

            // This runs in finally, so the media scan and complete() are posted even when writing
            // failed. complete() only means the attempt has finished.
            Handler(Looper.getMainLooper()).post {
                FileUtils.scanMedia(file)
                complete()
            }
        }

    }

    private fun copyToGallery(file: File, path: String) {
        try {
            // Only FileNotFoundException is caught here, and the toast is shown only after the
            // copy returns.
            FileUtils.copyFileToSavePath(file, path)
            ToastUtils.showToast(string(R.string.photo_save_succeed))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Receives the file Glide downloaded or cached and copies it to path; only onResourceReady is
     * handled.
     */
    private class SaveImageTarget internal constructor(private val path: String) : SimpleTarget<File>() {

        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            copyToGallery(resource, path)
        }
    }

}
