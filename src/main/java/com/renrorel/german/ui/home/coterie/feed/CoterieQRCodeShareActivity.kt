/*
 * Shows a two-page pager of coterie share previews, and lets the user save the visible page as a
 * JPEG or send it to a share target. SharePagerAdapter records whichever fragment the pager
 * currently shows. Both the save button and onShareSelected capture that fragment's bitmap and
 * write it to a new file under the cache path. Sharing goes through ShareTopicDialog, which calls
 * back into this activity; the chosen item's shareTo name decides which ShareData goes to a
 * ShareDispatcher. The identifier extra set by start picks the cached coterie whose theme color
 * tints the tabs, and it is also passed to every page fragment.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareImage
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.ShareTopicDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.UUID

class CoterieQRCodeShareActivity : AppBaseActivity(), ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {

    /**
     * Built when the activity is constructed, with a reference to this activity so getItem can
     * read identifier; its currentFragment is what the save and share paths capture.
     */
    private val sharePagerAdapter = SharePagerAdapter(this, supportFragmentManager)
    private lateinit var shareTopicDialog: ShareTopicDialog
    /**
     * Read once, lazily, from the launching intent; if the intent or the extra is missing it
     * becomes an empty string instead of null.
     */
    internal val identifier by lazy { intent?.getStringExtra(KeyConstants.identifier) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_qc_code_share)

        applyStatusBarPadding(findViewById<AppBarLayout>(ViewIds.id.appbar))
        // The dialog lists the targets from getBasicShareTargets, and registering this activity as
        // its listener routes each tapped item to onShareSelected.
        shareTopicDialog = ShareTopicDialog(this, ShareDispatcher().getBasicShareTargets())
        shareTopicDialog.apply {
            setListener(this@CoterieQRCodeShareActivity)
        }
        setupViews()
        setupClickListeners()
    }

    private fun setupViews() {
        findViewById<Toolbar>(ViewIds.id.toolbar)
            .apply {
                navigationIcon = this@CoterieQRCodeShareActivity.getSvgDrawable(R.drawable.svg_back)
                setNavigationOnClickListener { finish() }
            }
        findViewById<EmojiAppCompatTextView>(ViewIds.id.midTitle)
            .apply {
                text = this@CoterieQRCodeShareActivity.string(R.string.topic_long_photo_preview)
                setTextColor(this@CoterieQRCodeShareActivity.color(R.color.colorTitleTextLevel1))
            }
        findViewById<AppBarLayout>(ViewIds.id.appbar)
            .apply {
                setBackgroundColor(this@CoterieQRCodeShareActivity.color(R.color.colorWindowBg))
                setPadding(0, 0, 0, 0)
            }
        findViewById<View>(ViewIds.id.slide).setBackgroundColor(color(R.color.colorAssistText))

        // Falls back to the accent color when there is no cached coterie for identifier, or when
        // it has no space or theme_color.
        val themeColor = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
            ?: this.color(R.color.colorAccent)

        findViewById<LinearLayout>(ViewIds.id.tab_background)
            .setBackgroundColor(color(R.color.colorWindowBg))

        findViewById<SlidingTabLayout>(ViewIds.id.tabLayout).apply {
            setTextSelectColor(themeColor)
            setIndicatorColor(themeColor)
        }

        findViewById<ViewPager>(ViewIds.id.viewPager).apply {
            adapter = sharePagerAdapter
        }
        // The tab strip is bound only after the adapter is set on the pager. Both the tabs and the
        // pager are then moved to index 1, so the second page, whose title is R.string.qr_code, is
        // shown first.
        findViewById<SlidingTabLayout>(ViewIds.id.tabLayout).apply {
            setViewPager(this@CoterieQRCodeShareActivity.findViewById<ViewPager>(ViewIds.id.viewPager))
            setCurrentTab(1, true)
        }
        findViewById<ViewPager>(ViewIds.id.viewPager).setCurrentItem(1)
    }

    private fun setupClickListeners() {
        findViewById<LinearLayout>(ViewIds.id.mSavePhoto).setOnClickListener {
            // The loading state is turned on here and turned off only inside the saver's
            // completion callback.
            loading(true)
            // The capture and the save run in a GlobalScope coroutine, outside the click handler.
            GlobalScope.launch {
                delay(0)
                // Each save writes a new file, cache path + "/" + a random UUID + ".jpg", so
                // earlier saves are never overwritten; the callback uses MyApp.instance for the
                // toast instead of this activity.
                AudioFileSaver.saveBitmap(sharePagerAdapter.currentFragment.coterieShare.captureBitmap(), FileStore.getCachePath() + "/" + UUID.randomUUID() + ".jpg") {
                    loading(false)
                    ToastUtils.show(MyApp.instance, MyApp.instance.string(R.string.photo_save_succeed))
                }
            }
        }
        findViewById<LinearLayout>(ViewIds.id.mSharePhoto).setOnClickListener {
            shareTopicDialog.show()
        }
    }

    /**
     * Dismisses the dialog and shows loading, then saves the current page's bitmap. Once the save
     * completes, it switches to the main dispatcher and waits 300 ms before dispatching on the
     * item's shareTo name. A name that matches no branch shares nothing, but the saved file stays
     * in the cache.
     */
    override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
        shareTopicDialog.dismiss()
        loading(true)
        // The path is fixed before the coroutine starts, so the file the saver writes is the same
        // one that each ShareImage points to.
        var imagePath = FileStore.getCachePath() + "/" + UUID.randomUUID() + ".jpg"
        GlobalScope.launch {
            delay(0)
            AudioFileSaver.saveBitmap(sharePagerAdapter.currentFragment.coterieShare.captureBitmap(), imagePath) {
                loading(false)
                // The share is started from the main dispatcher after a 300 ms wait; loading has
                // already been turned off by then.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(300)
                    when (data.shareTo) {
                        // The WECHAT and WECHAT_MOMENT branches build a ShareDispatcher with no
                        // activity reference, while every branch below passes one.
                        ShareTo.WECHAT.name -> ShareDispatcher().share(
                            ShareData(
                                ShareTo.WECHAT.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        ShareTo.WECHAT_MOMENT.name -> ShareDispatcher().share(
                            ShareData(
                                ShareTo.WECHAT_MOMENT.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        // The activity is handed over only through a WeakReference, so the
                        // dispatcher does not hold it strongly.
                        ShareTo.WEIBO.name -> ShareDispatcher(WeakReference(this@CoterieQRCodeShareActivity)).share(
                            ShareData(
                                ShareTo.WEIBO.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        ShareTo.QQ.name -> ShareDispatcher(WeakReference(this@CoterieQRCodeShareActivity)).share(
                            ShareData(
                                ShareTo.QQ.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        ShareTo.FACEBOOK.name -> ShareDispatcher(WeakReference(this@CoterieQRCodeShareActivity)).share(
                            ShareData(
                                ShareTo.FACEBOOK.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        ShareTo.TWITTER.name -> ShareDispatcher(WeakReference(this@CoterieQRCodeShareActivity)).share(
                            ShareData(
                                ShareTo.TWITTER.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                        // MORE goes through the same image ShareData as the named targets, with
                        // only the shareTo name changed.
                        ShareTo.MORE.name -> ShareDispatcher(WeakReference(this@CoterieQRCodeShareActivity)).share(
                            ShareData(
                                ShareTo.MORE.name,
                                ShareType.IMAGE.name,
                                image = ShareImage(
                                    imagePath = imagePath
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Same as start; either name opens the screen with the slide-in transition.
         */
        fun launch(activity: Activity, identifier: String) = start(activity, identifier)

        fun start(activity: Activity, identifier: String) {
            activity.apply {
                startActivity(
                    Intent(activity, CoterieQRCodeShareActivity::class.java).apply {
                        putExtra(KeyConstants.identifier, identifier)
                    }
                )
                // Slides the new screen in from the right while the caller moves half off to the
                // left; finish below plays the mirror pair.
                overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so this exit animation replaces the default one and reverses
        // the pair used in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
