/*
 * Plays back a recorded live session for the coterie and live ids in the start intent, using a GSY
 * video player. In onCreate the activity posts a float-window close event, pauses audio, dismisses
 * the floating window, and sets up the toolbar and the player. configPlayer asks LiveListViewModel
 * for the replay, then loads the file, autostarts it and wires the speed button; for any
 * video_type other than 1 it also goes landscape and builds the horizontal speed list. The speed
 * button shows a ListDialog in portrait or the fullVibrate overlay in fullscreen, and both paths
 * end in setSpeedPlaying plus a short fading toast. onStop saves the position, and onRestart and
 * onResume restart playback after short delays.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.TitleColor
import com.renrorel.german.ui.browser.WebviewDialog
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.Serializable
import com.werb.library.link.LayoutID
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus

class ReplayLiveActivity: LiveShareActivity() {
    /**
     * Created on first use, so the ViewModel is only looked up after the activity exists;
     * ViewModelProvider keeps the same instance across configuration changes such as the landscape
     * switch.
     */
    private val viewModel: LiveListViewModel by lazy {
        ViewModelProvider(this).get(LiveListViewModel::class.java)
    }
    /**
     * Reads the cached coterie for this identifier and parses its theme_color, falling back to
     * colorAccent when there is no cached entry, space or color; it only tints the cancel row of
     * the speed dialog.
     */
    private val themeColor by lazy {
        val identifier = identifier
        val detailResponse = SingleCoterieCache.instance.getCoterie(identifier)
        detailResponse?.space?.theme_color?.color() ?: this.color(R.color.colorAccent)
    }
    /**
     * Builds the iframe URL by formatting liveId into AppUrlConfig.liveIframeUrlFormat and shows
     * it in a WebviewDialog tied to this coterie.
     */
    private val titleClickListener = View.OnClickListener {
        val url = String.format(AppUrlConfig.liveIframeUrlFormat, liveId)
        WebviewDialog.create().apply {
            setUrl(url)
            coterieId = identifier
        }.show(supportFragmentManager, "dialog")
    }

    override fun isStatusBarColored(): Boolean =
        false

    /**
     * The portrait dialog reads speedList and the fullscreen list reads speedListFloat, so the two
     * must keep the same values in the same order for list positions to match the speed applied.
     */
    private val speedList: List<Float> = arrayListOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    private val speedListFloat = arrayListOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    private var speedText = ""
    /**
     * Current portrait speed, 1f until the user picks one; the dialog highlights the row equal to
     * this value.
     */
    private var playbackSpeed = 1f

    companion object{
        /**
         * Stores the two ids under the "identifier" and "liveId" extras and starts the screen with
         * a slide-in-from-right transition that finish() reverses.
         */
        fun start(activity: AppCompatActivity, identifier: String, liveID: String) {
            val intent = Intent(activity, ReplayLiveActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("liveId", liveID)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * One cell of the fullscreen speed list: s is the label, and choice marks the single
         * selected cell and is changed in place by the click handler.
         */
        data class Item(val s: String, var choice: Boolean): Serializable
        @LayoutID(R.layout.replay_vibrating_item_layout)
        class VibratingItemViewHolder(override val containerView: View):
            MoreViewHolder<Item>(containerView), LayoutContainer {
            /**
             * Redraws both backgrounds and the text color on every bind, so a notifyDataSetChanged
             * after choice changes is enough to move the highlight; for example a chosen cell gets
             * colorAccent text and the rest white.
             */
            override fun bindData(data: Item, payloads: List<Any>) {
                containerView.background = containerView.context.createGradientDrawable(
                    dp2px(6f).toFloat(),
                    color(R.color.color_FFFFFF_05)
                )
                containerView.findViewById<View>(R.id.choice).background =
                    containerView.context.createGradientDrawable(
                        dp2px(6f).toFloat(),
                        color(R.color.colorAccent)
                    )
                containerView.findViewById<View>(R.id.choice).setVisible(data.choice)
                containerView.findViewById<AppCompatTextView>(R.id.text).apply {
                    text = data.s
                }
                if (data.choice) {
                    containerView.findViewById<AppCompatTextView>(R.id.text).apply {
                        setTextColor(color(R.color.colorAccent))
                    }
                } else {
                    containerView.findViewById<AppCompatTextView>(R.id.text).apply {
                        setTextColor(color(R.color.color_FFFFFF))
                    }
                }
                // Routes taps on the whole cell to the MoreClickListener registered in
                // setupSpeedList.
                addOnClickListener(containerView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay_live)

        // Runs before the player is configured, so the floating window and audio are already
        // stopped when the replay starts.
        EventBus.getDefault().post(FloatWindowCloseArgs(this.toString()))
        AudioPlaybackManager.pause()

        FloatWindowManager.getInstance().dismissWindow()

        setupToolbar()
        configPlayer()

        // Both toasts get the same 8dp rounded dark background; showToast only animates their
        // alpha.
        findViewById<AppCompatTextView>(R.id.smallToast).background =
            createGradientDrawable(
                dp2pxFloat(8f),
                color(R.color.color_0E0F0F)
            )
        findViewById<AppCompatTextView>(R.id.fullToast).background =
            createGradientDrawable(
                dp2pxFloat(8f),
                color(R.color.color_0E0F0F)
            )
    }

    /**
     * Starts false; toggleFullscreen flips it, and showToast and the speed button use it to choose
     * between the portrait and fullscreen views.
     */
    private var isFullscreen = false

    /**
     * Fills both toast views with the formatted speed, then fades in only the one for the current
     * mode, holds it 1.5 s and fades it out; it runs in lifecycleScope, so the delay is cancelled
     * with the activity.
     */
    private fun showToast(toString: String) = lifecycleScope.launch {
        findViewById<AppCompatTextView>(R.id.fullToast).text = String.format(
            string(R.string.vibrating_change_to),
            toString
        )
        findViewById<AppCompatTextView>(R.id.smallToast).text = String.format(
            string(R.string.vibrating_change_to),
            toString
        )

        if (isFullscreen) {
            findViewById<AppCompatTextView>(R.id.fullToast).animate()
                .alpha(1f)
                .start()
            delay(1500L)
            findViewById<AppCompatTextView>(R.id.fullToast).animate()
                .alpha(0f)
                .start()
        } else {
            findViewById<AppCompatTextView>(R.id.smallToast).animate()
                .alpha(1f)
                .start()
            delay(1500L)
            findViewById<AppCompatTextView>(R.id.smallToast).animate()
                .alpha(0f)
                .start()
        }
    }

    /**
     * Hides the player's own title, back and fullscreen controls, and makes the start button
     * invisible while keeping it in the layout so performClick still works.
     */
    private fun configPlayer() {
        findViewById<StandardGSYVideoPlayer>(R.id.player).titleTextView.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(R.id.player).backButton.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(R.id.player).fullscreenButton.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(R.id.player).startButton.visibility = View.INVISIBLE

        // Everything below runs only once the replay has been fetched, so the speed button and the
        // fullscreen list are not wired before then.
        viewModel.fetchReplay(identifier, liveId) {
            findViewById<StandardGSYVideoPlayer>(R.id.player).setUp(it.file_url, true, "")
            speedText = it.file_url
            // Any video_type other than 1 starts in landscape; isFullscreen is still false here,
            // so this call goes into fullscreen.
            if (it.video_type != 1) {
                toggleFullscreen()
                setupSpeedList()
            }
            // Autostarts by clicking the hidden start button instead of waiting for a user tap.
            findViewById<StandardGSYVideoPlayer>(R.id.player).startButton.performClick()
            findViewById<AppCompatTextView>(R.id.titleTxt).text = it.title
            clearFloatAudio()
        }
    }

    private fun clearFloatAudio() {
        // In fullscreen a tap only shows the fullVibrate overlay from setupSpeedList; otherwise it
        // builds a fresh ListDialog on each tap.
        findViewById<AppCompatImageView>(R.id.vibrating).setOnClickListener {
            if (isFullscreen) {
                findViewById<FrameLayout>(R.id.fullVibrate).setVisible(true)
                return@setOnClickListener
            }
            val dialog = ListDialog.create()
            val clickListener = object: MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    dialog.dismiss()
                    // Rows 0 to 5 map straight to speeds, e.g. row 3 gives 1.25f and a "1.25"
                    // toast; later rows such as cancel only dismiss the dialog.
                    if (position < speedList.size) {
                        playbackSpeed = speedList[position]
                        // An exception from setSpeedPlaying is caught and ignored, so
                        // playbackSpeed and the toast still change.
                        try {
                            findViewById<StandardGSYVideoPlayer>(R.id.player)
                                .setSpeedPlaying(playbackSpeed, true)
                        } catch (ex: Exception) {}
                        showToast(playbackSpeed.toString())
                    }
                }
            }
            dialog.adapter.register(RegisterItem(
                R.layout.layout_menu_feed,
                MenuFeedCard::class.java,
                clickListener
            ))
            val menuAdapter = dialog.adapter
            // Adds one labelled row per speed, coloring the row that equals playbackSpeed with
            // colorAccent.
            speedList.forEach {
                val name = String.format(
                    string(R.string.audio_speed_suffix),
                    it.toString()
                )
                if (playbackSpeed == it) {
                    menuAdapter.loadData(TitleColor(name, color(R.color.colorAccent)))
                } else {
                    menuAdapter.loadData(TitleColor(name))
                }
            }
            dialog.loadLine(menuAdapter)
            // Cancel is loaded after every speed row and the line, so its position is never below
            // speedList.size.
            menuAdapter.loadData(TitleColor(string(R.string.cancel), themeColor))
            dialog.show(supportFragmentManager, ListDialog::class.java.simpleName)
        }
    }

    /**
     * Builds the horizontal speed list once, when the replay starts in fullscreen; every cell
     * starts unchosen, labelled by Float.toString, e.g. "0.5", "1.0", "2.0".
     */
    private fun setupSpeedList() {
        val multiTypeAdapter = MoreAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        multiTypeAdapter.register(
            VibratingItemViewHolder::class.java,
            object: MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    val list = multiTypeAdapter.list
                        .filterIsInstance<Item>()

                    // Sets choice true only on the tapped index and false on all others, so
                    // exactly one cell is highlighted after the redraw.
                    list.forEachIndexed { index, item ->
                        item.choice = position == index
                    }
                    multiTypeAdapter.notifyDataSetChanged()

                    // Hides the overlay, then applies the speed at the same index in
                    // speedListFloat, e.g. position 5 gives 2f.
                    findViewById<FrameLayout>(R.id.fullVibrate).setVisible(false)
                    findViewById<StandardGSYVideoPlayer>(R.id.player)
                        .setSpeedPlaying(speedListFloat[position], true)
                    showToast(speedListFloat[position].toString())
                }
            }
        )
        multiTypeAdapter.attachTo(findViewById<RecyclerView>(R.id.recyclerView))
        multiTypeAdapter.loadData(speedList.map {
            Item(it.toString(), false)
        })
    }

    /**
     * Each call flips isFullscreen and switches between portrait and landscape. Landscape sets
     * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, and portrait clears them again.
     */
    private fun toggleFullscreen() {
        if (isFullscreen) {
            isFullscreen = false
            findViewById<LinearLayout>(R.id.titleLL).setVisible(false)
            val layoutParams: WindowManager.LayoutParams = window.attributes
            layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = layoutParams
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            isFullscreen = true
            val layoutParams: WindowManager.LayoutParams = window.attributes
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = layoutParams
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Playback position saved in onStop; 0 means nothing to restore.
     */
    private var recordProgress: Long = 0L
    override fun onPause() {
        super.onPause()
        findViewById<StandardGSYVideoPlayer>(R.id.player).onVideoPause()
    }

    override fun onStop() {
        super.onStop()
        // Taken in onStop, after onPause has paused the video, so the value is where playback
        // halted.
        recordProgress = findViewById<StandardGSYVideoPlayer>(R.id.player).gsyVideoManager.currentPosition
    }

    override fun onResume() {
        super.onResume()
        logDebug("onResume recordProgress = $recordProgress")
        // Waits 1.2 s and resumes only if the player is not already playing, which avoids a second
        // start when onRestart has already clicked start.
        lifecycleScope.launch {
            delay(1200L)
            if (findViewById<StandardGSYVideoPlayer>(R.id.player).currentState != GSYVideoView.CURRENT_STATE_PLAYING) {
                findViewById<StandardGSYVideoPlayer>(R.id.player).onVideoResume()
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        logDebug("onRestart recordProgress = $recordProgress")
        // onRestart runs before onResume, so when there is a saved position the start click fires
        // at 0.8 s, the resume check at 1.2 s and the seek at 1.6 s.
        if (recordProgress != 0L) {
            lifecycleScope.launch {
                delay(800L)
                findViewById<StandardGSYVideoPlayer>(R.id.player).startButton.performClick()
                delay(800L)
                findViewById<StandardGSYVideoPlayer>(R.id.player).seekTo(recordProgress)
                // Cleared after seeking so a later restart without a new onStop value does not
                // seek again.
                recordProgress = 0L
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player through GSYVideoManager when the activity is destroyed.
        GSYVideoManager.releaseAllVideos()
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the transition used in start, so opening and closing slide in
        // opposite directions.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    private fun setupToolbar() {
        // Pushes the toolbar below the status bar, since this screen turns off status bar
        // coloring.
        applyStatusBarMarginTop(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.svg_back_light)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.titleLL).setOnClickListener(titleClickListener)
        // The share button uses the click listener inherited from LiveShareActivity.
        findViewById<AppCompatImageView>(R.id.share).setOnClickListener(this.onClickListener)
        findViewById<LinearLayout>(R.id.titleLL).background = createGradientDrawable(
            dp2pxFloat(22.5f),
            color(R.color.color_000000_60)
        )
    }

}
