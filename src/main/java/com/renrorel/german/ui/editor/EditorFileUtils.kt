/*
 * Turns file paths and attachment records into the editor's FileData objects, and shrinks images
 * before they are stored. One extension-to-MIME table drives the type lookups. It is filled at
 * first use from the base entries plus the image and audio/video entries. getMimeType reads it
 * forward, and getExtensionForContentType reads it in reverse. The attachment converters call both
 * to fill contentType and fileExtension. Sizes are read through a file channel, with File.length
 * as the fallback, and are formatted in decimal units. compressImage stands apart: it downsamples,
 * rotates by EXIF, encodes into a byte buffer and then writes the bytes out.
 */
package com.renrorel.german.ui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.max

object EditorFileUtils {
    /**
     * Keys are lowercase extensions without the dot. Because mutableMapOf keeps insertion order,
     * the reverse lookup returns the first key added for a shared type. For example, "html" and
     * "htm" both map to text/html, and the reverse lookup yields "html".
     */
    private val mimeTypes = mutableMapOf<String, String>("txt" to "text/plain",
        "rtf" to "text/rtf",
        "rtx" to "text/richtext",
        "html" to "text/html",
        "htm" to "text/html",
        "css" to "text/css",
        "js" to "application/x-javascript",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "pdf" to "application/pdf",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "apk" to "application/vnd.android.package-archive",
        "zip" to "application/zip",
        "rar" to "application/x-rar-compressed",
        "tar" to "application/x-tar",
        "gz" to "application/x-gzip",
        "gtar" to "application/x-gtar",
        "epub" to "application/epub+zip",
        "so" to "application/octet-stream",
        "dmg" to "application/octet-stream",
        "exe" to "application/octet-stream",
        "bin" to "application/octet-stream",
        "lua" to "application/octet-stream",
        "svg" to "image/svg+xml",
        "ico" to "image/x-icon",
        "pic" to "image/pict")

    /**
     * Merged into mimeTypes at init and also read alone by isImageFile, so only these five
     * extensions count as images.
     */
    private val imageMimeTypes = mutableMapOf<String, String>("gif" to "image/gif",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "bmp" to "image/x-ms-bmp")

    private val jpgMimeTypes = mutableMapOf<String, String>("jpg" to "image/jpg")

    /**
     * Merged into mimeTypes at init; its audio suffixes match the ones isAudioFile checks, and mp4
     * is the only suffix isVideoFile checks.
     */
    private val audioVideoMimeTypes = mutableMapOf<String, String>("m4a" to "audio/aac",
        "mp3" to "audio/mpeg",
        "wav" to "audio/x-wav",
        "mp4" to "video/mp4")

    private val audioMimeTypes = mutableMapOf<String, String>("acp" to "audio/x-mei-aac",
        "aif" to "audio/aiff",
        "aiff" to "audio/aiff",
        "au" to "audio/basic")

    private val extendedMimeTypes = mutableMapOf<String, String>("001" to "application/x-001",
        "323" to "text/h323",
        "asa" to "text/asa",
        "asp" to "text/asp",
        "cml" to "text/xml",
        "dcd" to "text/xml",
        "ent" to "text/xml",
        "907" to "drawing/907",
        "awf" to "application/vnd.adobe.workflow",
        "bmp" to "application/x-bmp",
        "c4t" to "application/x-c4t",
        "cal" to "application/x-cals",
        "cdf" to "application/x-netcdf",
        "cel" to "application/x-cel",
        "cg4" to "application/x-g4",
        "cit" to "application/x-cit",
        "cmx" to "application/x-cmx",
        "crl" to "application/pkix-crl",
        "csi" to "application/x-csi",
        "cut" to "application/x-cut",
        "dbm" to "application/x-dbm",
        "der" to "application/x-x509-ca-cert",
        "dib" to "application/x-dib",
        "drw" to "application/x-drw",
        "dwf" to "Model/vnd.dwf",
        "dwg" to "application/x-dwg",
        "dxf" to "application/x-dxf",
        "emf" to "application/x-emf",
    )

    /**
     * Keeps at most two decimals and drops trailing zeros, so 2.50 prints as "2.5"; the decimal
     * separator follows the default locale.
     */
    private val sizeFormat = DecimalFormat("#.##")

    /**
     * Runs once when the object is first touched, so every public lookup already sees the image
     * and audio/video extensions; no keys overlap, so nothing is replaced.
     */
    init {
        // 配置支持的格式
        mimeTypes.putAll(imageMimeTypes)
        mimeTypes.putAll((audioVideoMimeTypes))
    }

    fun hasKnownExtension(path: String): Boolean {
        if(path.isEmpty()) {
            return false
        }
        // A path with no dot is treated as a bare extension, so "PDF" matches through "pdf".
        // Otherwise only the text after the last dot counts: "a.tar.gz" checks "gz", and "file."
        // checks "" and fails.
        return if (path.indexOf(".") == -1) {
            mimeTypes.containsKey(path.lowercase(Locale.getDefault()))
        } else {
            val ext = path.substring(path.lastIndexOf(".") + 1).lowercase(Locale.getDefault())
            mimeTypes.containsKey(ext)
        }
    }

    /**
     * A dotless unknown input returns "" at once. A dotted path with an unknown suffix falls
     * through to extractMimeType and may be probed on disk. "clip.MP4" resolves to "video/mp4"
     * from the table without touching the file.
     */
    fun getMimeType(path: String): String {
        return if (path.indexOf(".") == -1) {
            mimeTypes.get(path.lowercase(Locale.getDefault())) ?: ""
        } else {
            val ext = path.substring(path.lastIndexOf(".") + 1).lowercase(Locale.getDefault())
            val mimeType = mimeTypes[ext]
            if (mimeType.isNullOrEmpty()) {
                extractMimeType(path)
            } else mimeType
        }

    }

    /**
     * 根据给定的内容类型（contentType）获取对应的文件扩展名。
     *
     * 遍历已知扩展名映射表以确定扩展名；内容类型为 "application/octet-stream" 时改为根据文件名确定扩展名。
     * 如果未找到匹配项，则返回默认值 "unKnow"。
     *
     * @param contentType 内容类型，不在支持列表中时返回 "unKnow"。
     * @param filename 可选参数，指定文件名称。若contentType为"application/octet-stream"，则会根据文件名尝试匹配扩展名，为 null 时返回"unKnow"。
     * @return 匹配到的文件扩展名（不含点号），未匹配时返回"unKnow"。例如：返回"mp4"而非".mp4"。
     *
     * 示例:
     * ```
     * getExtensionForContentType("video/mp4")          // 返回"mp4"
     * getExtensionForContentType("image/png")        // 返回"png"
     * getExtensionForContentType("unknown/type")     // 返回"unKnow"
     * getExtensionForContentType("application/octet-stream", "example.png") // 返回"png"
     * ```
     */
    fun getExtensionForContentType(contentType: String, filename: String? = null): String {
        // 如果contentType不在支持列表中，直接返回默认值
        if (!mimeTypes.values.contains(contentType.lowercase(Locale.getDefault()))) {
            // Membership test on the values, done before the slower reverse scan below.
            return "unKnow"
        }

        // 通过内容类型查找对应的扩展名
        val extension = mimeTypes.entries.find { it.value == contentType }?.key
            ?: return "unKnow" // 若未找到，返回默认值

        // 特殊处理：当内容类型为application/octet-stream时，尝试从文件名提取扩展名
        if (contentType == "application/octet-stream") {
            // Octet-stream is shared by so, dmg, exe, bin and lua, so the reverse scan alone would
            // always give "so". The filename decides instead, and with no filename there is
            // nothing to decide from.
            if (filename == null) {
                return "unKnow"
            }
            return if (filename.indexOf(".") == -1) {
                // A dotless filename is taken as the extension itself and returned unchanged when
                // it is a known key.
                mimeTypes[filename.lowercase(Locale.getDefault())]?.let { filename } ?: "unKnow"
            } else {
                val ext = filename.substring(filename.lastIndexOf(".") + 1)
                // The lookup is lowercased but the returned ext keeps its case, so "A.EXE" yields
                // "EXE".
                mimeTypes[ext.lowercase(Locale.getDefault())]?.let { ext } ?: "unKnow"
            }
        }

        // 返回匹配到的扩展名
        return extension
    }

    /**
     * Only local paths that exist are probed. Any failure of MediaMetadataRetriever, such as a
     * file it cannot parse, collapses to an empty string, the same result as a remote or missing
     * path.
     */
    private fun extractMimeType(path: String): String {
        if (!path.startsWith("http") && File(path).exists()) {
            return try {
                val metadata = MediaMetadataRetriever()
                metadata.setDataSource(path)
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: ""
            } catch (e: Exception) {
                ""
            }
        }
        return ""
    }

    /**
     * 获取不含目录和后缀的文件名
     */
    fun getFileNameWithoutExtension(filePath: String): String {
        var returnPath = filePath

        // The directory part is cut first so that a dot in a folder name cannot pass for an
        // extension. "/dir.x/readme" gives "readme". "/sdcard/photo.v2.jpg" gives "photo.v2",
        // because only the last suffix is removed.
        if (returnPath.indexOf("/") != -1) {
            returnPath = returnPath.substring(
                returnPath.lastIndexOf("/") + 1, returnPath.length)
        }

        if (returnPath.indexOf(".") != -1) {
            returnPath = returnPath.substring(0, returnPath.lastIndexOf("."))
        }

        return returnPath
    }

    /**
     * 判断path是否图片文件
     */
    fun isImageFile(path: String): Boolean {
        // Without a dot the whole path is compared, as in hasKnownExtension. Matching ignores
        // case, so "A.PNG" is an image but "a.webp" is not.
        val extension = path.lastIndexOf(".").let {
            if (it != -1 && it < path.length) path.substring(it + 1) else path
        }
        return imageMimeTypes.containsKey(extension.lowercase(Locale.getDefault()))
    }

    /**
     * Uses steps of 1000 with strict comparisons. 999 gives "999 B", and exactly 1000 gives "1000
     * B" because 1.0 is not above 1. 1536 gives "1.54 K", and 2500000 gives "2.5 M". Zero and
     * negative lengths fall to the byte form.
     */
    fun formatFileSize(length: Long): String {
        val result: String
        var sub_string = ""
        if (length >= 1) {
            val size = length / 1000f
            if (size > 1000f) {
                sub_string = sizeFormat.format(size / 1000f)
                result = "$sub_string M"
            } else if (size > 1) {
                sub_string = sizeFormat.format(size)
                result = "$sub_string K"
            } else {
                result = "$length B"
            }

        } else {
            result = "$length B"
        }
        return result
    }

    /**
     * These suffix checks ignore case and look only at the name, never at the file content.
     */
    fun isGifFile(path: String):Boolean{
        return path.endsWith(".gif",true)
    }

    fun isPngFile(path: String):Boolean{
        return path.endsWith(".png",true)
    }

    /**
     * Only the .mp4 suffix counts. The nullable overload below needs its own JVM name because
     * String and String? compile to the same signature.
     */
    fun isVideoFile(path: String):Boolean{
        return path.endsWith(".mp4",true)
    }

    /** A missing path is no video. */
    @JvmName("isVideoPath")
    fun isVideoFile(path: String?): Boolean = path != null && isVideoFile(path)

    fun isAudioFile(path: String):Boolean{
        return path.endsWith(".m4a",true) || path.endsWith(".mp3",true) || path.endsWith(".wav",true)
    }

    fun fileExists(path: String):Boolean{
        val file = File(path)
        return file.exists()
    }

    /**
     * 根据本地文件路径和名称来创建文件数据对象。
     *
     * @param filePath 文件的本地路径，为空字符串时返回 null。
     * @param original_pic 可为空，提供原始图片的 URL 或其他唯一标识，用于指定相关联的原始图片。
     * @return 返回 [FileData] 类型的对象，包含文件的基本信息。如果输入无效则返回 null。
     *
     * 函数会根据提供的文件路径读取并验证文件大小，若超出限制则提示用户并返回 null。
     * 若正常则构造 `FileData` 对象，包括类型、大小、标题、文件名、扩展名等信息。
     *
     */
    fun createLocalFileData(filePath:String ,original_pic:String?): FileData?{
        if(filePath.isEmpty()) return null
        val file = File(filePath)

        // 优先通过文件通道获取大小，失败时退回 file.length()
        val fileSize = try {
            FileInputStream(file).use { inputStream ->
                inputStream.channel.size()
            }
        } catch (e: Exception) {
            // File.length returns 0 for a missing or unreadable file, so such a path passes the
            // size check with size 0.
            file.length()
        }

        // The limit is 20 MiB, which is 20971520 bytes, the same constant measureFilesSize uses. A
        // file of exactly that size is still accepted. A larger file shows a toast and yields
        // null.
        if(fileSize>20*1024*1024){
            ToastUtils.show(MyApp.instance, MyApp.instance.getString(R.string.upload_pic_limit))
            return null
        }

        return FileData().apply {
            // The same type code imageToFileData uses; the video, audio and file converters use 2,
            // 3 and 1.
            type = 0
            this.fileSize = fileSize
            this.filePath = filePath
            this.title = getFileNameWithoutExtension(filePath)
            // A random UUID becomes fileName, and the readable name without directory or suffix
            // goes to title.
            this.fileName = UUID.randomUUID().toString()
            this.contentType = getMimeType(filePath)
            // The extension is re-derived from the MIME type, not copied from the path.
            // "photo.jpeg" gets image/jpeg and then ".jpg", the first key for that type. No
            // filename is passed here, so an octet-stream file such as "tool.exe" ends up as
            // ".unKnow".
            this.fileExtension = ".${getExtensionForContentType(this.contentType)}"
            this.desc = formatFileSize(fileSize)
            this.original_pic = original_pic

        }
    }

    fun imageToFileData(image: AttachmentImage):FileData{
        return FileData().apply {
            type = 0

            this.width = image.width
            this.height = image.height
            // title and fileName are set only when the filename contains a dot; otherwise they
            // keep FileData's defaults, while contentType and fileExtension are still filled.
            image.filename?.let { filename->
                val index = filename.lastIndexOf(".")
                if (index != -1) {
                    title = filename.substring(0,index)
                    fileName = UUID.randomUUID().toString()
                }
                // A non-empty content_type from the attachment wins over the guess made from the
                // filename.
                this.contentType = if(image.content_type.isNullOrEmpty()){getMimeType(filename)}else{image.content_type}
                this.fileExtension = ".${getExtensionForContentType(this.contentType)}"
            }
            fileSize = image.filesize
            desc = formatFileSize(fileSize)
            // A URL starting with "http" is treated as remote and stored as fileUrl; anything else
            // is kept as a local filePath.
            image.url?.let { path->
                if (path.startsWith("http")) {
                    fileUrl = image.url
                }else{
                    this.filePath = image.url
                }
            }
            this.original_pic = image.original_pic

        }
    }

    /**
     * Uses the same filename and URL rules as imageToFileData, and adds the video id, the cover
     * and the duration converted to Double.
     */
    fun videoToFileData(video: AttachmentVideo):FileData{
        return FileData().apply {
            type = 2

            this.width = video.width
            this.height = video.height
            video.filename?.let { filename->
                val index = filename.lastIndexOf(".")
                if (index != -1) {
                    title = filename.substring(0,index)
                    fileName = UUID.randomUUID().toString()
                }
                this.contentType = if(video.content_type.isNullOrEmpty()){getMimeType(filename)}else{video.content_type}
                this.fileExtension = ".${getExtensionForContentType(this.contentType)}"
            }
            this.videoId = video.video_id
            this.cover_url = video.cover_url
            this.duration = video.duration.toDouble()
            fileSize = video.filesize
            desc = formatFileSize(fileSize)
            video.url?.let { path->
                if (path.startsWith("http")) {
                    fileUrl = video.url
                }else{
                    this.filePath = video.url
                }
            }

        }
    }

    /**
     * Same filename and URL handling as imageToFileData; width and height are not copied for
     * audio.
     */
    fun audioToFileData(audio: AttachmentAudio):FileData{
        return FileData().apply {
            type = 3

            audio.filename?.let { filename->
                val index = filename.lastIndexOf(".")
                if (index != -1) {
                    title = filename.substring(0,index)
                    fileName = UUID.randomUUID().toString()
                }
                this.contentType = if(audio.content_type.isNullOrEmpty()){getMimeType(filename)}else{audio.content_type}
                this.fileExtension = ".${getExtensionForContentType(this.contentType)}"
            }
            this.duration = audio.duration
            fileSize = audio.filesize
            desc = formatFileSize(fileSize)
            audio.url?.let { path->
                if (path.startsWith("http")) {
                    fileUrl = audio.url
                }else{
                    this.filePath = audio.url
                }
            }

        }
    }

    fun fileToFileData(file: AttachmentFile):FileData{
        return FileData().apply {
            type = 1

            file.filename?.let { filename->
                val index = filename.lastIndexOf(".")
                if (index != -1) {
                    title = filename.substring(0,index)
                    fileName = UUID.randomUUID().toString()
                    fileExtension = filename.substring(index)
                }
                this.contentType = if(file.content_type.isNullOrEmpty()){getMimeType(filename)}else{file.content_type!!}
                // Unlike the other converters, this call passes the filename, so octet-stream
                // files keep their real suffix. A "tool.exe" with that type becomes ".exe" rather
                // than ".unKnow".
                this.fileExtension = ".${getExtensionForContentType(this.contentType, file.filename)}"
            }

            fileSize = file.filesize
            desc = formatFileSize(fileSize)
            file.url?.let { path->
                if (path.startsWith("http")) {
                    fileUrl = file.url
                }else{
                    this.filePath = file.url
                }
            }

        }
    }

    /**
     * Returns the summed byte count and whether any single file, not the total, exceeds 20 MiB; an
     * empty list gives (0, false).
     */
    fun measureFilesSize(files: List<String>): Pair<Long,Boolean> {
        var totalSize = 0L
        var overLimit = false

        files.forEach { filePath ->
            val file = File(filePath)

            val fileSize = try {
                FileInputStream(file).use { it.channel.size() }
            } catch (e: Exception) {
                // A missing file falls back to File.length, which is 0, so it adds nothing and
                // never trips the limit.
                file.length()
            }

            totalSize+=fileSize

            if (fileSize > 20971520) {
                overLimit = true
            }

        }

        return totalSize to overLimit
    }

    /**
     * 压缩图片到指定输出路径
     *
     * @param srcImagePath 源图片路径（支持PNG/JPG等常见格式）
     * @param outImagePath 输出压缩图片路径
     * @param disablePngToJpeg 为true时：无需降采样的图片直接复制原图，且不进行JPEG质量压缩
     *
     * 功能说明：
     * 1. 使用`inSampleSize`按2的倍数降采样，直到像素数和宽高都在限制内，降低内存消耗。
     * 2. PNG图片按PNG格式编码，其它按JPEG编码；编码结果超过1MB且disablePngToJpeg为false时，改用JPEG重新压缩。
     * 3. 自动兼容EXIF方向信息，通过旋转位图保持图片逻辑朝向。
     * 4. 支持JPEG质量动态压缩（最低30%质量）。
     *
     * 注意事项：
     * - 避免使用大图直接解码，降采样可显著减少内存占用。
     *
     */
    fun compressImage(srcImagePath: String, outImagePath: String, disablePngToJpeg: Boolean = false) {
        //获取bitmap大小 是允许最大大小的多少倍
        val op = BitmapFactory.Options()
        //避免OOM
        op.inJustDecodeBounds = true
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; it only
        // fills outWidth and outHeight.
        BitmapFactory.decodeFile(srcImagePath, op)
        //原图片的高宽
        var srcWidth = op.outWidth.toFloat()
        var srcHeight = op.outHeight.toFloat()
        logDebug("FileUtils", "options.outWidth = $srcWidth,options.outHeight=$srcHeight")
        var degree = 0
        try {
            //读取图片文件信息类
            val exifInterface = ExifInterface(srcImagePath)
            //获取图片的旋转信息
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED)
            // Only the three plain rotations are honoured. Mirrored and undefined orientations
            // leave degree at 0, as does any EXIF read failure caught below.
            degree = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: java.lang.Exception) {
            logDebug("FileUtils", e.message + ",srcImagePath=" + srcImagePath)
        }

        var inSampleSize = 1

        // Halves the size until it has at most 16777216 pixels and neither side exceeds 30000. For
        // example, 6000x4000 is 24000000 pixels, so one step gives inSampleSize 2 and 3000x2000.
        // 32000x100 is small in area but too wide, so it also halves, to 16000x50.
        while (srcWidth * srcHeight > 16777216 || srcWidth > 30000 || srcHeight > 30000) {
            inSampleSize *= 2
            srcWidth /= 2f
            srcHeight /= 2f
            logDebug("FileUtils", "calc width*height end srcWidth=$srcWidth ,srcHeight=$srcHeight, ")
        }
        op.inSampleSize = inSampleSize
        // Switched back off so the next decodeFile returns real pixels at the chosen sample size.
        op.inJustDecodeBounds = false

        // The copy keeps the original bytes, so the EXIF rotation is not applied on this path.
        // copyTo does not overwrite, so an existing output file makes it throw, and that is only
        // logged.
        if(op.inSampleSize == 1 && disablePngToJpeg){
            /** 直接复制原图*/
            try {
                File(srcImagePath).copyTo(File(outImagePath))
            }catch (e:Exception){
                logDebug(msg = e.message.toString())
            }

            return
        }

        var bitmap: Bitmap? = null
        try {
            // If decoding runs out of memory, bitmap stays null and the let block below is
            // skipped, so no output is written.
            bitmap = BitmapFactory.decodeFile(srcImagePath, op)

            logDebug("FileUtils", "options.outWidth = $srcWidth,options.outHeight=$srcHeight")
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        bitmap?.let { btp ->
            var bitmapToStore = btp
            // Rotating writes the EXIF orientation into the pixels, so the stored image appears
            // upright without relying on an orientation tag.
            if(degree!=0){
                val newBitmap: Bitmap
                val matrix = Matrix()
                matrix.postRotate(degree.toFloat())
                newBitmap = Bitmap.createBitmap(bitmapToStore, 0, 0, bitmapToStore.width, bitmapToStore.height, matrix, true)
                bitmapToStore = newBitmap
            }

            val baos = ByteArrayOutputStream()
            //PNG不能设置压缩

            val compressFormat:Bitmap.CompressFormat = if(isPngFile(srcImagePath)){
                Bitmap.CompressFormat.PNG
            }else Bitmap.CompressFormat.JPEG

            // Quality 100 has no effect for lossless PNG; the format depends only on the source
            // suffix.
            bitmapToStore.compress(compressFormat, 100, baos)
            // Above 1 MiB (1048576 bytes) the bitmap is re-encoded as JPEG whatever the source
            // format, so a large PNG is written to outImagePath as JPEG bytes.
            if (baos.toByteArray().size > 1048576 && !disablePngToJpeg) {
                var options = 80
                // Starts at quality 80 and repeats only while the result exceeds 16 MiB, stepping
                // down 80, 70, 60, 50, 40, 30. It stops after the quality-30 pass, so most images
                // leave after a single JPEG at 80.
                do {
                    val ITEM_REPEAT = 10 // 递减的百分比
                    baos.reset()
                    //png图片转字节流会对图片进行解码   所以保存的时候需要使用jpeg
                    bitmapToStore.compress(Bitmap.CompressFormat.JPEG, options, baos)
                    val length = baos.toByteArray().size
                    if(options==30){
                        break
                    }
                    options -= ITEM_REPEAT
                    options = max(0, options)
                } while (length > 16777216)
            }

            // The pixels are no longer needed once the encoded bytes sit in baos, so the bitmap
            // can be released before writing.
            bitmapToStore.recycle()

            var fos: FileOutputStream? = null
            var bos: BufferedOutputStream? = null
            try {
                val file = File(outImagePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                fos = FileOutputStream(file)
                bos = BufferedOutputStream(fos)
                bos.write(baos.toByteArray())
                // The flush pushes the buffered bytes into fos before the finally block closes the
                // streams.
                bos.flush()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect; baos is not used again after
                    // the write.
                    baos.close()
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
        }
    }
}
