/*
 * Shows a swipeable full-screen gallery of PhotoPreViewBean items, opened through the companion's
 * start method, which packs the list, the path to open first and options into an Intent. onCreate
 * reads those extras and setupPager binds them to a ViewPager whose adapter reuses four PreImage
 * views by taking the page position modulo four. Long presses on a photo open a ListDialog menu
 * whose entries save the photo, route a parsed result through LinkRouter or cancel. Saving and
 * loading originals go through PhotoDownloadCallback, which asks for storage permissions,
 * downloads with OssFileRepository and updates whichever reused view still shows that URL. UI
 * updates from download callbacks are launched on the activity's main-dispatcher scope, and
 * onDestroy cancels it.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.renrorel.german.R
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.OssFileRepository as UploadRepository
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LinkRouter
import com.renrorel.german.utils.ResultCallback
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.PreImage
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.azure.Azure
import com.werb.library.link.RegisterItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_photo_preview.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.werb.library.action.MoreClickListener
import com.renrorel.german.model.title
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine

/**
 * Implements CoroutineScope so that download callbacks can use launch to move view updates onto
 * the main thread.
 */
class PhotoPreviewActivity : AppBaseActivity(), CoroutineScope {

    /**
     * Parent of every coroutine launched here; cancelling it in onDestroy drops pending view
     * updates once the activity is gone.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Filled once in onCreate from the "images" extra and shared with the pager adapter, which is
     * given this same list.
     */
    private val images: MutableList<PhotoPreViewBean> = ArrayList()
    /**
     * URL of the page to open first; the scroll listener later overwrites it, and the save action
     * uses it for beans with fromIm set.
     */
    private lateinit var currentPath: String
    private var hidePageText = false
    /**
     * Set only when a long press reports an error result; the parse menu entry routes this value.
     */
    private var resultPath: String? = null

    /**
     * Created on first access, so the four views exist before setupPager targets imageViews[0],
     * even when images is empty.
     */
    private val imageViews by lazy { createImageViews() }

    override fun isStatusBarColored(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        // The extra arrives as a Serializable; it is used only if it is a List, and an empty list
        // is ignored, leaving images empty.
        intent.getSerializableExtra("images").let {
            if (it is List<*>) {
                @Suppress("UNCHECKED_CAST")
                (it as? List<PhotoPreViewBean>)?.let { beans ->
                    if (beans.isNotEmpty())
                        images.addAll(beans)
                }
            }
        }
        currentPath = intent.getStringExtra("current")
        hidePageText = intent.getBooleanExtra(KeyConstants.keys.hidePageTextKey(), false)

        setupPager()

        // The page counter is shown only when there are at least two images and the caller did not
        // ask to hide it.
        if (images.size < 2)
            pageText.visibility = View.GONE
        else if (hidePageText)
            pageText.visibility = View.GONE
        else
            pageText.visibility = View.VISIBLE
    }

    private fun setupPager() {
        // The counter starts at the first page; onPageSelected keeps it in step as the user
        // swipes.
        pageText.text = "1/${images.size}"
        dragViewLayout.setTargetView(imageViews[0])
        viewPager.adapter = PreviewPagerAdapter(this, images)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Stores the URL at the position the scroll reports, so currentPath follows the pages
            // that are scrolled past.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPath = images[position].url
            }

            override fun onPageSelected(position: Int) {
                pageText.text = "${position + 1}/${images.size}"
                // Uses the same position % 4 slot as instantiateItem, so page 6 targets
                // imageViews[2], the view that is showing that page.
                dragViewLayout.setTargetView(imageViews[position % 4])
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Collects every bean whose URL equals the requested path; if none match, the pager stays
        // on page 0.
        val list = ArrayList<PhotoPreViewBean>()
        for (i in images) {
            if (i.url == currentPath) {
                list.add(i)
            }
        }

        // Each match moves the pager to the indexOf that bean, so the last assignment decides the
        // opening page.
        for (i in list) {
            viewPager.currentItem = images.indexOf(i)
        }
    }

    // Four image views are recycled across all pages
    private fun createImageViews(): List<PreImage> {
        // Exactly four views serve any number of pages; page n always uses view n % 4.
        val image = mutableListOf<PreImage>()
        for (i in 0 until 4) {
            val imageBase = PreImage(this)
            image.add(imageBase)
        }
        return image
    }

    private fun close() {
        this.finish()
    }

    //覆写finish方法  实现退出动画
    override fun finish() {
        // The exit animation is applied after super.finish so it plays as this activity closes,
        // mirroring the scale-in used by StartPreviewRunnable.
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_scale_1_0)
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops queued launch blocks from touching views after
        // destruction.
        job.cancel()
        super.onDestroy()
    }

    /**
     * Inner class so it can reach imageViews, viewPager, intent, close and the coroutine scope of
     * the enclosing activity.
     */
    inner class PreviewPagerAdapter(context: Context,
                                    private val images: List<PhotoPreViewBean>) : PagerAdapter() {

        /**
         * Holds the last menu dialog built by resultCallback, so a menu click can dismiss it.
         */
        var dialog: ListDialog? = null

        val menuClickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, i: Int) {
                dialog?.dismiss()
                // The clicked row's tag is expected to be a Menu, and the branch is chosen by
                // comparing its title with the localized strings used when the rows were loaded.
                val holderMenu = view.tag as Menu
                when {
                    holderMenu.title == string(R.string.save_image) -> {
                        Azure(this@PhotoPreviewActivity)
                                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                                .subscribe {
                                    if (it) {
                                        // Takes the bean from the view in the current item's slot;
                                        // if that view has no bean, nothing is saved.
                                        val photoBean = imageViews[viewPager.currentItem % 4].photoViewBean
                                        photoBean?.let { bean ->
                                            when {
                                                // Beans with fromIm set are saved by passing
                                                // currentPath, not bean.url, to AudioFileSaver.
                                                bean.fromIm -> AudioFileSaver.save(currentPath)
                                                bean.url.startsWith("http") -> {
                                                    val file = FileUtils.savePathForUrl(bean.url).let { path -> File(path) }
                                                    val cacheFile = FileUtils.cachePathForUrl(bean.url).let { path -> File(path) }
                                                    when {
                                                        // A cached copy is renamed and scanned before
                                                        // checking the save path; only when neither file
                                                        // exists is a download started with save set to
                                                        // true.
                                                        cacheFile.exists() && cacheFile.isFile -> {
                                                            FileUtils.renameAndScan(cacheFile)
                                                            ToastUtils.showSuccess(string(R.string.photo_save_succeed))
                                                        }
                                                        file.exists() && file.isFile -> ToastUtils.showSuccess(string(R.string.photo_save_succeed))
                                                        else -> {
                                                            downloadCallback.download(bean, true)
                                                        }
                                                    }
                                                }
                                                else -> {
                                                    // For a local path, nothing is copied: the message
                                                    // reports success if the file exists and shows an
                                                    // error otherwise.
                                                    if (File(bean.url).exists())
                                                        ToastUtils.showSuccess(string(R.string.photo_save_succeed))
                                                    else ToastUtils.showError(string(R.string.code_10))
                                                }
                                            }
                                        }
                                    } else {
                                        dialog?.dismiss()
                                    }

                                }.request()

                    }
                    // Only works after onError stored resultPath; when it is null, the click does
                    // nothing.
                    holderMenu.title == string(R.string.parse_image) -> resultPath?.let { path -> LinkRouter.route(path) }
                    holderMenu.title == string(R.string.cancel) -> {
                    }
                }

            }
        }

        /**
         * Given to each PreImage as its long-click callback; the two paths build the same dialog,
         * but only onError adds the parse entry.
         */
        private val resultCallback: ResultCallback = object : ResultCallback {
            override fun onError(result: String) {
                dialog = ListDialog.newInstance().apply {
                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuClickListener))
                    adapter.loadData(Menu(this@PhotoPreviewActivity.string(R.string.save_image)))
                    // Storing the result here ties the parse entry to the latest error result, for
                    // menuClickListener to route.
                    resultPath = result
                    adapter.loadData(Menu(this@PhotoPreviewActivity.string(R.string.parse_image)))
                    loadLine(adapter)
                    adapter.loadData(Menu(this@PhotoPreviewActivity.string(R.string.cancel), this@PhotoPreviewActivity.color(R.color.color_758C94)))
                }
                // Skips showing the dialog while the activity is finishing, when committing a
                // fragment would no longer be useful.
                if (!isFinishing)
                    dialog?.show(supportFragmentManager, "dialog")
            }

            override fun onComplete() {
                dialog = ListDialog.newInstance().apply {
                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuClickListener))
                    adapter.loadData(Menu(this@PhotoPreviewActivity.string(R.string.save_image)))
                    loadLine(adapter)
                    adapter.loadData(Menu(this@PhotoPreviewActivity.string(R.string.cancel), this@PhotoPreviewActivity.color(R.color.color_758C94)))
                }
                if (!isFinishing)
                    dialog?.show(supportFragmentManager, "dialog")
            }
        }

        /**
         * One instance is shared by all four views and by the save branch of the menu.
         */
        private val downloadCallback = PhotoDownloadCallback()

        override fun getCount(): Int {
            return images.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // With positions 0..9, pages 0, 4 and 8 share view 0; destroyItem frees the view
            // before it is reused.
            val index = position % 4
            val imageBase = imageViews[index]
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Every bind gets a close action, the "suffix" extra and both callbacks, so a reused
            // view is fully rebound for its new page.
            imageBase.bindPhoto(images[position], {
                close()
            }, intent.getStringExtra("suffix"), longClickCallback = resultCallback, downloadCallback = downloadCallback)
            imageBase.setOnClickListener { close() }
            container.addView(imageBase, layoutParams)
            return imageBase
        }

        /**
         * Looks up the same slot as instantiateItem, detaches the view and clears its image so a
         * later page does not show stale content.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val index = position % 4
            val imageBase = imageViews[index]
            container.removeView(imageBase)
            imageBase.clearDisplayImage()
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the view itself, so an identity check is enough to match
            // page keys to views.
            return view === `object`
        }

        /**
         * Runs each download after a permission request and reports progress and results to
         * whichever view still shows the bean's URL.
         */
        inner class PhotoDownloadCallback : PreviewLauncher.DownloadCallback {
            override fun download(bean: PhotoPreViewBean, save: Boolean) {
                // When the permission callback reports false, no download is started.
                Azure(this@PhotoPreviewActivity)
                        .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                val disposable = UploadRepository().downFile(bean.url, save,
                                        object : OSSProgressCallback<GetObjectRequest> {
                                            override fun onProgress(request: GetObjectRequest?, currentSize: Long, totalSize: Long) {
                                                // Progress is reported off the main thread; launch
                                                // moves the update onto Dispatchers.Main, and a view
                                                // that has been rebound to another URL is skipped.
                                                launch {
                                                    imageViews.firstOrNull { image -> image.photoViewBean?.url == bean.url }?.apply {
                                                        showProgress(currentSize, totalSize)
                                                    }
                                                }
                                            }
                                        }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(Consumer { file ->
                                            logDebug("rxjava2.0", "onSucceed")
                                            // A toast is shown only for explicit saves; loads
                                            // without saving just show the downloaded file in the
                                            // view.
                                            if (save)
                                                ToastUtils.showSuccess(string(R.string.photo_save_succeed))
                                            launch {
                                                imageViews.firstOrNull { image -> image.photoViewBean?.url == bean.url }?.apply {
                                                    showOriginalFile(file)
                                                }
                                            }
                                        }, Consumer {
                                            // An error message shaped like a URL is handed to
                                            // AudioFileSaver; any other failure re-enables the
                                            // look-original action on the matching view.
                                            if (it.message?.startsWith("http") == true && it.message?.contains("://") == true) {
                                                AudioFileSaver.save(it.message!!)
                                            } else {
                                                launch {
                                                    imageViews.firstOrNull { image -> image.photoViewBean?.url == bean.url }?.apply {
                                                        enableLookOriginal()
                                                    }
                                                }
                                            }
                                            it.printStackTrace()
                                            logDebug("rxjava2.0", it.message.toString())
                                        })
                                // Ties the subscription to this activity through RxTransformers,
                                // so the download is not left to outlive the screen.
                                RxTransformers.bindToActivityLifecycle(disposable, this@PhotoPreviewActivity)
                            }
                        }.request()
            }

        }

    }

    /**
     * Named companion, so callers can use PhotoPreviewActivity.start or PreviewLauncher directly;
     * launcher returns the same object.
     */
    companion object PreviewLauncher {
        val launcher: PreviewLauncher get() = this
        interface DownloadCallback {
            /**
             * save defaults to false, so a plain download call only shows the original file.
             */
            fun download(bean: PhotoPreViewBean, save: Boolean = false)
        }

        /**
         * Starts the activity and plays the scale-in animation that finish later mirrors.
         */
        private class StartPreviewRunnable(private val activity: Activity, private val intent: Intent) : Runnable {
            override fun run() {
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.activity_anim_scale_0_1, R.anim.activity_anim_not_change)
            }
        }

        fun start(activity: Activity, images: List<PhotoPreViewBean>, currentPath: String, suffix: String? = null, hidePageText: Boolean = false) {
            val intent = Intent(activity, PhotoPreviewActivity::class.java)
            intent.putExtra(KeyConstants.keys.hidePageTextKey(), hidePageText)
            // The list must be Serializable at runtime, or this cast throws ClassCastException.
            intent.putExtra("images", images as Serializable)
            intent.putExtra("current", currentPath)
            intent.putExtra("suffix", suffix)
            // Posting to the main looper runs startActivity on the main thread on a later pass of
            // its message loop, even when start is called from another thread.
            Handler(Looper.getMainLooper()).post(StartPreviewRunnable(activity, intent))
        }
    }

    override fun applyStatusBarStyle() {
        // Below Lollipop the default bars are kept; on O and later the navigation bar is also
        // tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            val decorView = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = color(R.color.color_000000_60)
            }
            // Lets content draw behind the now transparent status bar, so the photos fill the full
            // screen.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
