/*
 * Shows a picture file for cropping and returns the cropped result to the caller. start passes the
 * image path, an output name and a crop mode. onCreate locks portrait, goes full screen and calls
 * setupImage, which rejects unreadable or empty files with a toast and finish. Otherwise the file
 * is decoded at a reduced size, turned upright from its EXIF orientation and handed with the crop
 * mode to CropRoundImageView. The complete button has that view crop to a file under the given
 * name and sends it back under Param.CROPPED_IMAGE with RESULT_OK; cancel closes without setting a
 * result.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.calculateInSampleSize
import java.io.File
import java.io.FileInputStream

class CropImageActivity : AppBaseActivity(), View.OnClickListener {

    /**
     * 要去截取的裁剪模式
     */
    private var cropMode = TYPE_DEFAULT
    private var imagePath: String = ""
    /**
     * Output name from PIC_NAME. It is read only after the image passes its checks, and
     * saveCroppedImage needs it.
     */
    private lateinit var name: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is requested only when the activity is not already portrait.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val intent = intent
        // A missing mode falls back to TYPE_DEFAULT, which is 0.
        cropMode = intent.getIntExtra(Param.CROP_MODE, TYPE_DEFAULT)

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_crop_img)
        setupImage()
    }

    /**
     * 初始化intent中传递过来的图片
     */
    private fun setupImage() {
        findViewById<AppCompatTextView>(R.id.complete).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener(this)
        imagePath = intent.getStringExtra(IMAGE_URL)!!

        try {
            val options = BitmapFactory.Options()
            // Bounds-only decode: reads width and height without allocating pixels, to test
            // whether the file decodes as an image at all.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            val srcWidth = options.outWidth
            val srcHeight = options.outHeight
            when {
                // BitmapFactory reports -1 for dimensions it cannot read. Zero is treated the
                // same, so a non-image or broken file ends the screen here.
                srcWidth == -1 || srcHeight == -1 || srcWidth == 0 || srcHeight == 0 ->{
                    ToastUtils.showToast(this, string(R.string.pic_error))
                    finish()
                    return
                }
            }
        } catch (e: Exception) {
            ToastUtils.showToast(this, string(R.string.pic_error))
            finish()
            return
        }

        // Reached only after the bounds check passed. A file whose size reads as zero still
        // finishes the screen.
        if (TextUtils.isEmpty(imagePath)) {
            ToastUtils.showToast(this, string(R.string.pic_error))
            finish()
            return
        } else {
            val picFile = File(imagePath)
            val fileSize = getFileSize(picFile)
            if (fileSize == 0L) {
                ToastUtils.showToast(this, string(R.string.pic_error))
                finish()
                return
            }
        }

        // Read after validation. A missing PIC_NAME extra throws here.
        name = intent.getStringExtra(PIC_NAME)!!
        showHeadImage(imagePath)
        onImageReady()
    }

    /**
     * 获取文件大小
     * @param f File
     * @return Long
     */
    private fun getFileSize(f: File?): Long {
        var size: Long = 0
        if (f == null) {
            return 0L
        }
        if (f.exists()) {
            try {
                // The size is the stream's available() count. It stays 0 when the file is missing
                // or opening fails, and use closes the stream either way.
                FileInputStream(f).use { fis -> size = fis.available().toLong() }
            } catch (ignored: Exception) {
            }
        }
        return size
    }

    /**
     * 展示图片
     * @param url String
     */
    private fun showHeadImage(url: String): View {
        // CENTER_INSIDE keeps the whole picture visible, scaling it down but never up.
        findViewById<CropRoundImageView>(R.id.user_head_img).scaleType = ImageView.ScaleType.CENTER_INSIDE
        findViewById<CropRoundImageView>(R.id.user_head_img).isDrawingCacheEnabled = true
        // The bitmap is decoded and rotated on the calling thread before the view receives it
        // together with the crop mode.
        findViewById<CropRoundImageView>(R.id.user_head_img).setCropBitmap(decodeRotatedBitmap(url), cropMode)
        return findViewById<CropRoundImageView>(R.id.user_head_img)
    }

    /**
     * 对图片文件进行解码
     * @param fileName String
     * @return Bitmap
     */
    private fun decodeRotatedBitmap(fileName: String): Bitmap {
        var rotation = 0f
        val options = BitmapFactory.Options()
        // RGB_565 stores two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(fileName, options)
        // The sample size comes from the bounds read just above and a 1024 by 1024 target.
        // inJustDecodeBounds must be reset afterwards, or the real decode returns no bitmap.
        options.inSampleSize = calculateInSampleSize(options, 1024f, 1024f)
        options.inInputShareable = true
        options.inJustDecodeBounds = false
        rotation = readExifRotation(fileName)

        val newBitmap: Bitmap
        // A rotated copy is built with the matrix. For example, an EXIF value of ROTATE_90 turns a
        // decoded 800 by 600 bitmap into 600 by 800. With rotation 0 the decoded bitmap is
        // returned as it is.
        if (rotation != 0f) {
            val matrix = Matrix()
            matrix.postRotate(rotation)
            val srcBitmap = BitmapFactory.decodeFile(fileName, options)
            newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        } else {
            newBitmap = BitmapFactory.decodeFile(fileName, options)
        }
        return newBitmap
    }

    /**
     * Ids other than complete and cancel are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.complete -> {
                saveCroppedImage()
            }
            R.id.cancel -> {
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * 读取图片文件旋转的角度
     * @param path String 图片绝对路径
     * @return Float 图片旋转的角度
     */
    private fun readExifRotation(path: String): Float {
        var rotation = 0f
        try {
            val exifInterface = ExifInterface(path)
            // -1 is the default returned when the orientation tag is absent.
            val exifOritenatin = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)
            if (exifOritenatin != -1) {
                // Only the three pure rotations map to degrees. Normal, mirrored and transposed
                // values leave 0, and so does any exception while reading.
                when (exifOritenatin) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        rotation = 90f
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        rotation = 180f
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        rotation = 270f
                    }
                    else -> {
                    }
                }
            }
        } catch (ignore: Exception) {
        }
        return rotation
    }

    /**
     * 保存截后的图片并返回给调用处
     */
    private fun saveCroppedImage() {
        // The view crops with the mode given in showHeadImage and saves under name. Its return
        // value goes back to the caller in the result intent.
        val croppedImage = findViewById<CropRoundImageView>(R.id.user_head_img).cropToFile(name)
        val intent = Intent()
        intent.putExtra(Param.CROPPED_IMAGE, croppedImage)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun onImageReady() {

    }

    companion object {
        /**
         * 默认的图片裁剪模式
         */
        private const val TYPE_DEFAULT = 0
        /**
         * 第一种裁剪模式
         */
        private const val MODE_FIRST = 1
        /**
         * 第二种裁剪模式
         */
        private const val MODE_SECOND = 2
        /**
         * 第三种裁剪模式
         */
        private const val MODE_THIRD = 3

        /**
         * Public read-only views of the private mode constants, for callers choosing a mode when
         * calling start.
         */
        val defaultMode: Int
            get() = TYPE_DEFAULT
        val modeFirst: Int
            get() = MODE_FIRST
        val modeSecond: Int
            get() = MODE_SECOND
        val modeThird: Int
            get() = MODE_THIRD

        /**
         * 用于intent传递图片地址
         */
        private const val IMAGE_URL = "image_url"

        /**
         * 正确截完图后保存时候的图片名
         */
        private const val PIC_NAME = "pic_name"

        /**
         * 启动裁剪模块
         * @param activity Activity
         * @param url String
         * @param requestCode Int
         * @param picName String
         * @param mode Int
         */
        fun start(activity: Activity, url: String, requestCode: Int,
                  picName: String, mode: Int = defaultMode) {
            // The mode travels under Param.CROP_MODE, while the path and name use this class's
            // private keys, so callers go through this companion rather than filling the extras
            // themselves.
            val intent = Intent(activity, CropImageActivity::class.java)
            intent.putExtra(IMAGE_URL, url)
            intent.putExtra(PIC_NAME, picName)
            intent.putExtra(Param.CROP_MODE, mode)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Forwards its arguments unchanged to start.
         */
        fun startCrop(activity: Activity, url: String, requestCode: Int, picName: String, mode: Int = defaultMode) =
            start(activity, url, requestCode, picName, mode)

        /** The crop shape of a background/cover picture. */
        fun getBgCropShape() = modeSecond
    }

}
