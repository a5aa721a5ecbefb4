/*
 * Top-level Android helpers for the app. They cover screen and device queries, SharedPreferences
 * access through one preferences file, resolving picked media URIs to paths, image compression,
 * keyboard and status-bar control, deep-link URL parsing, login gating and number formatting. The
 * link parsers build UrlMatcher chains against the hosts from hostArray and read ids from path or
 * query parameters. They return null unless every required value is present and isEmptyIdentifier
 * accepts the identifier, and getUrlType tries several of them in a fixed order. getAlbumPhotoPath
 * falls back from getDataColumn to copyUriToCacheFile, and the compression helpers share
 * calculateInSampleSize and step-down JPEG quality loops. Shared state is small: the last accepted
 * click time behind isRapidClick, the device id cached in preferences, and login data read from
 * SessionStore.
 */
@file:JvmName("AppUtilsKt")

package com.renrorel.german.utils

import com.renrorel.german.getTopActivity
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.FutureTarget
import com.dianping.logan.Logan
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isDarkMode
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.findActivity as toActivity
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.live.LiveChatTextMessageHolder
import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.german.ui.im.ImConversationViewModel
import com.renrorel.german.ui.login.BindPhoneActivity
import com.renrorel.german.ui.login.LoginActivity
import com.renrorel.german.store.SessionStore
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.RequestBody
import android.net.ConnectivityManager
import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.model.Error
import java.text.NumberFormat
import java.math.RoundingMode
import com.renrorel.german.model.ErrorDetail
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.utils.RequestCodes as RC

private val EMPTY_STRING = ""

private var activityRef: SoftReference<Activity> = SoftReference(null)

fun Context.screenHeight(): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dm = wm.defaultDisplay
    return dm.height
}

fun Context.screenWidth(): Int {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dm = wm.defaultDisplay
    return dm.width
}

/**
 * Chooses between two display heights by status bar height. When the status_bar_height resource is
 * taller than 24 dp, it returns the real size from getRealSize; otherwise it returns
 * screenHeight(). For example, a 32 dp status bar takes the real-size branch, and a bar of exactly
 * 24 dp does not, because the comparison is strict.
 */
fun Context.newScreenHeight(): Int {
    val statusHeight = statusBarHeight()
    return if (statusHeight > dp2px(24f)) {
        val point = Point()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(point)
        point.y
    } else {
        screenHeight()
    }
}

/**
 * Looks up the platform dimension by name. getIdentifier returns 0 when the resource is absent, so
 * the result is then 0 pixels rather than an exception.
 */
fun Context.statusBarHeight(): Int {
    var height = 0
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        height = resources.getDimensionPixelSize(resourceId)
    }
    return height
}

/**
 * Only produces output when AppConfig.isLogEnabled() holds, because it logs through
 * logErrorDefaultTag.
 */
fun logScreenMetrics() {
    val windowManager = MyApp.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    val density = dm.density

    val screenWidth3 = dm.widthPixels
    val screenHeight3 = dm.heightPixels

    ("dpi = ${dm.densityDpi} density = $density " +
            "width3 = $screenWidth3 height3 = $screenHeight3").logErrorDefaultTag()
}


/**
 * Every preference helper below reads and writes the single file named by AppConfig.getSpName(),
 * so keys from all callers share one namespace. The edit extension applies changes asynchronously,
 * because by default it calls apply rather than commit.
 */
fun Context.putString(key: String, value: String) {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    sp.edit { putString(key, value) }
}

/**
 * The value is nullable only in the signature. A null hits !! and throws NullPointerException
 * before anything is written; putInt behaves the same way.
 */
fun Context.putBoolean(key: String, value: Boolean?) {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    sp.edit { putBoolean(key, value!!) }
}

fun Context.putInt(key: String, value: Int?) {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    sp.edit { putInt(key, value!!) }
}

/**
 * A missing key or a stored null both fall back to defaultValue, so the result is never null.
 */
fun Context.getString(key: String, defaultValue: String): String {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    return sp.getString(key, defaultValue) ?: defaultValue
}

/**
 * defValue must be non-null despite its type, or !! throws. A key stored under another type makes
 * SharedPreferences throw ClassCastException.
 */
fun Context.getBoolean(key: String, defValue: Boolean?): Boolean {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    return sp.getBoolean(key, defValue!!)
}

/**
 * The return type is nullable, but after !! the method never actually returns null.
 */
fun Context.getInteger(key: String, defValue: Int?): Int? {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    return sp.getInt(key, defValue!!)
}


/**
 * Removes every key in the shared preferences file, including the device id cached by deviceId().
 * The next deviceId() call therefore derives and stores an id again.
 */
fun Context.clearContextSP() {
    getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE).edit { clear() }
}


/**
 * Resolves a picker or content URI to a filesystem path. It tries document-provider URIs first
 * (external storage, downloads, media), then other content URIs, then file URIs; any other scheme,
 * and any branch that finds nothing, yields an empty string. When the provider exposes no data
 * column, the content is copied into cacheDir and the path of that copy is returned, so callers
 * may receive a duplicate rather than the original location.
 */
@Suppress("NAME_SHADOWING")
fun Context.getAlbumPhotoPath(uri: Uri): String {
    var path = ""

    // DocumentProvider
    if(Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(this, uri)) {
        if(isExternalStorageDocument(uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // External storage document ids have the form "primary:DCIM/a.jpg": splitting on ':'
            // gives the volume type and the path relative to it. Only the primary volume is
            // mapped, under Environment.getExternalStorageDirectory(); other volumes leave the
            // path empty.
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val type = split[0]
            if(type.equals("primary",ignoreCase = true)) {
                path = Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            }

        } else if(isDownloadsDocument(uri)) {
            val id: String = DocumentsContract.getDocumentId(uri)

            // A downloads id such as "raw:/storage/emulated/0/Download/a.pdf" already carries an
            // absolute path, which is returned directly without any query.
            if (id.isNotEmpty() && id.startsWith("raw:")) {
                return id.replaceFirst("raw:", "")
            }

            var displayName = ""
            var mimeType = ""

            // The display name and MIME type are only needed to name a cache copy later. Any
            // failure in this query leaves them empty and is only printed.
            try {
                mimeType = contentResolver.getType(uri) ?: ""
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor.moveToFirst()
                    displayName = cursor.getString(nameIndex)
                    cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A numeric id is rebuilt as a public_downloads content URI. A non-numeric id makes
            // toLong throw NumberFormatException, and the original uri is queried instead.
            var contentUri: Uri? = try {
                ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLong())
            } catch (e: Exception) {
                uri
            }

            // If the data column can't be read, the stream is copied into the cache. The copy is
            // named by the display name or, when that is blank, by the id, a dot and the extension
            // EditorFileUtils returns for the MIME type; for example id 1234 gives "1234." plus
            // that extension.
            path = getDataColumn(this, contentUri, null, null) ?: (copyUriToCacheFile(this, uri, if (displayName.isBlank()) {
                "$id.${EditorFileUtils.getExtensionForContentType(mimeType)}"
            } else displayName))
        } else if (isMediaDocument(uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val type = split[0]

            var contentUri: Uri? = null
            // Media document ids look like "image:42", which queries MediaStore images with
            // _id=42. An unrecognised type leaves contentUri null, which getDataColumn turns into
            // null and the path into an empty string.
            when (type) {
                "image" -> {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                "video" -> {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                "audio" -> {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
            }

            val selection = "_id=?"
            val selectionArgs = arrayOf(split[1])

            path = getDataColumn(this, contentUri, selection, selectionArgs) ?: ""
        }
    }
    else if (uri.scheme.equals("content",ignoreCase = true)) {
        // Return the remote address
        path = if (isGooglePhotosUri(uri)) {
            // For isGooglePhotosUri links the last path segment is returned as is, with no query
            // or copy. Other content URIs use the same fallback as downloads: the data column
            // first, then a cache copy named by the last path segment.
            uri.lastPathSegment ?: ""
        } else getDataColumn(this, uri, null, null) ?: (copyUriToCacheFile(this, uri, uri.lastPathSegment ?: ""))

    }
    else if (uri.scheme.equals("file",ignoreCase = true)) {
        // A file URI already holds the path.
        path = uri.path ?: ""
    }
    return path
}

/**
 * Returns the DATA column of the first row matching uri and the selection. It returns null when
 * uri is null, when the query gives no cursor, or when anything throws. On an empty result
 * moveToFirst fails and getString throws, which is caught and gives null. The cursor is closed in
 * finally on every path, including the early return from inside let.
 */
fun getDataColumn(ctx: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
    var cursor: Cursor? = null
    val projection = arrayOf(MediaStore.Files.FileColumns.DATA)

    try {
        if (uri != null) {
            cursor = ctx.contentResolver.query(uri, projection, selection, selectionArgs, null)
            cursor?.let {
                cursor.moveToFirst()
                val columnIndex: Int = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                val value: String? = cursor.getString(columnIndex)
                return value
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        if (cursor != null) cursor.close()
    }
    return null
}

/**
 * Copies the content behind uri into a file in cacheDir and returns its path. It returns an empty
 * string when uri is null, when the target resolves outside cacheDir, when no file descriptor is
 * available, or after an IOException. With an empty displayName, a random UUID name with an
 * extension derived from the content type is used.
 */
private fun copyUriToCacheFile(context: Context, uri: Uri?, displayName: String): String {
    var resultDisplayName = displayName
    var resultPath: String? = null
    if (resultDisplayName.isEmpty()) {
        if (uri == null) return ""
        resultDisplayName = "${UUID.randomUUID()}.${EditorFileUtils.getExtensionForContentType(context.contentResolver.getType(uri) ?: "")}"
    }
    var imagStream : FileInputStream? = null
    var fos : FileOutputStream? = null
    try {
        val contentResolver = context.contentResolver
        if (uri == null) return ""
        // Only the last name component of resultDisplayName is kept. The canonical-path check then
        // rejects a name that still resolves outside cacheDir, such as "..", which would point at
        // cacheDir's parent.
        val avatarFile = File(context.cacheDir, File(resultDisplayName).name)
        if (!avatarFile.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) return ""
        val descriptor = contentResolver.openFileDescriptor(uri, "r")
        imagStream = if (descriptor != null) FileInputStream(descriptor.fileDescriptor) else null
        fos = FileOutputStream(avatarFile)
        // Copies in 1 KB chunks until read returns -1 at end of stream. resultPath is set only
        // after a complete copy, so a null descriptor or an IOException mid-copy leaves the result
        // empty.
        val bytes =  ByteArray(1024)
        imagStream?.let { fis ->
            while (true) {
                val ret = fis.read(bytes)
                if (ret == -1) {
                    break
                } else {
                    fos.write(bytes, 0, ret)
                }
            }
            resultPath = avatarFile.path
        }
    } catch (e : IOException) {
        e.printStackTrace()
    } finally {
        try {
            imagStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return resultPath ?: ""
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is ExternalStorageProvider.
 */
fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.getAuthority()
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is DownloadsProvider.
 */
fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.getAuthority()
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is MediaProvider.
 */
fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.getAuthority()
}

/**
 * @param uri The Uri to check.
 * @return Whether the Uri authority is Google Photos.
 */
fun isGooglePhotosUri(uri: Uri): Boolean {
    return uri.getAuthority() == "com.google.android.apps.photos.content"
}



/**
 * Returns the id cached in preferences under AppConfig.deviceIdKey, deriving and storing one on
 * first use. The derived form mixes a 13-digit string built from Build field lengths with the
 * hardware serial. When the serial can't be read or equals "unknown", the UUID kept in
 * SessionStore is used instead, initialised through DeviceIdInitializer if it is still empty.
 * Because the result is persisted, later changes to these inputs don't affect it until the
 * preferences are cleared.
 */
fun Context.deviceId(): String {
    val sp = getSharedPreferences(AppConfig.getSpName(), Context.MODE_PRIVATE)
    val deviceUuid = sp.getString(AppConfig.deviceIdKey, "")
    return if (deviceUuid.isNullOrEmpty()) {
        // Contributes one digit per Build field: the field's length modulo 10. A field 7
        // characters long adds "7", and one 12 characters long adds "2".
        val m_szDevIDShort = "" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.CPU_ABI.length % 10 +
                Build.DEVICE.length % 10 + Build.DISPLAY.length % 10 + Build.HOST.length % 10 +
                Build.ID.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 +
                Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 +
                Build.USER.length % 10

        val serial: String = try {
            Build.SERIAL
        } catch (exception: Exception) {
            "unknown"
        }
        var deviceId = if (serial.isNullOrEmpty() || serial.equals("unknown")) {
            if (SessionStore.newUuidDeviceId.isNullOrEmpty()) {
                DeviceIdInitializer.initialize()
            }
            SessionStore.newUuidDeviceId.also {
                logDebug("GetDeviceId", "write from util  PreferencesStore.deviceId = $it")
            }
        } else {
            // The two Int hash codes, sign-extended to Long, become the UUID's high and low 64
            // bits. Removing the four dashes leaves 32 hex digits.
            var uuid = UUID(m_szDevIDShort.hashCode().toLong(), serial.hashCode().toLong())
            uuid.toString().replace("-", "").also {
                logDebug("GetDeviceId", "write from util = $it")
            }
        }
        putString(AppConfig.deviceIdKey, deviceId)
        deviceId
    } else {
        deviceUuid
    }
}

/**
 * Brand and model joined by a hyphen, read again on each access.
 */
val deviceModel: String
    get() = Build.BRAND + "-" + Build.MODEL

fun getEmptyString(): String {
    return EMPTY_STRING
}

fun getAndroidVersion(): String {
    return "Android-" + Build.VERSION.RELEASE
}

/**
 * The Context receiver is ignored: package info always comes from MyApp.instance, and any failure
 * yields an empty string.
 */
val Context.APP_VERSION_NAME: String
    get() = try {
        MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName, 0).versionName
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

/**
 * As with the version name, the receiver is ignored and a failure leaves 0. This reads the Int
 * versionCode, unlike getAppVersionCode, which reads the long code on API 28 and above.
 */
val Context.APP_VERSION_CODE: Int
    get() {
        var vc = 0
        try {
            vc = MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return vc
    }

/**
 * 压缩图片大小
 * @param srcImagePath 源文件
 * @param outImagePath 输出文件
 * @param width 输出文件宽度
 * @param height 输出文件高度
 * @param kb 输出文件大小
 * @return 压缩文件的字节数组
 */
fun compressImageFile(
    srcImagePath: String,
    outImagePath: String,
    width: Int,
    height: Int,
    kb: Int
): ByteArray? {
    // Decoding and repeated JPEG encoding are slow, so a call on the main looper is refused with
    // IllegalStateException.
    if (Looper.getMainLooper() == Looper.myLooper()) throw IllegalStateException("cannot run in ui thread")

    // A bounds-only decode fills outWidth and outHeight without allocating pixels. These source
    // dimensions drive both the target size and the sample size.
    val newOpts = BitmapFactory.Options()
    newOpts.inJustDecodeBounds = true
    BitmapFactory.decodeFile(srcImagePath, newOpts)
    var w = newOpts.outWidth.toFloat()
    var h = newOpts.outHeight.toFloat()

    var degree = 0
    // The EXIF orientation tag becomes a clockwise rotation that is applied after scaling. An
    // unreadable file, or any other orientation value including the mirrored ones, means no
    // rotation.
    try {
        val exifInterface = ExifInterface(srcImagePath)
        var orientation = exifInterface.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
        }
    } catch (e : java.lang.Exception) {
        degree = 0
    }

    // Non-positive width or height default to 1024, and the source is shrunk only when it exceeds
    // the box, keeping its aspect ratio. A 4000x3000 source in a 1024x1024 box has be 1.33 >
    // beFixed 1, so it becomes 1024x768. An 800x600 source stays 800x600.
    var ww = if (width <= 0) 1024f else width.toFloat()
    var  hh = if (height <= 0) 1024f else height.toFloat()
    val be: Float = w / h
    val beFixed: Float = ww / hh
    if (w > ww || h > hh) {
        if (be < beFixed) {
            w = be * hh
            h = hh
        } else if (be > beFixed) {
            h = ww / be
            w = ww
        } else {
            w = ww
            h = hh
        }
    }
    // For the 4000x3000 example both ratios round to 4, so the decoder delivers 1000x750, and
    // createScaledBitmap then brings that to exactly 1024x768.
    newOpts.inSampleSize = calculateInSampleSize(newOpts, w, h)
    newOpts.inJustDecodeBounds = false

    var bmp: Bitmap? = null
    // Running out of memory while decoding is caught so the method returns null instead of
    // crashing. A null from decodeFile, for an unreadable or non-image file, does the same.
    try {
        bmp = BitmapFactory.decodeFile(srcImagePath, newOpts)
    } catch (e: OutOfMemoryError) {
        e.printStackTrace()
    }
    if (bmp == null) {
        return null
    }
    // The source is recycled only when createScaledBitmap handed back a different bitmap, since
    // otherwise outBmp would be recycled with it.
    val outBmp = Bitmap.createScaledBitmap(bmp, w.toInt(), h.toInt(), true)
    if (outBmp != bmp) bmp.recycle()

    val result: Bitmap
    if (degree != 0) {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        result = Bitmap.createBitmap(outBmp, 0, 0, outBmp.width, outBmp.height, matrix, true)
    } else {
        result = outBmp
    }

    // Quality starts at 100 and drops by 10 while the encoded size in whole kilobytes exceeds kb.
    // The loop stops after the pass at quality 30 even if the result is still too large. With kb
    // 200 and sizes of 520, 410, 300 and 190 KB at qualities 100, 90, 80 and 70, it ends at 70.
    // Integer division means up to 1023 bytes over the limit still count as within it.
    val output = ByteArrayOutputStream()
    kotlin.run {
        var quality = 100
        result.compress(Bitmap.CompressFormat.JPEG, 100, output)
        var rawFileSizeInBytes = output.toByteArray().size

        while(rawFileSizeInBytes/1024 > kb) {
            output.reset()
            quality -= 10
            quality = kotlin.math.max(0, quality)
            result.compress(Bitmap.CompressFormat.JPEG, quality, output)
            rawFileSizeInBytes = output.toByteArray().size
            if (quality == 30) {
                break
            }
        }
    }

    // The encoded bytes are already held in output, so the scaled or rotated bitmap can be
    // released before the file write.
    result.recycle()
    val res = output.toByteArray()

    // The same bytes that are returned are written to outImagePath. An IOException while writing
    // is swallowed, so a returned array does not prove the file exists.
    var fos : FileOutputStream? = null
    var bos : java.io.BufferedOutputStream? = null
    try {
        val file = File(outImagePath)
        if (!file.exists()) {
            file.createNewFile()
        }
        fos = FileOutputStream(file)
        bos = java.io.BufferedOutputStream(fos)
        bos.write(output.toByteArray())
        bos.flush()
    } catch (e: IOException) {
    } finally {
        try {
            output.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            bos?.close()
        } catch (e: Exception) {
        }
    }
    return res
}


/**
 * Returns the smaller of the two rounded source-to-target ratios, or 1 when the source already
 * fits. For 4000x3000 into 2000x500 the ratios are 2 and 6, giving 2. Math.round rounds halves up,
 * so a ratio of 1.5 gives 2 and 1.4 gives 1. BitmapFactory treats the sample size as a power of
 * two, rounding a value like 3 down to 2.
 */
fun calculateInSampleSize(options: BitmapFactory.Options, destWidth: Float, destHeight: Float): Int {
    val srcWidth = options.outWidth.toFloat()
    val srcHeight = options.outHeight.toFloat()
    var inSampleSize = 1

    if (srcWidth > destWidth || srcHeight > destHeight) {
        inSampleSize = Math.min(Math.round(srcWidth / destWidth),
            Math.round(srcHeight / destHeight))
    }

    return inSampleSize
}

/**
 * 将bitmap写入sd卡内
 * @param bitmap  bitmap
 * @param path  path
 */
fun saveBitmapToFile(bitmap: Bitmap, path: String) {
    // An empty path throws immediately. Any existing file is deleted first, and the parent
    // directory is everything before the last '/', so the path must contain one. The bitmap is
    // written as JPEG at quality 100 and is not recycled.
    if (path.isEmpty()) throw NullPointerException("invalid output path")
    val str = path
    val file = File(str)
    var bos: java.io.BufferedOutputStream? = null
    try {
        if (file.exists()) {
            file.delete()
        }
        if (!file.exists()) {
            val dirStr: String = str.substring(0, str.lastIndexOf("/"))
            val dir = File(dirStr)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            file.createNewFile()
        }
        bos = java.io.BufferedOutputStream(FileOutputStream(file))
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        bos.flush()
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            bos!!.close()
        } catch (e: Exception) {

        }

    }
}

/**
 * Builds a folder named after the app_name string at the external storage root. mkdir creates only
 * that one level and its result is ignored, so the returned File may not exist when storage is
 * unavailable.
 */
fun Context.saveDir(): File {
    val storage = Environment.getExternalStorageDirectory()
    val dir = File(storage.absolutePath + "/" + string(R.string.app_name))
    if (!dir.exists()) {
        dir.mkdir()
    }
    return dir
}

/**
 * An img folder under the app's private filesDir, created together with any missing parents on
 * first use.
 */
fun Context.internalImgDir(): String {
    val internal = filesDir
    val img = File("${internal.absolutePath}/img")
    if (!img.exists()) {
        img.mkdirs()
    }
    return img.absolutePath
}

/**
 * externalCacheDir is null when external storage is not mounted, and the !! then throws
 * NullPointerException.
 */
fun Context.externalImgDir(): String {
    val external = externalCacheDir
    val img = File(external!!.absolutePath + "/img")
    if (!img.exists()) {
        img.mkdirs()
    }
    return img.absolutePath
}

/**
 * On API 24 and above, FileProvider builds a content URI with the package name as authority, so a
 * provider must be declared under that authority and cover the file's directory. FileProvider
 * throws for files outside its configured paths; that is caught here and yields null. Older
 * releases get a plain file URI.
 */
fun getUriForFile(file: File): Uri? {
    var uri: Uri? = null
    try {
        uri = if (Build.VERSION.SDK_INT > 23) { // 7.0+
            FileProvider.getUriForFile(MyApp.instance, MyApp.instance.packageName, file)
        } else {
            Uri.fromFile(file)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return uri
}

/**
 * Bitmap转换成byte几判断大小，压缩
 *
 * @param bitmap   bitmap图片
 * @param maxkb    最大值
 * @param recycled true表示bitmap立即回收
 */
fun compressBitmapToBytes(bitmap: Bitmap?, maxkb: Int, recycled: Boolean = true): ByteArray {
    val output = ByteArrayOutputStream()
    if (bitmap != null && !bitmap.isRecycled()) {
        var options = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, output)
        // Quality falls by 10 down to 10 and then by 1, so the sequence is 100, 90, …, 10, 9, …,
        // 0. The loop ends once the size in whole kilobytes is within maxkb or quality reaches 0,
        // whichever comes first. A null or already recycled bitmap gives an empty array.
        while (output.toByteArray().size / 1024 > maxkb && options > 0) {
            output.reset()
            options -= if (options <= 10) 1 else 10
            if (options < 0) options = 0
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, output)
        }
    }
    val res = output.toByteArray()
    try {
        output.close()
    } catch (e: Exception) {
    } finally {
        // With recycled true the input bitmap is unusable after this call, even when it was small
        // enough to need no extra pass.
        if (recycled && bitmap != null) bitmap.recycle()
    }
    return res
}

/** The receiver form of [compressBitmapToBytes]. */
@JvmName("compressToBytes")
fun Bitmap?.compressBitmapToBytes(maxkb: Int, recycled: Boolean = true): ByteArray =
    compressBitmapToBytes(this, maxkb, recycled)

/**
 * Blocks the calling thread until the Glide request completes. Any failure or interruption becomes
 * null, so callers can't tell an error from an empty result. On the main thread Glide's get
 * throws, which also ends up as null.
 */
fun <T> FutureTarget<T>.safeGet(): T? {
    return try {
        get()
    } catch (e: Exception) {
        null
    }
}

private val LOG_TAG: String = ""

/**
 * Log.e
 */
fun String.logErrorDefaultTag(writeToFile: Boolean = false){
    // Nothing is logged unless AppConfig.isLogEnabled() holds. With writeToFile set, the tag and
    // message are also concatenated into one string and written through Logan.
    if (AppConfig.isLogEnabled()) {
        Log.e(LOG_TAG, this)
        if (writeToFile) {
            Logan.w(LOG_TAG + "" + this, 2)
        }
    }
}

/**
 * Log.d
 */
fun logDebug(tag : String = LOG_TAG, msg: String, writeToFile: Boolean = false){
    if (AppConfig.isLogEnabled()) {
        Log.d(tag, msg)
        if (writeToFile) {
            Logan.w(tag + "" + msg, 2)
        }
    }
}

/** A debug line under the app's own tag. */
fun logDebug(msg: String) = logDebug(LOG_TAG, msg)

/**
 * Log.e
 */
fun logError(tag : String = LOG_TAG, msg: String, writeToFile: Boolean = false){
    // Unlike the two helpers above, the logcat line is always written. Only the Logan copy depends
    // on AppConfig.isLogEnabled() and writeToFile.
    Log.e(tag, msg)
    if (AppConfig.isLogEnabled()&&writeToFile) {
        Logan.w(tag + "" + msg, 2)
    }
}

/** An error line under the app's own tag. */
fun logError(msg: String) = logError(LOG_TAG, msg)

/**
 * Sets the status bar colour and icon contrast. On API 23 and above, dark mode clears only the
 * light-status-bar flag and keeps the rest. Light mode replaces systemUiVisibility with that flag
 * alone, dropping flags such as the layout ones that transparentStatusBar ORs in;
 * applyStatusBarDarkIcons instead keeps them. When isMiui or isFlyme holds, vendor window flags
 * are then set through reflection, and exceptions from missing classes or fields are caught.
 */
fun Activity.setStatusBarLightMode(@ColorInt statusBarColor: Int) {
    window.statusBarColor = statusBarColor
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (isDarkMode()) { // dark mode
            decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
    if (isMiui) {
        val clazz = window.javaClass
        try {
            // The flag value is read from a layout-params class loaded by name. It is passed as
            // both value and mask to the window's setExtraFlags, so only that one bit changes.
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            val darkModeFlag = field.getInt(layoutParams)
            val extraFlagField: Method = clazz.getMethod("setExtraFlags", Int::class.java, Int::class.java)
            extraFlagField.invoke(window, darkModeFlag, darkModeFlag) //只需要将第一个参数flag添加你需要的flag二选一，第二個參數是mask，設置和第一個一樣，二選一就可以了
        } catch (e: Exception) {
            e.printStackTrace()
        }

    } else if (isFlyme) { //新增flyme样式修改状态栏颜色
        val window = window
        if ((window != null)) {
            try {
                val lp = window.attributes
                // Reads a static bit from one declared LayoutParams field and ORs it into an
                // instance field of the current attributes. Reassigning window.attributes then
                // makes the window apply the changed copy.
                val darkFlag: Field = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags: Field = WindowManager.LayoutParams::class.java.getDeclaredField("")
                darkFlag.setAccessible(true)
                meizuFlags.setAccessible(true)
                val bit: Int = darkFlag.getInt(null)
                var value: Int = meizuFlags.getInt(lp)
                value = value or bit
                meizuFlags.setInt(lp, value)
                window.attributes = lp
            } catch (e: Exception) {
            }
        }
    }
}


/**
 * Applies only the vendor reflection part of setStatusBarLightMode, without touching the colour or
 * systemUiVisibility. It logs which branch ran.
 */
fun Activity.MIFlyME() {
    if (isMiui) {
        logDebug("", "")
        val clazz = window.javaClass
        try {
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            val darkModeFlag = field.getInt(layoutParams)
            val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.java, Int::class.java)
            //只需要将第一个参数flag添加你需要的flag二选一，第二個参数是mask，设置和第一个一样，二选一就可以了
            extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    } else if (isFlyme) { //新增flyme样式修改状态栏颜色
        logDebug("", "isFlyme")
        val window = window
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                    .getDeclaredField("")
                darkFlag.setAccessible(true)
                meizuFlags.setAccessible(true)
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                value = value or bit
                meizuFlags.setInt(lp, value)
                window.attributes = lp
            } catch (e: Exception) {
                logDebug("", "isFlyme e="+e.message)
            }
        }
    } else {
        logDebug("", "other")
    }
}

/**
 * Evaluated on every access. Each access runs getSystemProperty for
 * AppConfig.getMiuiVersionProp(), which starts a getprop process, so repeated checks repeat that
 * cost. The result is true when the property has a non-empty value, and any exception gives false.
 */
val isMiui: Boolean
    get() {
        var isMIUI = false
        try {
            val propertyTint = getSystemProperty(AppConfig.getMiuiVersionProp())
            isMIUI = !TextUtils.isEmpty(propertyTint)
        } catch (localIOException: Exception) {
        }
        return isMIUI
    }

/**
 * True when the uppercased Build.DISPLAY contains FLYME or the uppercased manufacturer equals it.
 * Both values are logged on every access.
 */
val isFlyme: Boolean
    get() {
        val sVersion: String = Build.DISPLAY.uppercase(Locale.getDefault())
        val sName: String = Build.MANUFACTURER.uppercase(Locale.getDefault())
        logDebug("", "sVersion=$sVersion,,sName=$sName")
        return if (sVersion.contains("FLYME")) {
            true
        } else sName.equals("FLYME")
    }

/**
 * Runs the getprop command and returns the first line of its output. An IOException while starting
 * the process or reading gives null.
 */
fun getSystemProperty(propName: String): String? {
    var line: String
    var input: BufferedReader? = null
    try {
        val p = Runtime.getRuntime().exec("getprop $propName")
        input = BufferedReader(InputStreamReader(p.inputStream), 1024)
        line = input.readLine()
    } catch (ex: IOException) {
        return null
    } finally {
        if (input != null) {
            try {
                input.close()
            } catch (e: IOException) {
            }

        }
    }
    return line
}


/**
 * Hides the keyboard only when the input method is active and a focused view with a window token
 * exists; otherwise nothing happens.
 */
fun Activity.hideSoft() {
    val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (inputMethodManager.isActive) {
        if (this.currentFocus != null && this.currentFocus!!.windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
    }
}

/**
 * Does nothing when the fragment isn't attached, because activity is then null.
 */
fun Fragment.hideSoft() {
    this.activity?.hideSoft()
}

/**
 * Hide soft keyboard, passing the token of the window containing
 * the active focus view.
 */
fun View.hideSoft() {
    val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (inputMethodManager.isActive && this.rootView != null) {
        // The token comes from whichever view holds focus in this view's hierarchy, not
        // necessarily this view, so the call works from any view in the same window.
        this.rootView.findFocus()?.windowToken?.let {
            inputMethodManager.hideSoftInputFromWindow(it, 0)
        }

    }
}


/**
 * Toggling shows the keyboard when it is hidden and hides it when it is shown, so two calls in a
 * row restore the previous state.
 */
fun Context.toggleSoftInput() {
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(0, 0);
}

fun Activity.toggleSoftInput() {
    this.baseContext.toggleSoftInput()
}

/**
 * 显示软键盘 window可获取焦点
 */
fun Activity.showSoft() {
    // Needs a focused view in the window; with nothing focused, no request is made. SHOW_FORCED
    // keeps the keyboard up until it is hidden explicitly.
    val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    this.window?.decorView?.findFocus()?.let {
        inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_FORCED)
    }
}

/**
 * 显示软键盘
 * 调用得View必须可获取焦点
 */
fun View.showSoft() {
    // Like the Activity version, this shows the keyboard for the focused view in this view's root
    // hierarchy rather than for this view.
    val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    this.rootView?.findFocus()?.let {
        inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_FORCED)
    }

}

/**
 * Blurs original in place with the intrinsic Gaussian blur and returns the same bitmap, because
 * the output allocation is copied back into it. ScriptIntrinsicBlur accepts radii above 0 up to 25
 * and throws for other values. A RenderScript context is created and destroyed on every call.
 */
fun Context.doBlur(original: Bitmap, radius: Float) : Bitmap{
    val rs = RenderScript.create(this)
    val input = Allocation.createFromBitmap(rs, original)
    val output = Allocation.createTyped(rs, input.type)
    val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
    script.setRadius(radius)
    script.setInput(input)
    script.forEach(output)
    output.copyTo(original)
    output.destroy()
    input.destroy()
    script.destroy()
    rs.destroy()
    return original
}

/**
 * Renders a square of dp2px(radius) pixels holding a radial gradient, from color_20000000 at the
 * centre to transparent at half the side, then softens it with doBlur at radius 15. The view is
 * never attached, so it is measured and laid out by hand before drawing into the bitmap. For
 * example, radius 60 at density 2 gives a 120x120 bitmap with a 60-pixel gradient radius.
 */
fun Context.getShadowBitmap(radius : Float = 60f, applyRadius: Boolean = false) : Bitmap {
    val suggestedShadowRadius = dp2px(radius)
    val shadowCircle = View(this).apply {
        layoutParams = ViewGroup.LayoutParams(suggestedShadowRadius, suggestedShadowRadius)
        background = GradientDrawable().apply {
            setGradientCenter(0.5f, 0.5f)
            setBounds(0, 0, suggestedShadowRadius, suggestedShadowRadius)
            gradientRadius = (suggestedShadowRadius / 2).toFloat()
            gradientType = GradientDrawable.RADIAL_GRADIENT
            colors = intArrayOf(color(R.color.color_20000000), Color.TRANSPARENT)
        }
    }
    shadowCircle.measure(suggestedShadowRadius, suggestedShadowRadius)
    shadowCircle.layout(0, 0, suggestedShadowRadius, suggestedShadowRadius)
    val shadowBitmap = Bitmap.createBitmap(
        suggestedShadowRadius,
        suggestedShadowRadius,
        Bitmap.Config.ARGB_4444
    )
    val canvas = Canvas(shadowBitmap)
    shadowCircle.draw(canvas)
    return doBlur(shadowBitmap, 15f)
}


/**
 * For VIP users, wraps vip_icon in a LayerDrawable: a 14 dp square icon with a 5 dp right inset,
 * so the whole drawable is 19 dp wide. Non-VIP users, or a missing resource, give null.
 */
fun TencentImUvwExtendedFieldInfoUserInfo.chatRoomVipDrawable(context: Context) : LayerDrawable? {
    if (this.isVip) {
        val drawable = context.getMipmapDrawable(R.drawable.vip_icon)
        return if (drawable != null) {
            val vip = kotlin.arrayOf(drawable)
            vip[0].setBounds(0, 0, dp2px(14f), dp2px(14f))
            LayerDrawable(vip).apply {
                setLayerInset(0, 0, 0, dp2px(5f), 0); setBounds(0, 0, dp2px(14f) + dp2px(5f), dp2px(14f)) }
        } else null
    }
    return null
}

/**
 * A null role gives null. Admins and co-admins get their own icons. Every other role uses
 * LiveChatTextMessageHolder.levelIcons[level - 1], so level 1 picks index 0, and level must lie
 * between 1 and the array size or the lookup throws. The result is a 24 dp square with a 5 dp
 * right inset.
 */
fun TencentImUvwExtendedFieldInfoUserInfo.chatRoomLevelIconDrawable(context: Context) : LayerDrawable? {
    return this.role?.let {
            val drawable = when(it) {
                UserRole.admin -> context.getMipmapDrawable(R.drawable.icon_admin)
                UserRole.co_admin -> context.getMipmapDrawable(R.drawable.icon_co_admin)
                else -> context.getMipmapDrawable(LiveChatTextMessageHolder.levelIcons[this.level - 1])
            }
            if (drawable != null) {
                val vip = kotlin.arrayOf(drawable)
                vip[0].setBounds(0, 0, dp2px(24f), dp2px(24f))
                LayerDrawable(vip).apply {
                    setLayerInset(0, 0, 0, dp2px(5f), 0)
                    setBounds(0, 0, dp2px(24f) + dp2px(5f), dp2px(24f))
                }
            } else null
        }
}

/**
 * Maps a stored number back to UserRole by comparing it with each role's value. Any unknown number
 * becomes UserRole.anyone.
 */
fun Int.roleFromValue() : UserRole{
    return when(this) {
        UserRole.admin.value -> UserRole.admin
        UserRole.co_admin.value -> UserRole.co_admin
        UserRole.partition_admin.value -> UserRole.partition_admin
        UserRole.member.value -> UserRole.member
        else -> UserRole.anyone
    }
}

/**
 * Sizes the role badge at 40% of size in dp, clamped to 12–18 dp. Size 40 gives 16 dp, size 100
 * gives 40 dp clamped to 18, and the default 0 rises to the 12 dp minimum. Layout params are
 * reassigned only when the width differs, since assigning them requests a new layout.
 */
fun UserRole.role(view: View, size: Int = 0, level: Int = -1, levelIcon: AppCompatImageView? = null) {
    var dpSize = view.context.dp2px(size * 0.4f)
    val minSize = view.context.dp2px(12f)
    val maxSize = view.context.dp2px(18f)
    dpSize = when {
        dpSize < minSize -> minSize
        dpSize > maxSize -> maxSize
        else -> dpSize
    }
    if (dpSize != 0) {
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        if (layoutParams.width != dpSize) {
            layoutParams.width = dpSize
            layoutParams.height = dpSize
            view.layoutParams = layoutParams
        }
    }
    // Admins and co-admins hide levelIcon and show their badge. Partition admins show their badge
    // but leave levelIcon as it was. Every other role hides the badge; when levelIcon is given, it
    // shows the image from formatIntegerShort(level) for levels of 1 or more and is hidden
    // otherwise.
    when (this) {
        UserRole.admin -> {
            levelIcon?.setVisible(false)
            view.run {
                visibility = View.VISIBLE
                background = view.context.getSvgDrawable(R.drawable.svg_admin)
            }
        }
        UserRole.co_admin -> {
            levelIcon?.setVisible(false)
            view.run {
                visibility = View.VISIBLE
                background = view.context.getSvgDrawable(R.drawable.svg_co_admin)
            }
        }
        UserRole.partition_admin -> {
            view.run {
                visibility = View.VISIBLE
                background = view.context.getSvgDrawable(R.drawable.svg_area_manager_icon)
            }
        }
        else -> {
            view.visibility = View.GONE
            levelIcon?.let {
                if (level < 1) it.setVisible(false)
                else {
                    it.setVisible(true)
                    GlideLoader.with(MyApp.instance).load(formatIntegerShort(level)).into(it)
                }
            }
        }
    }
}

/**
 * Returns true when identifier differs from EMPTY_STRING. The parsers below treat false as a
 * rejected identifier and return null.
 */
fun isEmptyIdentifier(identifier: String): Boolean {
    return identifier != EMPTY_STRING
}

/**
 *  从Uri中提取圈子id和邀请人id
 */
fun parseInviteUrl(url: String): Pair<String, String?>? {
    var identifier : String? = null
    val uri = Uri.parse(url)
    // The identifier is first read from the query of an APP_CIRCLE_ROUTE or CIRCLE_ROUTE link.
    // Only when that yields nothing does the path-parameter form under CIRCLE_ROUTE and
    // PREVIEW_ROUTE supply it. The inviter id always comes from the query and may be null.
    val matcher1 = UrlMatcher().hosts(*hostArray()).paths(APP_CIRCLE_ROUTE).match(url)
    val matcher2 = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).match(url)
    if (matcher1.isMatched() || matcher2.isMatched()) {
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
    }

    val matcher3 = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE, PREVIEW_ROUTE).pathParam(IDENTIFIER_PARAM).match(url)
    if (matcher3.isMatched()) {
        if (identifier.isNullOrEmpty()) identifier = matcher3.getParam(IDENTIFIER_PARAM)
    }

    if (identifier.isNullOrEmpty()) return null
    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, uri.getQueryParameter(INVITER_ID_PARAM))
}

/**
 * The path-parameter VIP form is tried first, and its identifier is returned without the
 * isEmptyIdentifier check. The VIP_DETAIL_ROUTE form reads identifier from the query and does
 * apply that check.
 */
fun parseVipUrl(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(VIP_ROUTE).paths(DETAIL_ROUTE).pathParam(IDENTIFIER_PARAM).match(url)
    if (matcher.isMatched()) {
        return matcher.getParam(IDENTIFIER_PARAM)
    }
    val detailMatcher = UrlMatcher().hosts(*hostArray()).paths(VIP_DETAIL_ROUTE).match(url)
    return if (detailMatcher.isMatched()) {
        val identifierTpl = Uri.parse(url).getQueryParameter(IDENTIFIER_PARAM) ?: return null

        if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else Uri.parse(url).getQueryParameter(IDENTIFIER_PARAM)

    } else null
}

/**
 * Route segments matched by the parsers below; hostArray supplies the hosts they accept.
 */
private val CIRCLE_ROUTE = "circle"
private val APP_CIRCLE_ROUTE = "app_circle"
private val VIP_ROUTE = "vip"
private val VIP_DETAIL_ROUTE = "vipDetail"
private val APP_PARTITION_ROUTE = "app_partition"
private val PARTITION_ROUTE = "partition"
private val PARTITION_LIST_ROUTE = "partitionList"
private val CUSTOM_MESSAGE_ROUTE = "app_custom_message"
private val BROADCAST_ROUTE = "broadcast"
private val BROADCAST_LIST_ROUTE = "broadcastList"
private val THEME_ROUTE = "theme"
private val GOODS_ROUTE = "goods"
private val COMMENT_ROUTE = "comment"
private val LESSON_COMMENT_ROUTE = "lessonComment"
private val APPLY_LIST_ROUTE = "applyList"
private val BLANK_ROUTE = ""
private val EDIT_TOPIC_ROUTE = "editTopic"
private val CHAT_ASSISTANT_LIST_ROUTE = "chatAssistantList"
private val BILL_DETAIL_ROUTE = "billDetail"
private val WALLET_ROUTE = "wallet"
private val BILL_LIST_ROUTE = "billList"
private val NOTIFICATION_ROUTE = "notification"
private val SECOND_LIST_ROUTE = "secondList"

/**
 * Each call reads the hosts from AppUrlConfig again and builds a fresh array for one matcher.
 */
private fun hostArray() = arrayOf(
    AppUrlConfig.getHost(),
    AppUrlConfig.getAppHost(),
    AppUrlConfig.getWebHost(),
    AppUrlConfig.getShareHost(),
    AppUrlConfig.getAltShareHost(),
    AppUrlConfig.getH5Host()
)

private val IDENTIFIER_PARAM = "identifier"
private val INVITER_ID_PARAM = "inviter_id"
private val PARTITION_ID_PARAM = "partitionId"

/**
 *  从Uri中提取圈子id和话题id
 */
fun parseTopicUrl(url: String): Pair<String, String?>? {
    // Three shapes are tried in order. The first accepts either of two routes and reads both ids
    // from the query, taking the topic id from topic, then postId, then topicId, whichever is
    // present first. If either id is missing, the all-path shape is tried next. Finally comes the
    // shape with the identifier in the path and topicId in the query.
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE, TOPIC_ROUTE).pathParam(IDENTIFIER_PARAM).paths(POST_ROUTE).match(url)
    val matcher2 = UrlMatcher().hosts(*hostArray()).paths(TOPIC_ROUTE).match(url)
    if (matcher.isMatched() || matcher2.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        val topicId = uri.getQueryParameter(TOPIC_PARAM)
            ?: uri.getQueryParameter(POST_ID_PARAM)
            ?: uri.getQueryParameter(TOPIC_ID_PARAM)
        if (!identifier.isNullOrEmpty() && !topicId.isNullOrEmpty()) {
            return if (!isEmptyIdentifier(identifier)) {
                null
            } else Pair(identifier, topicId)
        }
    }

    val matcher3 = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM).paths(POST_ROUTE).pathParam(TOPIC_PARAM).match(url)
    if (matcher3.isMatched()) {
        val identifier = matcher3.getParam(IDENTIFIER_PARAM)
        val topicId = matcher3.getParam(TOPIC_PARAM)
        if (!identifier.isNullOrEmpty() && !topicId.isNullOrEmpty()) {
            return if (!isEmptyIdentifier(identifier)) {
                null
            } else Pair(identifier, topicId)
        }
    }

    val matcher4 = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).paths(POST_ROUTE).pathParam(IDENTIFIER_PARAM).match(url)
    if (matcher4.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = matcher4.getParam(IDENTIFIER_PARAM) ?: ""
        val topicId = uri.getQueryParameter("topicId") ?: ""
        if (identifier.isNotEmpty() && topicId.isNotEmpty()) {
            return if (!isEmptyIdentifier(identifier)) {
                null
            } else Pair(identifier, topicId)
        }
    }
    return null
}


/**
 *  从Uri中提取分区id和原本身份
 */
fun parsePartitionUrl(url: String): Pair<String, String?>? {
    // Only APP_PARTITION_ROUTE links are read, and both the identifier and the partitionId query
    // values are required.
    var identifier: String? = null
    var partitionId: String? = null

    val matcher = UrlMatcher().hosts(*hostArray()).paths(APP_PARTITION_ROUTE).match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        partitionId = uri.getQueryParameter(PARTITION_ID_PARAM)
    }

    if (identifier.isNullOrEmpty() || partitionId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, partitionId)
}

/**
 * Although the matcher declares the identifier as a path parameter, the value returned comes from
 * the identifier query parameter. A link without that query value gives null.
 */
fun parsePartitionListIdentifier(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM).paths(PARTITION_LIST_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var identifierTpl = uri.getQueryParameter(IDENTIFIER_PARAM)

        if (identifierTpl == null) return null

        return if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else uri.getQueryParameter(IDENTIFIER_PARAM)

    } else null
}

/**
 * Returns the identifier query value of a CUSTOM_MESSAGE_ROUTE link, or null when it is missing.
 */
fun parseCustomMessageIdentifier(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CUSTOM_MESSAGE_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var identifierTpl = uri.getQueryParameter(IDENTIFIER_PARAM)

        if (identifierTpl == null) return null

        return if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else uri.getQueryParameter(IDENTIFIER_PARAM)

    } else null
}


private val GOODS_INFO_ID = "goodsInfoId"
/**
 *  从Uri中提取圈子id和商品id
 */
fun parseGoodsUrl(url: String): Pair<String, String?>? {
    var identifier: String? = null
    var goodsInfoId: String? = null

    // Unlike the other parsers, this one spells out its host list and leaves out getH5Host, so
    // goods links on that host are not recognised. Both ids come from path parameters.
    val matcher = UrlMatcher().hosts(AppUrlConfig.getHost(), AppUrlConfig.getAppHost(), AppUrlConfig.getWebHost(), AppUrlConfig.getShareHost(), AppUrlConfig.getAltShareHost())
        .paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM).paths(GOODS_ROUTE).pathParam(GOODS_INFO_ID).match(url)
    if (matcher.isMatched()) {
        identifier = matcher.getParam(IDENTIFIER_PARAM)
        goodsInfoId = matcher.getParam(GOODS_INFO_ID)
    }

    if (identifier.isNullOrEmpty() || goodsInfoId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, goodsInfoId)
}

/**
 * 直播间
 */
private val BROADCAST_LIVE_ID = "liveId"
/**
 * Both the identifier and the liveId query values of a BROADCAST_ROUTE link are required.
 */
fun parseBroadcastUrl(url: String): Pair<String, String?>? {
    var identifier: String? = null
    var broadcastLiveId: String? = null
    val matcher = UrlMatcher().hosts(*hostArray()).paths(BROADCAST_ROUTE).match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        broadcastLiveId = uri.getQueryParameter(BROADCAST_LIVE_ID)
    }

    if (identifier.isNullOrEmpty() || broadcastLiveId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, broadcastLiveId)
}


fun parseBroadcastListIdentifier(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(BROADCAST_LIST_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var identifierTpl = uri.getQueryParameter(IDENTIFIER_PARAM)

        if (identifierTpl.isNullOrEmpty()) return null

        return if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else uri.getQueryParameter(IDENTIFIER_PARAM)

    } else null
}

/**
 * A parsed theme link. partitionId is filled only by parseThemeSubjectUrl and stays null from
 * parseThemeUrl.
 */
data class ParseSubject(val identifier: String, val type: String, val date: String, val subjectId: String, val partitionId: String? = null)

/**
 *  从Uri中提取话题和原本身份
 */
fun parseThemeSubjectUrl(url: String): ParseSubject? {
    /**
     * The identifier, partition id and subject id come from path segments, while type and date
     * come from query values. All five must be non-empty, or the result is null.
     */
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM)
        .paths(PARTITION_ROUTE).pathParam("partition_id").paths(THEME_ROUTE).pathParam("subject_id").match(url)

    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = matcher.getParam(IDENTIFIER_PARAM)
        val partitionId = matcher.getParam("partition_id")
        val type = uri.getQueryParameter("")
        val date = uri.getQueryParameter("date")
        val subjectId = matcher.getParam("subject_id")

        if (identifier.isNullOrEmpty() || partitionId.isNullOrEmpty() ||type.isNullOrEmpty() || subjectId.isNullOrEmpty() || date.isNullOrEmpty()) return null

        return if (!isEmptyIdentifier(identifier)) {
            null
        } else ParseSubject(identifier, type, date, subjectId, partitionId)
    }

    return null
}

/**
 *  从Uri中提取话题和原本身份
 */
fun parseThemeUrl(url: String): ParseSubject? {
    // Follows parseThemeSubjectUrl for links without the partition segment, so four values are
    // required.
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM)
        .paths(THEME_ROUTE).pathParam("subject_id").match(url)

    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = matcher.getParam(IDENTIFIER_PARAM)
        val type = uri.getQueryParameter("")
        val date = uri.getQueryParameter("date")
        val subjectId = matcher.getParam("subject_id")

        if (identifier.isNullOrEmpty() || type.isNullOrEmpty() || subjectId.isNullOrEmpty() || date.isNullOrEmpty()) return null

        return if (!isEmptyIdentifier(identifier)) {
            null
        } else ParseSubject(identifier, type, date, subjectId)
    }

    return null
}

/**
 * 判断uri的类型
 */
fun getUrlType(url: String): String? {
    // The parsers run in this order and the first success wins, so a link that two parsers accept
    // is reported as the earlier type; both theme parsers map to "theme". A single call may run up
    // to eight full parses before returning null.
    return if (parseThemeUrl(url) != null) {
        "theme"
    } else if (parseThemeSubjectUrl(url) != null) {
        "theme"
    } else if (parseLiveUrl(url) != null) {
        "live"
    } else if (parseGoodsUrl(url) != null) {
        "goods"
    } else if (parseTopicUrl(url) != null) {
        "topic"
    } else if (parseInviteUrl(url) != null) {
        "circle"
    } else if (parseCourseUrl(url) != null) {
        "course"
    } else if (parseLessonUrl(url) != null) {
        "lesson"
    } else null
}

data class ParseCommentOrReply(val identifier: String, val topicId: String, val commentId: String, val replyId: String?)

/**
 *  从Uri中提取评论
 */
fun parseCommentUrl(url: String): ParseCommentOrReply? {
    /**
     * identifier, topicId and commentId are required query values. replyId is the only value read
     * from the matcher's parameters, and it may be null.
     */
    val matcher = UrlMatcher().hosts(*hostArray()).paths(COMMENT_ROUTE).match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        val topicId = uri.getQueryParameter(TOPIC_ID_PARAM)
        val commentId = uri.getQueryParameter(COMMENT_ID_PARAM)
        val replyId = matcher.getParam(REPLY_ID_PARAM)

        if (identifier.isNullOrEmpty() || topicId.isNullOrEmpty() || commentId.isNullOrEmpty()) return null

        if (!isEmptyIdentifier(identifier)) {
            return null
        } else return  ParseCommentOrReply(identifier, topicId, commentId, replyId)
    }
    return null
}

data class ParseCourseComment(val identifier: String, val courseId: String, val lessonId: String, val commentId: String)

/**
 * The identifier, course id and lesson id come from the query, while commentId comes from the
 * matcher's parameters. All four must be present.
 */
fun parseLessonCommentUrl(url: String): ParseCourseComment? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(LESSON_COMMENT_ROUTE).match(url)

    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        val courseId = uri.getQueryParameter(COURSE_ID_PARAM)
        val lessonId = uri.getQueryParameter(LESSON_ID_PARAM)
        val commentId = matcher.getParam(COMMENT_ID_PARAM)

        if (identifier.isNullOrEmpty() || courseId.isNullOrEmpty() || lessonId.isNullOrEmpty() || commentId.isNullOrEmpty()) return null

        if (!isEmptyIdentifier(identifier)) {
            return null
        } else return  ParseCourseComment(identifier, courseId, lessonId, commentId)
    }

    return null
}


private val APPLY_ID_PARAM = "applyId"
/**
 * Matches links whose route is BLANK_ROUTE and requires both the identifier and the applyId query
 * values.
 */
fun parseApplyUrl(url: String): Pair<String?, String?>? {
    var identifier: String? = null
    var applyId: String? = null

    val matcher = UrlMatcher().hosts(*hostArray())
        .paths(BLANK_ROUTE).match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        applyId = uri.getQueryParameter(APPLY_ID_PARAM)
    }

    if (identifier.isNullOrEmpty() || applyId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, applyId)
}


private val EDIT_TOPIC_ID_PARAM = "topicId"
/**
 * Reads the post id from the topicId query value of an EDIT_TOPIC_ROUTE link; both values are
 * required.
 */
fun parseEditTopicUrl(url: String): Pair<String?, String?>? {
    var identifier: String? = null
    var postId: String? = null

    val matcher = UrlMatcher().hosts(*hostArray()).paths(EDIT_TOPIC_ROUTE)
        .match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        postId = uri.getQueryParameter(EDIT_TOPIC_ID_PARAM)
    }

    if (identifier.isNullOrEmpty() || postId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, postId)
}

fun parseApplyListIdentifier(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(APPLY_LIST_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var identifierTpl = uri.getQueryParameter(IDENTIFIER_PARAM)

        if (identifierTpl.isNullOrEmpty()) return null

        return if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else identifierTpl

    } else null
}

fun parseChatAssistantIdentifier(url: String): String? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CHAT_ASSISTANT_LIST_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var identifierTpl = uri.getQueryParameter(IDENTIFIER_PARAM)

        if (identifierTpl.isNullOrEmpty()) return null

        return if (!isEmptyIdentifier(identifierTpl)) {
            null
        } else identifierTpl

    } else null
}

/**
 * Returns true for wallet links and null otherwise, never false, so callers must compare with true
 * rather than negate the result. isBillListUrl and isMyNotificationUrl follow the same convention.
 */
fun isWalletUrl(url: String): Boolean? {
    val matcher = UrlMatcher().hosts(*hostArray())
        .paths(WALLET_ROUTE).match(url)
    if (matcher.isMatched()) {
        return true
    }

    return null
}

fun isBillListUrl(url: String): Boolean? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(BILL_LIST_ROUTE).match(url)
    if (matcher.isMatched()) {
        return true
    }

    return null
}

/**
 * "/notification/secondList?type=mine"
 */
fun isMyNotificationUrl(url: String): Boolean? {
    // True only when the type query value equals the name of NewNoticeType.mine.
    // parseNotificationUrl handles every other type of the same route.
    val matcher = UrlMatcher().hosts(*hostArray())
        .paths(NOTIFICATION_ROUTE)
        .paths(SECOND_LIST_ROUTE).match(url)
    if (matcher.isMatched()) {
        val type = Uri.parse(url).getQueryParameter(TYPE_PARAM)
        if (type == NewNoticeType.mine.name) {
            return true
        }
    }

    return null
}

/**
 * "/notification/secondList?type=...&identifier=..."
 */
fun parseNotificationUrl(url: String): Pair<String?, String?>? {
    // Rejects the mine type, which isMyNotificationUrl covers, and otherwise pairs the identifier
    // with the type string.
    var identifier: String? = null
    var type: String? = null
    val matcher = UrlMatcher().hosts(*hostArray())
        .paths(NOTIFICATION_ROUTE)
        .paths(SECOND_LIST_ROUTE).match(url)
    if (matcher.isMatched()) {
        type = Uri.parse(url).getQueryParameter(TYPE_PARAM)

        identifier = Uri.parse(url).getQueryParameter(IDENTIFIER_PARAM)

        if (type.isNullOrEmpty() || identifier.isNullOrEmpty() || type == NewNoticeType.mine.name) return null

        return if (!isEmptyIdentifier(identifier)) {
            null
        } else Pair(identifier, type)
    }

    return null
}

/**
 * 账单ID
 */
fun parseBillDetailId(url: String): String? {
    // The billId query value is returned without any identifier check, as it is the only required
    // value.
    val matcher = UrlMatcher().hosts(*hostArray()).paths(BILL_DETAIL_ROUTE).match(url)
    return if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        var idTpl = uri.getQueryParameter("billId")

        if (idTpl.isNullOrEmpty()) return null

        idTpl

    } else null
}

/**
 * LIVE_ID_PARAM and LIVE_DETAIL_ID_PARAM name the same query key.
 */
private val LIVE_DETAIL_ROUTE = "liveDetail"
private val BROADCAST_REPLAY_ROUTE = "broadcastReplay"
private val TOPIC_ROUTE = "topic"
private val DETAIL_ROUTE = "detail"
private val PREVIEW_ROUTE = "preview"
private val POST_ROUTE = "post"
private val POST_ID_PARAM = "postId"
private val COMMENT_ID_PARAM = "commentId"
private val LIVE_ID_PARAM = "liveId"
private val REPLY_ID_PARAM = "replyId"
private val TOPIC_PARAM = "topic"
private val TYPE_PARAM = "type"
private val TOPIC_ID_PARAM = "topicId"
private val SHARE_ROUTE = "share"
private val LIVE_DETAIL_ID_PARAM = "liveId"

/**
 * The route match runs on the URL-decoded link, so a percent-encoded link can still match. The
 * values are read from the original string through Uri, which decodes query values itself.
 * URLDecoder throws IllegalArgumentException on a malformed escape such as a lone "%", and that
 * exception reaches the caller, including through getUrlType.
 */
fun parseLiveUrl(url: String): Pair<String, String?>? {
    var identifier = ""
    var liveId = ""
    var matcher = UrlMatcher().hosts(*hostArray()).paths(LIVE_DETAIL_ROUTE).match(URLDecoder.decode(url, "UTF-8"))
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM).orEmpty()
        liveId = uri.getQueryParameter(LIVE_DETAIL_ID_PARAM).orEmpty()
    }

    if (identifier.isNullOrEmpty() || liveId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, liveId)
}

/**
 * Decodes and matches the same way as parseLiveUrl, for BROADCAST_REPLAY_ROUTE links, and requires
 * both values.
 */
fun parseBroadcastReplayUrl(url: String): Pair<String, String?>? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(BROADCAST_REPLAY_ROUTE).match(URLDecoder.decode(url, "UTF-8"))
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        val liveId = uri.getQueryParameter(LIVE_ID_PARAM)
        if (identifier.isNullOrEmpty() || liveId.isNullOrEmpty()) return null
        return if (!isEmptyIdentifier(identifier)) {
            null
        } else Pair(identifier, liveId)
    }
    return null
}

/**
 * 跳转到课程介绍页面
 */
private val COURSE_INFO_ROUTE = "courseInfo"
private val COURSE_ID_PARAM = "courseId"
/**
 * Both the identifier and the courseId query values are required.
 */
fun parseCourseUrl(url: String): Pair<String?, String?>? {
    var identifier: String? = null
    var courseId: String? = null

    val matcher = UrlMatcher().hosts(*hostArray()).paths(COURSE_INFO_ROUTE).match(URLDecoder.decode(url, "UTF-8"))
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        courseId = uri.getQueryParameter(COURSE_ID_PARAM)
    }

    if (identifier.isNullOrEmpty() || courseId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Pair(identifier, courseId)
}

/**
 * 跳转到课程概览页面
 */
private val COURSE_DETAIL_ROUTE = "courseDetail"
private val LESSON_ID_PARAM = "lessonId"
/**
 * The identifier, course id and lesson id must all be present, and they are returned as a Triple.
 */
fun parseLessonUrl(url: String): Triple<String?, String?, String?>? {
    var identifier: String? = null
    var courseId: String? = null
    var lessonId: String? = null

    val matcher = UrlMatcher().hosts(*hostArray()).paths(COURSE_DETAIL_ROUTE).match(URLDecoder.decode(url, "UTF-8"))
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        courseId = uri.getQueryParameter(COURSE_ID_PARAM)
        lessonId = uri.getQueryParameter(LESSON_ID_PARAM)
    }

    if (identifier.isNullOrEmpty() || courseId.isNullOrEmpty() || lessonId.isNullOrEmpty()) return null

    return if (!isEmptyIdentifier(identifier)) {
        null
    } else Triple(identifier, courseId, lessonId)
}

private val TOP_TOPIC_ROUTE = "topTopic"
/**
 * Only the identifier is required. The partition id query value is passed through and may be null.
 */
fun parseTopTopicUrl(url: String): Pair<String, String?>? {
    val matcher = UrlMatcher().hosts(*hostArray()).paths(CIRCLE_ROUTE).pathParam(IDENTIFIER_PARAM)
        .paths(TOP_TOPIC_ROUTE).match(url)
    if (matcher.isMatched()) {
        val uri = Uri.parse(url)
        val identifier = uri.getQueryParameter(IDENTIFIER_PARAM)
        if (identifier.isNullOrEmpty()) return null
        return if (!isEmptyIdentifier(identifier)) {
            null
        } else Pair(identifier, uri.getQueryParameter(PARTITION_ID_PARAM))
    }
    return null
}

/**
 * Time of the last accepted click, in elapsedRealtime milliseconds, shared by every caller of
 * isRapidClick across the app.
 */
private var LAST_CLICK_TIME = 0L
/**
 * Used whenever isRapidClick receives a non-positive interval, including its default of 0.
 */
private var DEFAULT_CLICK_INTERVAL_MS : Int = 500

/**
 * Returns true when this click falls within the interval after the last accepted click. Rejected
 * clicks don't move the reference time. With 500 ms, clicks at 1000, 1300 and 1600 ms give false,
 * true, false: 1300 is 300 ms after 1000, while 1600 is 600 ms after it. Because the state is
 * global, a tap on one button can block a quick tap on another.
 */
fun isRapidClick(clickInterval : Int = 0): Boolean {
    val curClickTime = SystemClock.elapsedRealtime()
    val intervalMillis = if (clickInterval <= 0) DEFAULT_CLICK_INTERVAL_MS else clickInterval
    val rapidClick = curClickTime - LAST_CLICK_TIME <= intervalMillis
    if (!rapidClick) LAST_CLICK_TIME = curClickTime
    return rapidClick
}

/**
 * 设置添加屏幕的背景透明度
 * @param alpha
 */
fun Context.setBackgroundAlpha(alpha: Float) {
    // Non-activity contexts are ignored. The alpha applies to the whole window, so 0.5 renders it
    // at half opacity.
    val activity = this as? Activity ?: return
    val lp = activity.window.attributes
    lp.alpha = alpha
    activity.window.attributes = lp
}

/**
 * Works only from an AppCompatActivity; other contexts return silently. Confirming opens the
 * preview only when SingleCoterieCache holds the space's detail; otherwise nothing further happens
 * here.
 */
fun Context.showJoinSpaceDialog(identifier: String) {
    val activity = this as? AppCompatActivity ?: return
    var fragmentManager = activity.supportFragmentManager ?: return
    AskDialog.newInstance().run {
        title = this@showJoinSpaceDialog.string(R.string.enter_space_operation_new)
        sureClick(this@showJoinSpaceDialog.string(R.string.go_join_coterie)) {
            val detailResponse = SingleCoterieCache.getCoterie(identifier)
            if (detailResponse != null) {
                NewCoteriePreviewActivity.start(this@showJoinSpaceDialog as Activity, detailResponse, RC.getPreviewRequestCode())
            }
        }
        show(fragmentManager, AskDialog::class.java.simpleName)
    }
}

/**
 * The receiver must be an AppCompatActivity, because it is cast unconditionally. A logged-out user
 * is sent to login first. When the top activity is already the space preview, a toast with msg, or
 * the default text, replaces the dialog.
 */
fun Context.showJoinSpaceWarnning(identifier: String, msg: String? = null) {
    if (redirectToLoginIfNeeded(this as AppCompatActivity)) return
    if (MyApp.instance.getTopActivity().get() is NewCoteriePreviewActivity) {
        msg?.let {
            showToast(it)
        } ?: showToast(string(R.string.enter_space_operation_new))
    } else {
        showJoinSpaceDialog(identifier)
    }
}

/**
 * These helpers fill a level or count into AppUrlConfig URL templates. levelBigIconUrl gives an
 * empty string for negative counts, and formatIntegerShort builds the small icon URL that role()
 * loads.
 */
fun levelIconUrl(level: Int) = AppUrlConfig.levelToastIconUrl.format(level)

fun levelBigIconUrl(count: Int) = if (count < 0) "" else AppUrlConfig.levelBigIconUrl.format(count)
@JvmName("intLevelBigIconUrl")
fun Int.levelBigIconUrl() = levelBigIconUrl(this)

fun formatIntegerShort(level: Int) = AppUrlConfig.levelSmallIconUrl.format(level)

/**
 * Loads url in the activity's shared WebView, creating and storing one on first use, and reports
 * page HTML through result together with the URL last navigated to. JavaScript and DOM storage are
 * enabled, and an object named java_obj exposes showSource to page scripts. result runs on the
 * WebView's JavaScript bridge thread, not the main thread. Each showPageSource job runs in
 * lifecycleScope, so it is cancelled with the activity.
 */
@SuppressLint("SetJavaScriptEnabled")
fun AppBaseActivity.fetchHtmlSource(url: String, result: (String, String) -> Unit) {
    var loaded = false
    var currentUrl = url
    var webView = this@fetchHtmlSource.webView
    if (webView == null) {
        webView = WebView(this)
        this@fetchHtmlSource.webView = webView
    }
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.addJavascriptInterface(object : Any() {
        @JavascriptInterface
        public fun showSource(html: String) {
            "showSource = ${html.length}".logErrorDefaultTag()
            loaded = true
            result(html, currentUrl)
        }
    }, "java_obj");
    webView.stopLoading()
    webView.loadUrl(url)
    var job: Job? = null
    webView.webViewClient = object : WebViewClient() {
        // Every http or https redirect is loaded in the same view and remembered as currentUrl.
        // Returning true for all URLs means links with other schemes are not followed.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null && url.startsWith("http")) {
                view?.loadUrl(url)
                currentUrl = url
            }
            "parseHtml shouldOverrideUrlLoading url = $url".logErrorDefaultTag()
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            "parseHtml Started url = $url".logErrorDefaultTag()
            if (job == null || job?.isActive == false) job?.cancel()
        }

        // Every finished page, including intermediate redirect pages, launches another
        // showPageSource job.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            "parseHtml onPageFinished url = $url".logErrorDefaultTag()
            if (job == null || job?.isActive == false) job?.cancel()
            job = this@fetchHtmlSource.lifecycleScope.launch {
                showPageSource(view)
            }
        }
    }

}

/**
 * Logged in means SessionStore holds a non-empty token.
 */
fun hasLogin(): Boolean {
    return !SessionStore.token?.token.isNullOrEmpty()
}

fun isPhoneBound(): Boolean {
    return !SessionStore.user?.phone_number.isNullOrEmpty()
}

/**
 * Returns true when it started LoginActivity, telling the caller to stop its own action.
 */
fun redirectToLoginIfNeeded(activity: AppCompatActivity): Boolean {
    if (!hasLogin()) {
        LoginActivity.start(activity)
        return true
    }
    return false
}

fun redirectToBindPhoneIfNeeded(activity: AppCompatActivity): Boolean {
    if (!isPhoneBound()) {
        BindPhoneActivity.start(activity, 4)
        return true
    }
    return false
}

/**
 * Login is checked before the phone, so a logged-out user sees only the login screen. True means
 * one of the two screens was started.
 */
fun checkLoginAndBindPhone(activity: AppCompatActivity): Boolean {
    if (!hasLogin()) {
        LoginActivity.start(activity)
        return true
    }
    if (!isPhoneBound()) {
        BindPhoneActivity.start(activity)
        return true
    }
    return false
}

/**
 * 登录检查
 * [block] 已登录
 */
fun View.setOnLoginClickListener(block: (View) -> Unit) {
    // Login state is checked at click time, not when the listener is set.
    this.setOnClickListener {
        if (hasLogin()) {
            block(it)
        } else {
            LoginActivity.start(toActivity(this.context))
        }
    }
}

/**
 * Looks up the space's cached conversations in the activity-scoped ImConversationViewModel and
 * opens the one whose id equals tid. When the cache, the space or the conversation is missing,
 * nothing happens.
 */
fun openConversationFromCache(activity: FragmentActivity, identifier: String, tid: String) {
    val conversationOpener = ConversationOpenerLambda(activity)
    val coterieCache = ViewModelProvider(activity).get(ImConversationViewModel::class.java).coterieCache.value
    val cacheInfo = coterieCache?.get(identifier)
    val conversations = cacheInfo?.conversations
    conversations?.let {
        it.find { it.id == tid }?.let {
            conversationOpener(identifier, it)
        }
    }
}

/**
 * Runs apply on this same object before serialising it, so the receiver itself is modified. The
 * body uses the JSON media type from AppUrlConfig.
 */
fun JsonObject.json2RequestBody(apply: JsonObject.() -> Unit): RequestBody {
    val mediaType = AppUrlConfig.jsonMediaType
    apply.invoke(this)
    return RequestBody.create(mediaType, this.toString())
}

/**
 * Always true in this build.
 */
fun isFeatureEnabled(): Boolean = true

fun Context.showToast(msg: CharSequence?) {
    ToastUtils.show(this, msg)
}

fun showToast(msg: CharSequence?) {
    ToastUtils.show(msg)
}

fun Context.showSuccessToast(msg: CharSequence?) {
    ToastUtils.showSuccess(this, msg)
}

fun String?.success() {
    ToastUtils.showSuccess(this)
}

fun String?.warning() {
    ToastUtils.showWarning(this)
}

/**
 * Shows a server error in a one-button dialog (as a toast when no activity can host it). [message] is the
 * server's error body (JSON of [Error]) or its plain text; [onOK] gets that error once the user confirms.
 * [identifier] names the space the request was for.
 */
fun Context.showDialog(message: String, onOK: ((Error) -> Unit)? = null, identifier: String? = null) {
    // JSON without an error field, or text that isn't JSON, is wrapped in an ErrorDetail that
    // carries the whole message, so the dialog always has a title.
    val error = try {
        AppConfig.gson.fromJson(message, Error::class.java)?.takeIf { it.error != null }
    } catch (e: Exception) {
        null
    } ?: Error(ErrorDetail("", message))
    // Falls back to the app's top activity when this context isn't one. When there is no activity,
    // or it is finishing, a toast is shown instead, since no dialog can be hosted.
    val activity = (this as? AppCompatActivity) ?: (MyApp.instance.topActivity?.get() as? AppCompatActivity)
    if (activity == null || activity.isFinishing) {
        ToastUtils.show(error.error.message)
        return
    }
    AskDialog.newInstance().run {
        title = error.error.message
        singleButton = true
        sureClick(activity.string(R.string.ok)) {
            onOK?.invoke(error)
        }
        show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
    }
}

/**
 * Hides the soft keyboard of the focused view; true when it was showing.
 */
fun Activity.hideSoftInput(): Boolean {
    val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val token = this.currentFocus?.windowToken ?: return false
    return inputMethodManager.hideSoftInputFromWindow(token, 0)
}

/**
 * On API 28 and above the long version code is returned. Unlike APP_VERSION_CODE, errors from
 * getPackageInfo are not caught here.
 */
fun Context.getAppVersionCode(): Long {
    val info = packageManager.getPackageInfo(packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}

fun Context.getAppVersionName(): String {
    return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
}

@JvmName("deviceModelName")
fun getDeviceModel(): String = Build.MODEL

fun getDeviceType(): String = "android"

fun logMessage(msg: String) {
    logDebug(msg = msg)
}

/**
 * This build serves every space, not one fixed space.
 */
fun isSingleSpaceApp(): Boolean = false

/**
 * Checks only the active network's connected state, not whether a remote host can actually be
 * reached.
 */
fun isNetworkAvailable(): Boolean {
    val manager = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * True only when the active network is connected and its type is Wi-Fi.
 */
fun isWifiConnected(): Boolean {
    val manager = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    return info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI
}

/**
 * True for links this app opens itself (the kinds [getUrlType] knows).
 */
fun isInternalDeepLink(url: String?): Boolean? = url?.let { getUrlType(it) != null }

fun View.onClick(block: (View) -> Unit) {
    setOnClickListener { block(it) }
}

val wxMiniUsername: String
    get() = ConfigManager.configInfo4.thirdSdkKey.wx_mini_username

/**
 * ORs the layout-fullscreen and stable flags into the existing ones, so content extends under the
 * transparent bar while other flags are kept.
 */
fun Activity.transparentStatusBar() {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT
    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
}

/**
 * Acts only on API 23 and above and outside dark mode; in dark mode no flag is cleared.
 */
fun Activity.applyStatusBarDarkIcons() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isDarkMode()) {
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}

/**
 * A camera folder under saveDir(), created together with any missing parents.
 */
fun Context.getCameraDir(): String {
    val dir = File(saveDir(), "camera")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir.absolutePath
}

fun Context.getCacheDirPath(): String = cacheDir.absolutePath

fun Context.getFileDirPath(): String = filesDir.absolutePath

/**
 * Whole numbers with thousands separators, e.g. "12345" as "12,345"; other text stays as it is.
 */
fun String.formatNumber(): String = toLongOrNull()?.let { NumberFormat.getNumberInstance(Locale.US).format(it) } ?: this

/**
 * Reverses formatNumber by dropping every comma, so "12,345" becomes "12345".
 */
fun String.removeNumberFormat(): String = replace(",", "")

/**
 * An amount with at most two decimals, e.g. "12.345" as "12.34"; text that is no number stays as it is.
 */
fun String.formatAmount(): String {
    // DOWN truncates toward zero instead of rounding, so "-1.239" gives "-1.23".
    // stripTrailingZeros can produce exponent form, such as 1E+2 for "100", which toPlainString
    // turns back into "100".
    val amount = toBigDecimalOrNull() ?: return this
    return amount.setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
}

/**
 * Any text that isn't a plain number parses as 0.0, including comma-formatted text such as
 * "1,200".
 */
fun String.parseAmount(): Double = toDoubleOrNull() ?: 0.0

/**
 * Only strictly positive numbers pass; "0", "-5" and non-numeric text all fail.
 */
fun isValidAmount(amount: String): Boolean = (amount.toDoubleOrNull() ?: 0.0) > 0.0

/**
 * Opens the space [identifier] on the home screen, with its cached detail.
 */
fun Activity.openSpace(identifier: String) {
    // When no detail is cached for the identifier, null is passed as the space.
    NewHomeActivity.startWithCoterie(this, SingleCoterieCache.getCoterie(identifier)?.space)
}
