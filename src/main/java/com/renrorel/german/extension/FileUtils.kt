/*
 * Builds local file paths for images downloaded from URLs, copies or renames those files so they
 * carry a real image extension, and deletes files and registers them with the Android media
 * scanner. urlToCachePath marks the image type with a numeric suffix (.0 gif, .1 jpg, .2 png, .3
 * other), and renameToSaveName later maps that suffix back to a real extension. Names with any
 * other suffix get their extension from the MIME type that BitmapFactory reads from the file
 * header, through EditorFileUtils. The three path builders create the cache directory when it is
 * missing, but they never create the file itself. The FileUtils object forwards each call to an
 * extension function so callers can use the plain call form.
 */
package com.renrorel.german.extension

import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import com.renrorel.german.MyApp
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.utils.logDebug
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

/**
 * Only the header is decoded because inJustDecodeBounds is set, so no bitmap memory is allocated.
 * A file that BitmapFactory cannot read gives false.
 */
fun File.isGif(): Boolean {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(absolutePath, options)
    return options.outMimeType == "image/gif"
}

/**
 * Walks the tree depth-first and deletes only regular files; directories are walked but delete()
 * is never called on them. Every visited path is rescanned, so the media store drops its entries
 * for the deleted files.
 */
fun File.deleteFile() {
    if (isDirectory) {
        for (child in listFiles()) {
            child.deleteFile()
        }
    } else if (exists()) {
        delete()
    }

    mediaScan()
}

/**
 * The scan runs asynchronously with the application context. A null MIME type lets the scanner
 * infer the type, and the callback only logs.
 */
fun File.mediaScan() {
    val context = MyApp.instance
    MediaScannerConnection.scanFile(context, arrayOf(absolutePath), null
    ) { path, uri ->
        logDebug("MediaScanWork", "file $path was scanned seccessfully: $uri")
    }
}

/**
 * A missing file is returned unchanged. Otherwise the target from renameToSaveName is returned
 * whether or not renameTo succeeded, but it is scanned only on success; for example, "abc.1"
 * becomes "abc.jpg".
 */
fun File.renameAndMediaScan(): File {
    if (!exists()) {
        return this
    }
    renameToSaveName()
    val renameFile = renameToSaveName()

    if (renameTo(renameFile)) {
        val context = MyApp.instance
        MediaScannerConnection.scanFile(context, arrayOf(renameFile.absolutePath), null
        ) { path, uri ->
            logDebug("MediaScanWork", "file $renameFile.absolutePath was scanned seccessfully: $uri")
        }
    }
    return renameFile
}

fun String.urlToCachePath(): String {
    val fileNameBuilder = StringBuilder()
    fileNameBuilder.append(getUrlBaseName(this))
    if (fileNameBuilder.isEmpty()) {
        fileNameBuilder.append(UUID.randomUUID().toString())
    }
    fileNameBuilder.append(".")
    if (substringAfterLast(".", "").isImageSuffix()) {
        fileNameBuilder.append(substringAfterLast(".", ""))
    } else {
        fileNameBuilder.append("jpg")
    }
    val fileDir = StringBuilder(FileStore.CacheDirs.getCacheDir()!!.absolutePath)
    val fileName = fileNameBuilder.toString()
    // 缓存文件用数字后缀标记图片类型：0=gif，1=jpg，2=png，3=其它
    val newFileName = if (fileName.lastIndexOf(".") != -1) {
        val nameBase = fileName.substring(0, fileName.lastIndexOf("."))
        // 获得文件后缀名
        val suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length)
        // ".jpeg" also maps to .1, so renameToSaveName later turns it into ".jpg".
        when (suffix) {
            ".jpg", ".jpeg" -> {
                "$nameBase.1"
            }

            ".gif" -> {
                "$nameBase.0"
            }

            ".png" -> {
                "$nameBase.2"
            }

            else -> {
                "$nameBase.3"
            }
        }
    } else {
        "$fileName.3"
    }
    val fileDire = File(fileDir.toString())
    val destFile = File(fileDire, newFileName)
    logDebug("urlToCachePath", "fileDir=$fileDir,absolutePath=${destFile.absolutePath}")
    if (!fileDire.exists()) {
        fileDire.mkdirs()
    }
    return destFile.absolutePath
}

/**
 * Uses the same naming as urlToCachePath but keeps the real image extension, in the same cache
 * directory: ".../photo.png" gives "<cacheDir>/photo.png", and an unknown extension becomes
 * ".jpg".
 */
fun String.urlToSavePath(): String {
    val fileNameBuilder = StringBuilder()
    fileNameBuilder.append(getUrlBaseName(this))
    if (fileNameBuilder.isEmpty()) {
        fileNameBuilder.append(UUID.randomUUID().toString())
    }
    fileNameBuilder.append(".")
    if (substringAfterLast(".", "").isImageSuffix()) {
        fileNameBuilder.append(substringAfterLast(".", ""))
    } else {
        fileNameBuilder.append("jpg")
    }
    val fileDir = StringBuilder(FileStore.CacheDirs.getCacheDir()!!.absolutePath)
    val fileDire = File(fileDir.toString())
    val fileName = fileNameBuilder.toString()
    val destFile = File(fileDire, fileName)
    logDebug("urlToCachePath", "fileDir=$fileDir,absolutePath=${destFile.absolutePath}")
    if (!fileDire.exists()) {
        fileDire.mkdirs()
    }
    return destFile.absolutePath
}

fun String.isImageSuffix(): Boolean {
    return this == "jpg" ||
        this == "jpeg" ||
        this == "png" || this == "gif"
}

/**
 * Each call returns a new random name, so two calls never share a file. The directory is
 * "<cacheDir>/im/<identifier>", or "/im/default" when identifier is empty, and any imExt
 * containing "gif" in any case gives ".gif".
 */
fun String.urlToImPath(identifier: String, imExt: String): String {
    val type = imExt.lowercase()
    var name = if (type.contains("gif")) {
        UUID.randomUUID().toString() + ".gif"
    } else {
        UUID.randomUUID().toString() + ".jpg"
    }
    var fileDir = StringBuilder(FileStore.CacheDirs.getCacheDir()!!.absolutePath)
    fileDir.append("/im")
    if (identifier.isNotEmpty()) {
        fileDir.append("/$identifier")
    } else {
        fileDir.append("/default")
    }
    val fileDire = File(fileDir.toString())
    val destFile = File(fileDire, name)
    logDebug("urlToImPath", "fileDir=$fileDir,absolutePath=${destFile.absolutePath}")
    if (!fileDire.exists()) {
        fileDire.mkdirs()
    }
    return destFile.absolutePath
}

/**
 * The extension comes from the file's decoded MIME type, not from the URL. For example, a PNG file
 * downloaded from ".../photo.jpg" saves as "photojpg.png", while ".../photo.png" saves as
 * "photo.png". An existing destination is left untouched, so repeated calls do not overwrite or
 * rescan it.
 */
fun File.fileCopyToSavePath(downUrl: String) {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(absolutePath, options)
    val extension = EditorFileUtils.getExtensionForContentType(options.outMimeType)

    // When the URL does not end with the detected extension, every dot in the file name is
    // removed before the new extension is appended.
    val destInternalSavePath = if (downUrl.endsWith(".$extension")) {
        downUrl.urlToSavePath()
    } else {
        File(downUrl.urlToSavePath()).let {
            File(it.parentFile, it.name.replace(".", "") + ".$extension").absolutePath
        }
    }

    val destFile1 = File(destInternalSavePath)
    if (!destFile1.exists()) {
        copyTo(destFile1)
        destFile1.mediaScan()
    }
}

/**
 * 把缓存文件名换成带图片后缀的保存文件名，并返回新文件（本身不重命名）
 */
fun File.renameToSaveName(): File {
    // A file that does not exist is returned as it is.
    if (!exists()) {
        return this
    }

    val name = this.name
    if (name.lastIndexOf(".") != -1) {
        val suffix = name.substring(name.lastIndexOf("."), name.length)
        val mNewImagePathName = name.substring(0, name.lastIndexOf("."))
        // Only the numeric suffixes written by urlToCachePath map directly to an extension. ".3"
        // and any other suffix fall through to MIME detection.
        when (suffix) {
            ".0" -> return File(parentFile, "$mNewImagePathName.gif")
            ".1" -> return File(parentFile, "$mNewImagePathName.jpg")
            ".2" -> return File(parentFile, "$mNewImagePathName.png")
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(absolutePath, options)
        val parent = parentFile
        // Every dot is removed before the detected extension is appended: a PNG named "abc.3"
        // becomes "abc3.png".
        val mNewImagePathNameWithoutDotSuffix = name.replace(".", "")
        val extension =
            EditorFileUtils.getExtensionForContentType(options.outMimeType)
        return File(parent, "$mNewImagePathNameWithoutDotSuffix.$extension")
    } else {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(absolutePath, options)
        val parent = parentFile
        val mNewImagePathNameWithoutDotSuffix = name.replace(".", "")
        val extension =
            EditorFileUtils.getExtensionForContentType(options.outMimeType)
        return File(parent, "$mNewImagePathNameWithoutDotSuffix.$extension")
    }
}

/**
 * use closes the input even when copying fails. createNewFile needs the parent directory to exist
 * already, and FileOutputStream truncates any earlier content.
 */
fun InputStream.toFile(path: String) {
    use { input ->
        val destFile = File(path)
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        FileOutputStream(destFile).use { output ->
            input.copyTo(output)
        }
    }
}

/**
 * 以上扩展函数的静态调用形式：FileUtils.x(receiver, ...)
 */
object FileUtils {

    fun isGifFile(file: File) = file.isGif()

    fun deleteRecursively(file: File) = file.deleteFile()

    fun scanMedia(file: File) = file.mediaScan()

    fun renameAndScan(file: File) = file.renameAndMediaScan()

    fun cachePathForUrl(url: String) = url.urlToCachePath()

    fun savePathForUrl(url: String) = url.urlToSavePath()

    fun copyFileToSavePath(file: File, downUrl: String) = file.fileCopyToSavePath(downUrl)

    fun writeStreamToFile(input: InputStream, path: String) = input.toFile(path)
}

/** The last path segment of a URL without query and extension: ".../a/photo.jpg?x=1" gives "photo". */
private fun getUrlBaseName(url: String): String =
    url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringBeforeLast('.')
