/*
 * Shows one photo in a full-screen preview page, either a remote image fetched to a file by Glide
 * or a local file with pick-selection controls. bindPhoto decides the source: remote images go
 * through the shared DownFileTarget, which hands the downloaded file to loadLocalFile, and local
 * files go through setLocalPhoto to loadLocalFile. loadLocalFile reads only the image bounds, then
 * shows small images, GIFs and BMPs in the Glide-backed displayImage and larger ones in the
 * subsampling trueImage. While the original image downloads, the host drives showProgress,
 * showOriginalFile and enableLookOriginal. Selection changes edit the list from PickPhotoHelper
 * and are announced over EventBus.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.german.R
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.extension.formatMegabytes
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.utils.screenHeight
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.common.photopicker.config.GlobalData
import com.renrorel.german.ui.common.photopicker.event.PickPreviewEvent
import com.renrorel.german.ui.common.photopicker.helper.PickPhotoHelper
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.decodeQrCode
import com.renrorel.german.utils.ResultCallback
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.GlideOptions as ImageOptions
import java.io.File
import kotlin.math.roundToInt
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus

class PreImage : FrameLayout {
    private var mPhotoPreViewBean: PhotoPreViewBean? = null
    /**
     * Order matters: updateSelectState shows each path's position in this list, plus one, as its
     * selection number.
     */
    private val selectedPaths: MutableList<String>

    /**
     * Init blocks run before any secondary constructor body, so the list is set before
     * inflateLayout and before bindPhoto can use it.
     */
    init {
        selectedPaths = PickPhotoHelper.getSelectedPhotos()
    }

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    /**
     * 加载布局文件
     */
    private fun inflateLayout() {
        // The layout is inflated with attachToRoot false and then added, so its root becomes this
        // FrameLayout's single child and keeps its own layout params.
        addView(LayoutInflater.from(context).inflate(R.layout.widget_view_preview_photo, this, false))
    }

    override fun onAttachedToWindow() {
        logDebug("PreImage", "onAttachedToWindow")
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        logDebug("PreImage", "onDetachedFromWindow")
        // Clearing both Glide targets cancels pending loads, so a download that finishes after
        // detach does not call loadLocalFile on this view. recycle then frees the tiles held by
        // the subsampling view.
        GlideLoader.with(context.applicationContext).clear(findViewById<AppCompatImageView>(R.id.displayImage))
        GlideLoader.with(context.applicationContext).clear(downFileTarget)
        logDebug("PreImage", "recycle start")
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).recycle()
        super.onDetachedFromWindow()
    }

    /**
     * 绑定图片
     * @param photoPreViewBean 图片bean
     * @param close 点击回调
     * @param longClickCallback 长按回调
     */
    fun bindPhoto(photoPreViewBean: PhotoPreViewBean, close: () -> Unit, sign: String? = null, longClickCallback: ResultCallback? = null, downloadCallback: PhotoPreviewActivity.PreviewLauncher.DownloadCallback? = null) {
        // This sets up both image views and their listeners for the bean, then picks a source.
        // Remote URLs show a cached or saved copy when one exists and otherwise download through
        // downFileTarget. Local paths show the file and the selection toggle.
        logDebug("PreImage", "setImage")
        mPhotoPreViewBean = photoPreViewBean
        if (longClickCallback != null) {
            // The long-click handler decodes a QR code from the file path that loadTrueImage
            // stores in the tag. When one is found, its text goes to onError, otherwise onComplete
            // runs. Returning false leaves the long click unconsumed.
            findViewById<SubsamplingScaleImageView>(R.id.trueImage).setOnLongClickListener { v ->
                logDebug("PreImage", "setOnLongClickListener")
                val decodeResult = decodeQrCode(findViewById<SubsamplingScaleImageView>(R.id.trueImage).tag as? String?)
                if (decodeResult != null) {
                    longClickCallback.onError(decodeResult.text)
                } else {
                    longClickCallback.onComplete()
                }
                false
            }
            // The small-image view gets no QR decoding; its long click only reports onComplete.
            findViewById<AppCompatImageView>(R.id.displayImage).setOnLongClickListener(CallbackLongClickListener(longClickCallback))
        }
        findViewById<AppCompatImageView>(R.id.displayImage).setOnClickListener(DisplayImageCloseListener(close))
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).setOnClickListener(TrueImageCloseListener(close))
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).setDoubleTapZoomDuration(200)
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF)
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).maxScale = 10f
        // The prefix test matches both http and https; anything else is treated as a local file
        // path.
        if (photoPreViewBean.url.startsWith("http")) {
            val cacheFile = File(FileUtils.cachePathForUrl(photoPreViewBean.url))
            val saveFile = File(FileUtils.savePathForUrl(photoPreViewBean.url))

            // The original-image button appears only when isOriginalPic is not "0" and neither the
            // cached nor the saved copy of this URL is on disk yet.
            findViewById<AppCompatTextView>(R.id.tvLookOriginal).visibility =
                    if (photoPreViewBean.isOriginalPic != "0" && !cacheFile.exists() && !saveFile.exists()) View.VISIBLE else View.GONE
            findViewById<AppCompatTextView>(R.id.tvLookOriginal).isEnabled = true
            // The click listener returns early when the file is already saved (showing a toast) or
            // cached. Otherwise it disables the button until enableLookOriginal, so repeated taps
            // cannot start a second download.
            findViewById<AppCompatTextView>(R.id.tvLookOriginal).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (saveFile.exists()) {
                        ToastUtils.show(string(R.string.photo_save_succeed))
                        return
                    }
                    if (cacheFile.exists()) {
                        return
                    }
                    findViewById<AppCompatTextView>(R.id.tvLookOriginal).isEnabled = false
                    downloadCallback?.download(photoPreViewBean)
                }
            })
            // GIFs hide the original button. The request loads the unmodified url with crop
            // options; formatUrl here only appears in the log.
            if (EditorFileUtils.isGifFile(photoPreViewBean.url)) {
                findViewById<AppCompatTextView>(R.id.tvLookOriginal).visibility = View.GONE
                findViewById<MaterialProgressBar>(R.id.to_progress_bar).visibility = View.VISIBLE
                val formatUrl = ImageUrlUtils.appendScreenWidthResize(photoPreViewBean.url)
                logDebug("PreImage", "setImage , photoPreViewBean.url=" + photoPreViewBean.url)
                logDebug("PreImage", "setImage , formatUrl=$formatUrl")
                Glide.with(context).asFile().load(photoPreViewBean.url).apply(ImageOptions.getCropOptions()).into(downFileTarget)
            } else {
                // For non-original pictures the saved copy is preferred over the cache; the branch
                // below reverses that order.
                if (photoPreViewBean.isOriginalPic == "0") {
                    if (saveFile.exists() && saveFile.isFile) {
                        loadLocalFile(saveFile)
                    } else if (cacheFile.exists() && cacheFile.isFile) {
                        loadLocalFile(cacheFile)
                    } else {
                        val formatUrl =
                                if (sign.isNullOrEmpty()) ImageUrlUtils.appendScreenWidthResize(photoPreViewBean.url) else photoPreViewBean.url + sign
                        logDebug("PreImage", "setImage , photoPreViewBean.url=" + photoPreViewBean.url)
                        logDebug("PreImage", "setImage , formatUrl=$formatUrl")
                        findViewById<MaterialProgressBar>(R.id.to_progress_bar).visibility = View.VISIBLE
                        // The loaded URL is always the screen-width resized one; formatUrl, the
                        // only place sign is used, only appears in the log.
                        GlideLoader.with(context).asFile().load(ImageUrlUtils.appendScreenWidthResize(photoPreViewBean.url)).apply(RequestOptions().error(R.drawable.img_error)).into(downFileTarget)
                    }
                } else {
                    findViewById<AppCompatTextView>(R.id.tvLookOriginal).background =
                            context.createGradientDrawable(dp2pxFloat(context, 3f), context.color(R.color.color_1D1D1D))
                    // The button text inserts the bean's fileSize formatted by formatMegabytes
                    // into the look_photo_source string.
                    findViewById<AppCompatTextView>(R.id.tvLookOriginal).text =
                            java.lang.String.format(context.string(R.string.look_photo_source), formatMegabytes(photoPreViewBean.fileSize))
                    if (cacheFile.exists() && cacheFile.isFile) {
                        loadLocalFile(cacheFile)
                    } else if (saveFile.exists() && saveFile.isFile) {
                        loadLocalFile(saveFile)
                    } else {
                        val formatUrl =
                                if (sign.isNullOrEmpty()) ImageUrlUtils.appendScreenWidthResize(photoPreViewBean.url) else photoPreViewBean.url + sign
                        logDebug("PreImage", "setImage , photoPreViewBean.url=" + photoPreViewBean.url)
                        logDebug("PreImage", "setImage , formatUrl=$formatUrl")
                        findViewById<MaterialProgressBar>(R.id.to_progress_bar).visibility = View.VISIBLE
                        GlideLoader.with(context).asFile().load(ImageUrlUtils.appendScreenWidthResize(photoPreViewBean.url)).apply(RequestOptions().error(R.drawable.img_error)).into(downFileTarget)
                    }
                }
            }
        } else {
            // Photos coming from IM hide the whole selection control; otherwise the tappable area
            // and its indicator are shown.
            findViewById<View>(R.id.viewSelectClick).visibility = if (photoPreViewBean.fromIm) View.GONE else View.VISIBLE
            findViewById<AppCompatImageView>(R.id.selectLayout).visibility = if (photoPreViewBean.fromIm) View.GONE else View.VISIBLE
            findViewById<View>(R.id.viewSelectClick).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Tapping toggles selection. An already selected path is removed, and a new
                    // one is added only if both limits in the current pick config allow it.
                    // Without a config, nothing happens.
                    if (selectedPaths.contains(photoPreViewBean.url)) {
                        removeSelectedPath(photoPreViewBean.url)
                    } else {
                        val config = GlobalData.pickPhotoModel ?: return
                        // This checks the overall cap, counting earlier picks too. For example,
                        // with maxTotalCount 9, selectedCount 3 and 6 paths already in the list, 6
                        // + 3 >= 9 refuses the seventh.
                        if (selectedPaths.size + config.selectedCount >= config.maxTotalCount) {
                            context?.run {
                                val format = String.format(string(this, R.string.pick_photo_size_limit), config.maxTotalCount.toString())
                                ToastUtils.showWithContext(this, format)
                            }
                            return
                        }
                        // This checks the per-session cap. When it is 1, the single-choice message
                        // is used and is formatted with maxTotalCount.
                        if (selectedPaths.size >= config.maxSelectCount) {
                            context?.run {
                                val format = if (config.maxSelectCount == 1) {
                                    String.format(string(this, R.string.pick_photo_size_limit_one), config.maxTotalCount.toString())
                                } else {
                                    String.format(string(this, R.string.pick_photo_size_limit), config.maxSelectCount.toString())
                                }
                                ToastUtils.showWithContext(this, format)
                            }
                            return
                        }
                        addSelectedPath(photoPreViewBean.url)
                    }
                }
            })
            findViewById<AppCompatTextView>(R.id.tvLookOriginal).visibility = View.GONE
            // setLocalPhoto shows the error image when the path is missing or is not a regular
            // file.
            setLocalPhoto(File(photoPreViewBean.url))
        }
    }

    fun getPhotoViewBean(): PhotoPreViewBean? {
        return mPhotoPreViewBean
    }

    /**
     * A single target instance is reused for every download into this view, so a new into call
     * replaces any request still running on it, and onDetachedFromWindow can cancel it.
     */
    private val downFileTarget : DownFileTarget = DownFileTarget()

    private inner class DownFileTarget: SimpleTarget<File>() {
        // The downloaded file goes through the same size-based choice as local files, then the
        // spinner is hidden.
        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            loadLocalFile(resource)
            findViewById<MaterialProgressBar>(R.id.to_progress_bar).visibility = View.GONE
        }

        // On failure, the error drawable goes into trueImage and the spinner is hidden.
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            findViewById<SubsamplingScaleImageView>(R.id.trueImage).setImage(ImageSource.resource(R.drawable.img_error))
            findViewById<MaterialProgressBar>(R.id.to_progress_bar).visibility = View.GONE
        }
    }

    /**
     * 显示原图进度条
     */
    fun showProgress(now: Long, total: Long) {
        // This turns the bytes received into a rounded percentage on the button. For example, 512
        // of 2048 shows "25%". The total must be positive: 0/0 gives NaN, and roundToInt throws on
        // NaN.
        findViewById<AppCompatTextView>(R.id.tvLookOriginal).text =
                "${(now.toFloat() / total * 100).roundToInt()}%"
    }

    /**
     * 加载本地图片
     */
    private fun setLocalPhoto(originalFile: File) {
        // A missing path or a directory shows the error image instead of being decoded.
        if (!originalFile.exists() || !originalFile.isFile) {
            findViewById<SubsamplingScaleImageView>(R.id.trueImage).setImage(ImageSource.resource(R.drawable.img_error))
            return
        }
        loadLocalFile(originalFile)
    }

    /**
     * 加载本地图片文件
     */
    private fun loadLocalFile(file: File) {
        // 不要将图片进行BitmapFactory解码，否则内存占用会过高。需要直接使用文件的路径进行图片加载显示到控件上
        val bfo = BitmapFactory.Options()
        // With inJustDecodeBounds, decodeFile reads only the header, filling outWidth, outHeight
        // and outMimeType without allocating pixels. For an undecodable file the size is -1 and
        // the mime type is null, so it falls into the Glide branch, which shows img_error.
        bfo.inJustDecodeBounds = true
        // 这里获取原图的宽高 , 以此判断是否是长图。
        BitmapFactory.decodeFile(file.absolutePath, bfo)

        val mimeType = bfo.outMimeType
        // && binds tighter than ||, so GIF and BMP always use Glide, and other images use it only
        // when both sides are smaller than the screen. For example, on a 1080x2340 screen,
        // 800x1200 goes to displayImage, while 1080x1200 fails the width test and goes to
        // trueImage.
        if (mimeType == "image/gif" || mimeType == "image/x-ms-bmp"
                || bfo.outWidth.toFloat() < screenWidth(context)
                && bfo.outHeight.toFloat() < context.screenHeight()) {
            GlideLoader.with(context).load(file).apply(RequestOptions().error(R.drawable.img_error)).into(findViewById<AppCompatImageView>(R.id.displayImage))
            findViewById<SubsamplingScaleImageView>(R.id.trueImage).visibility = View.GONE
        } else {
            loadTrueImage(file)
        }
    }

    private fun loadTrueImage(file: File) {
        // This re-checks the file because it is reached only through loadLocalFile. A path that is
        // not a regular file is deleted and nothing is shown.
        if (!file.exists() || !file.isFile) {
            file.delete()
            return
        }
        // 不要将图片进行BitmapFactory解码，否则内存占用会过高。需要直接使用文件的路径进行图片加载显示到控件上

        val option = BitmapFactory.Options()
        option.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, option)
        val width = option.outWidth.toFloat()
        val height = option.outHeight.toFloat()
        // A portrait image narrower in ratio than the screen counts as a long image and is
        // anchored at its start. For example, 1000x5000 (0.2) against 1080/2340 (about 0.46) uses
        // SCALE_TYPE_START, while 1000x1500 (about 0.67) uses CENTER_INSIDE.
        if (height > width) {
            if (width / height < context.screenWidth().toFloat() / context.screenHeight()) {
                findViewById<SubsamplingScaleImageView>(R.id.trueImage).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            } else {
                findViewById<SubsamplingScaleImageView>(R.id.trueImage).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
            }
        } else {
            findViewById<SubsamplingScaleImageView>(R.id.trueImage).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
        }
        // The minimum scale is view width over image width. For example, 1080/4000 = 0.27. Before
        // layout, getWidth() is 0, so the minimum becomes 0.
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).setMinScale(getWidth() / width)
        // The path stored in the tag is what the long-click handler in bindPhoto decodes for a QR
        // code.
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).tag = file.absolutePath
        logDebug("PreImage", "setImage start")
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).setImage(ImageSource.uri(file.absolutePath))
        findViewById<SubsamplingScaleImageView>(R.id.trueImage).visibility = View.VISIBLE
    }

    /**
     * 隐藏按钮并查看原图
     */
    fun showOriginalFile(originalFile: File) {
        // The button fades out over 1000 ms. fillAfter keeps it transparent until onAnimationEnd
        // sets it to GONE.
        val animation = AlphaAnimation(1f, 0.0f)
        animation.fillAfter = true
        animation.duration = 1000
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                findViewById<AppCompatTextView>(R.id.tvLookOriginal).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<AppCompatTextView>(R.id.tvLookOriginal).startAnimation(animation)
        // For a GIF the button fades, but the image is not reloaded; the GIF already on screen
        // stays.
        if (EditorFileUtils.isGifFile(originalFile.absolutePath)) {
            return
        }
        setLocalPhoto(originalFile)
    }

    /**
     * This re-enables the button that the original-image click disabled, letting the user retry.
     */
    fun enableLookOriginal() {
        findViewById<AppCompatTextView>(R.id.tvLookOriginal).isEnabled = true
    }

    /**
     * A selected path shows a green oval with its 1-based position, for example list [a, b, c] and
     * path b show "2". Otherwise the badge is hidden.
     */
    fun updateSelectState(path: String) {
        if (selectedPaths.contains(path)) {
            findViewById<View>(R.id.viewSelectBg).visibility = VISIBLE
            findViewById<AppCompatTextView>(R.id.tvSelectNum).visibility = VISIBLE
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.OVAL
            drawable.setColor(color(R.color.color_00D99D))
            findViewById<View>(R.id.viewSelectBg).background = drawable
            findViewById<AppCompatTextView>(R.id.tvSelectNum).text =
                    (selectedPaths.indexOf(path) + 1).toString()
        } else {
            findViewById<View>(R.id.viewSelectBg).visibility = GONE
            findViewById<AppCompatTextView>(R.id.tvSelectNum).visibility = GONE
        }
    }

    /**
     * This runs the same toggle as a tap, but it only acts once bindPhoto has bound a local photo
     * and set the listener.
     */
    fun performSelectClick() {
        findViewById<View>(R.id.viewSelectClick).performClick()
    }

    fun clearDisplayImage() {
        Glide.with(context).clear(findViewById<AppCompatImageView>(R.id.displayImage))
    }

    /**
     * The list is changed first so updateSelectState sees the new membership. The posted event
     * carries only the path, not whether it was added or removed.
     */
    private fun addSelectedPath(path: String) {
        selectedPaths.add(path)
        updateSelectState(path)
        EventBus.getDefault().post(PickPreviewEvent(path))
    }

    private fun removeSelectedPath(path: String) {
        selectedPaths.remove(path)
        updateSelectState(path)
        EventBus.getDefault().post(PickPreviewEvent(path))
    }

    /**
     * This returns false so the long click is not consumed, and it reports onComplete without any
     * QR decoding.
     */
    private class CallbackLongClickListener(
            private val callback: ResultCallback
    ) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            callback.onComplete()
            return false
        }

    }

    /**
     * Both close listeners only invoke the close lambda given to bindPhoto.
     */
    private class DisplayImageCloseListener(
            val close: () -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            close()
        }
    }

    private class TrueImageCloseListener(
            val close: () -> Unit
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            close()
        }
    }
}
