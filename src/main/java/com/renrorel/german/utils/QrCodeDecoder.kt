/*
 * Decodes a QR code from an image file on disk. decodeQrCode reads the file's bounds, downsamples
 * it with calculateInSampleSize toward 256 pixels, and tries three ZXing readers in turn on one
 * binarized bitmap. If all three fail, it passes the path to decodeQrCodeScaled. That function
 * repeats the same three readers with a sample size based on the height divided by 400, then
 * returns null. Each reader's failure is caught and logged, so control moves on to the next
 * attempt.
 */
package com.renrorel.german.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import java.util.Hashtable
import com.google.zxing.common.HybridBinarizer

/**
 * 提供根据本地图像，
 * 解析图像中的QR二维码。
 */
fun decodeQrCode(path: String?): Result? {

    if (path == null) {
        return null
    }

    val hintMap = Hashtable<DecodeHintType, Any>()
    hintMap[DecodeHintType.CHARACTER_SET] = "utf-8" // 设置二维码内容的编码
    hintMap[DecodeHintType.TRY_HARDER] = true
    hintMap[DecodeHintType.POSSIBLE_FORMATS] = BarcodeFormat.QR_CODE

    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true // 先获取原大小
    // This pass fills options.outWidth and outHeight without allocating pixels, which
    // calculateInSampleSize needs.
    BitmapFactory.decodeFile(path, options)
    options.inSampleSize =
        calculateInSampleSize(
            options,
            256,
            256
        )
    // Without this reset, the second decodeFile would again return no bitmap.
    options.inJustDecodeBounds = false
    // An unreadable or non-image file makes decodeFile return null here, ending the attempt with
    // null.
    val bitmap: Bitmap = BitmapFactory.decodeFile(path, options) ?: return null
    // After a real decode, outWidth and outHeight hold the sampled size, which matches the bitmap,
    // so the pixel array fits exactly.
    val width = options.outWidth
    val height = options.outHeight
    val pixels = IntArray(width * height)

    try {
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    } catch (e: Exception) {
        return null
    }
    // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds them
    // locally into black and white.
    val lsr = RGBLuminanceSource(options.outWidth, options.outHeight, pixels)
    val bitmap1 = BinaryBitmap(HybridBinarizer(lsr))
    val reader = QRCodeReader()
    try {
        val result = reader.decode(bitmap1, hintMap)
        "识别成功1 result = ${result.text}".logErrorDefaultTag()
        return result
    } catch (e: Exception) {
        "识别失败1".logErrorDefaultTag()
    }
    val reader1 = QRCodeMultiReader()
    try {
        val result1 = reader1.decodeMultiple(bitmap1, hintMap)
        "识别成功2 result = ${result1[0].text}".logErrorDefaultTag()
        // Only the first of the codes found is returned.
        return result1[0]
    } catch (e: Exception) {
        "识别失败2".logErrorDefaultTag()
    }
    val reader2 = MultiFormatReader()
    try {
        // Called without the hint map, so the reader tries its default formats.
        val result2: Result = reader2.decode(bitmap1)
        "识别成功3 result = ${result2.text}".logErrorDefaultTag()
        return result2
    } catch (e: Exception) {
        "识别失败3".logErrorDefaultTag()
    }
    return decodeQrCodeScaled(path)
}

fun decodeQrCodeScaled(bitmapPath: String): Result? {
    val hintMap = Hashtable<DecodeHintType, Any>()
    hintMap[DecodeHintType.CHARACTER_SET] = "utf-8" // 设置二维码内容的编码

    hintMap[DecodeHintType.TRY_HARDER] = true
    hintMap[DecodeHintType.POSSIBLE_FORMATS] = BarcodeFormat.QR_CODE
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true // 先获取原大小
    BitmapFactory.decodeFile(bitmapPath, options)
    // Only the height sets the factor: a 1200-pixel-tall image gives 3, while a 300-pixel-tall one
    // gives 0, which the next check raises to 1.
    options.inSampleSize = options.outHeight / 400
    if (options.inSampleSize <= 0) {
        options.inSampleSize = 1 // 防止其值小于或等于0
    }
    options.inJustDecodeBounds = false
    val bitmap: Bitmap = BitmapFactory.decodeFile(bitmapPath, options)
    val width: Int = options.outWidth
    val height: Int = options.outHeight
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val source = RGBLuminanceSource(options.outWidth, options.outHeight, pixels)
    val bitmap1 = BinaryBitmap(HybridBinarizer(source))
    val reader = QRCodeReader()
    try {
        val result = reader.decode(bitmap1, hintMap)
        "识别成功11 result = ${result.text}".logErrorDefaultTag()
        return result
    } catch (e: Exception) {
        "识别失败11".logErrorDefaultTag()
    }
    val reader1 = QRCodeMultiReader()
    try {
        val result1 = reader1.decodeMultiple(bitmap1, hintMap)
        "识别成功12 result = ${result1[0].text}".logErrorDefaultTag()
        return result1[0]
    } catch (e: Exception) {
        "识别失败12".logErrorDefaultTag()
    }
    val reader2 = MultiFormatReader()
    try {
        val result2: Result = reader2.decode(bitmap1)
        "识别成功13 result = ${result2.text}".logErrorDefaultTag()
        return result2
    } catch (e: Exception) {
        "识别失败13".logErrorDefaultTag()
    }
    return null
}

fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // Raw height and width of image
    val height: Int = options.outHeight
    val width: Int = options.outWidth
    var inSampleSize = 1
    // Images no larger than the target on either side keep a factor of 1.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2

        // 取最大的 2 的幂，使缩放后的一半宽高仍大于所需宽高
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }
    return inSampleSize
}
