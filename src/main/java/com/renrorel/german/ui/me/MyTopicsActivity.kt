/*
 * Shows a user's posts, or the user's liked and favourited items when launched with isMyFavorite,
 * under a collapsing app bar with a sliding tab strip. onCreate applies theme colours, wires
 * pull-to-refresh to loadContent and observes ParseVideoViewModel to open a full-screen player or
 * toast a failure. loadContent shows the cached session user at once, then setupTabs fetches fresh
 * user info and rebuilds the ViewPager adapter. The number of pages depends on the mode and on
 * whether the user has check-in notes. An EventBus handler refreshes the tab counts, and
 * onOffsetChanged fades the toolbar and title in as the app bar collapses.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.withAlpha as adjustAlpha
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.PlaceholderHolder
import com.renrorel.german.ui.common.TabPagerAdapter
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.VpSwipeRefreshLayout
import com.renrorel.german.widget.card.UserInfoCard
import com.renrorel.german.widget.event.EventHub as EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs

class MyTopicsActivity: AppBaseActivity(), AppBarLayout.OnOffsetChangedListener {

    /**
     * Starts as SessionStore.user and is replaced by each successful loadUserInfo result; it is
     * the object serialized into the topic and punch fragments' arguments.
     */
    private var currentUser : UserInfo? = null

    /**
     * Lazy, so every refresh reuses the same fragment instance and only overwrites its arguments
     * before handing it to a new adapter.
     */
    private val userTopicFragment by lazy {
        UserTopicFragment()
    }

    private val userPunchFragment by lazy {
        UserPunchFragment()
    }

    private val userViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    /**
     * Its arguments are set once, on first access, and carry only the launch identifier, unlike
     * the topic and punch fragments, which get the user object.
     */
    private val userFavoriteFragment by lazy {
        UserFavoriteFragment().apply {
            val bundle = Bundle()
            bundle.putString("identifier",identifier)
            this.arguments = bundle
        }
    }

    private val userLikeFragment by lazy {
        UserLikeFragment().apply {
            val bundle = Bundle()
            bundle.putString("identifier",identifier)
            this.arguments = bundle
        }
    }

    /**
     * Falls back to an empty string when the launcher was given no identifier. It is used both as
     * the SingleCoterieCache key and as the fragments' argument.
     */
    private val identifier by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * Chooses between the like/favourite mode and the posts mode for the title, the user card and
     * the tab set.
     */
    private val isMyFavorite by lazy {
        intent?.getBooleanExtra("isMyFavorite",false) ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_topic)
        // The layout has two status-bar placeholder views, and both are sized to the real status
        // bar height.
        this.applyStatusBarHeight(findViewById(R.id.statusBar1))
        this.applyStatusBarHeight(findViewById(R.id.statusBar2))

        // Taken from the session before any network call, so loadContent can bind the card
        // immediately.
        currentUser = SessionStore.user

        applyThemeColors()

        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener {
            loadContent()
        }

        loadContent()

        // A local lazy delegate, resolved on its first use just below, so the view model is
        // created during onCreate.
        val parseViewModel by lazy {
            ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        }

        parseViewModel.parseError.observe(this, Observer {
            // The value is reset to null after handling, and this guard skips that null. This
            // stops a value that LiveData replays to a new observer from showing the toast twice.
            if (it == null) return@Observer
            ToastUtils.show(string(this, R.string.video_play_failed))
            parseViewModel.parseError.value = null
        })

        parseViewModel.parseResult.observe(this, Observer {
            if (it == null) return@Observer

            // The pair's first element is passed to the player alongside the resolved video URL.
            // The resolved URL, its headers and its cover go into the AttachmentVideo.
            val (videoUrl,response) = it

            val attachmentVideo = AttachmentVideo()
            attachmentVideo.headers = response.headers
            attachmentVideo.url = response.videoUrl
            attachmentVideo.cover_url = response.cover

            VideoFullActivity.start(this,videoUrl,response.videoUrl,VideoFullActivity.playMode(),attachmentVideo)
            parseViewModel.parseResult.value = null

        })

    }

    private fun loadContent() {
        // Resets the paging state to the first page before everything is reloaded, both on first
        // show and on pull-to-refresh.
        autoLoadMore = false
        pageIndex = 1

        currentUser?.apply {
            UserInfoCard(findViewById(R.id.meTopicUserInfoLayout)).bindData(this)
        }

        setupTabs()
    }

    override fun finish() {
        super.finish()
        // The exit animation mirrors the pair used in start, so the screen slides back out to the
        // right.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    private fun applyThemeColors() {
        // With scale off, the spinner's resting position is fixed at an end offset of 400.
        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setProgressViewEndTarget(
            false, 400
        )

        val coterie = SingleCoterieCache.getCoterie(identifier)
        val theme = coterie?.space?.theme_color

        // apply returns its non-null receiver, so the run block executes only when the space has
        // no theme colour. The theme colour tints both the refresh spinner and the selected tab
        // text and indicator.
        theme?.apply {
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(this.color())
            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setTextSelectColor(this.color())
            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setIndicatorColor(this.color())
        } ?: run {
            // No space theme: fall back to the accent colour
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(
                color(this, R.color.colorAccent)
            )
            findViewById<SlidingTabLayout>(R.id.tabLayout).setTextSelectColor(this.color(R.color.colorAccent))
            findViewById<SlidingTabLayout>(R.id.tabLayout).setIndicatorColor(this.color(R.color.colorAccent))
        }

        findViewById<AppCompatImageView>(R.id.ivBack).background = this.getSvgDrawable(R.drawable.svg_back_dark)
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener {
            finish()
        }

        if (isMyFavorite) {
            findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = this.string(R.string.me_like_and_favorite)
        }else {
            findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = this.string(R.string.me_post)
        }

        // The user info card is hidden in like/favourite mode and shown for posts.
        findViewById<View>(ViewIds.meTopicUserInfoLayout).setVisible(!isMyFavorite)
        // The activity itself receives the collapse offsets handled in onOffsetChanged.
        findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(this)
    }

    private fun setupTabs() {

        // Both callbacks stop the refresh spinner. On success the card is rebound and the pager
        // adapter rebuilt; on failure the previous content stays.
        userViewModel.loadUserInfo({
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
            currentUser = it
            UserInfoCard(findViewById(ViewIds.meTopicUserInfoLayout)).bindData(it)
            if (isMyFavorite) {
                // The selected tab is read before the adapter is replaced, so a refresh keeps the
                // user on the same page.
                val index = findViewById<SlidingTabLayout>(ViewIds.tabLayout).currentTab

                val tabs = mutableListOf(this.string(R.string.my_liked),this.string(R.string.my_favorite))


                findViewById<ViewPager>(ViewIds.viewPager).adapter =
                    TabPagerAdapter(
                        mutableListOf(userLikeFragment,userFavoriteFragment),
                        tabs,
                        supportFragmentManager
                    )

                findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(findViewById<ViewPager>(ViewIds.viewPager))

                findViewById<ViewPager>(ViewIds.viewPager).currentItem = index

            }else {
                // Two pages, topics and check-in notes, are shown only when the user has at least
                // one check-in note. Otherwise the topics page is shown alone and the tab strip is
                // hidden.
                if (it.check_in_notes_count > 0) {

                    val index = findViewById<SlidingTabLayout>(ViewIds.tabLayout).currentTab

                    // Each title is the label, one space, then the count. The smaller-size span
                    // below starts after the first space. For example, "Topics 12" has its space
                    // at index 6, so the span covers 7 to 9, the digits "12".
                    val tabs = mutableListOf(
                        "${this.string(R.string.topic)} ${it.topics_count}",
                        "${this.string(R.string.editor_punch_note)} ${it.check_in_notes_count}"
                    )

                    findViewById<ViewPager>(ViewIds.viewPager).adapter =
                        TabPagerAdapter(
                            mutableListOf(
                                userTopicFragment.apply {
                                    val bundle = Bundle()
                                    // currentUser was set to the fresh result above, so the
                                    // fragment receives the latest counts.
                                    bundle.putSerializable(KeyConstants.extraUserInfo, currentUser)
                                    this.arguments = bundle
                                },
                                userPunchFragment.apply {
                                    val bundle = Bundle()
                                    bundle.putSerializable(KeyConstants.extraUserInfo, currentUser)
                                    this.arguments = bundle
                                }
                            ),
                            tabs,
                            supportFragmentManager
                        )

                    findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(findViewById<ViewPager>(ViewIds.viewPager))

                    // Show the count after the space in a smaller text size
                    for (i in tabs.indices) {
                        val tv =
                            findViewById<SlidingTabLayout>(ViewIds.tabLayout).getTitleView(i)
                        val spanString = SpannableString(tabs[i])
                        // 12dp is converted to pixels because AbsoluteSizeSpan's single-argument
                        // constructor takes pixels.
                        val size = dp2px(this, 12f)
                        val span = AbsoluteSizeSpan(size)
                        spanString.setSpan(span,tabs[i].indexOf(" ") + 1,tabs[i].length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.text = spanString
                    }

                    // The index is restored only after setViewPager, because binding the strip to
                    // a new adapter can reset the selection.
                    findViewById<ViewPager>(ViewIds.viewPager).currentItem = index
                } else {
                    // With one page there is no strip to bind, and the adapter gets a single empty
                    // title.
                    findViewById<SlidingTabLayout>(ViewIds.tabLayout).visibility = View.GONE

                    findViewById<ViewPager>(ViewIds.viewPager).adapter =
                        TabPagerAdapter(
                            mutableListOf(
                                userTopicFragment.apply {
                                    val bundle = Bundle()
                                    bundle.putSerializable(KeyConstants.extraUserInfo, currentUser)
                                    this.arguments = bundle
                                }
                            ),
                            mutableListOf(""),
                            supportFragmentManager
                        )
                }
            }

        },{
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
            // On failure the card is not rebound, and the cached user gets exited_ts set to 1.0.
            currentUser?.exited_ts = 1.0
        })
    }

    /**
     * Called on the main thread for each PlaceholderHolder event, so the UI code in the callback
     * runs there directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannedEvent(event: PlaceholderHolder) {
        Log.d("MyEventBus", this.javaClass.name + " TopicOperation2Event " + event)

        userViewModel.loadUserInfo({
            currentUser = it
            UserInfoCard(findViewById(ViewIds.meTopicUserInfoLayout)).bindData(it)
            // Titles are refreshed only in the two-tab posts layout. The adapter is kept, and
            // setViewPager rebuilds the strip's title views before they are overwritten with the
            // new counts.
            if (findViewById<SlidingTabLayout>(ViewIds.tabLayout).tabCount == 2) {
                val tabs = mutableListOf(
                    "${this.string(R.string.topic)} ${it.topics_count}",
                    "${this.string(R.string.editor_punch_note)} ${it.check_in_notes_count}"
                )
                findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(findViewById<ViewPager>(ViewIds.viewPager))
                // Show the count after the space in a smaller text size
                for (i in tabs.indices) {
                    val tv =
                        findViewById<SlidingTabLayout>(ViewIds.tabLayout).getTitleView(i)
                    val spanString = SpannableString(tabs[i])
                    val size = dp2px(this, 12f)
                    val span = AbsoluteSizeSpan(size)
                    spanString.setSpan(span,tabs[i].indexOf(" ") + 1,tabs[i].length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.text = spanString
                }
            }
        },{
            currentUser?.exited_ts = 1.0
        })

    }


    override fun onPause() {
        super.onPause()

        // Each time the screen pauses, the event hub receives the "html_loading" key with the
        // value 0.
        EventBus.post("html_loading", 0)
    }

    override fun onOffsetChanged(layout: AppBarLayout?, i: Int) {
        Log.d("aaa", "verticalOffset=" + i)

        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses, so abs maps it onto 0 to totalScrollRange.
        val offset = abs(i)

        layout?.let {
            val max = it.totalScrollRange
            // For example, a scroll range of 300 and an offset of -150 give a fraction of 0.5.
            // That yields a toolbar alpha of 127 and a title alpha of 0.5.
            val fraction: Float = offset.toFloat() / max.toFloat()
            findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(
                adjustAlpha(
                    color(this@MyTopicsActivity, R.color.colorToolBarBg),
                    (255 * fraction).toInt()
                )
            )
            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).alpha = fraction
            // Pull-to-refresh is enabled only when the bar is fully expanded, at offset 0.
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isEnabled = i == 0

        }
    }

    /**
     * start is the only entry point shown. The launcher accessor returns the companion itself.
     */
    companion object Launcher {
        val launcher: Launcher get() = this
        fun start(activity: Activity?, identifier: String? = null,isMyFavorite: Boolean = false) {
            // A null activity makes start a no-op.
            if (activity == null) return
            val intent = Intent(activity, MyTopicsActivity::class.java)
            // The identifier extra is written only when non-null. The identifier property then
            // reads an empty string.
            identifier?.let {
                intent.putExtra("identifier",it)
            }
            intent.putExtra("isMyFavorite",isMyFavorite)
            activity?.startActivity(intent)
            // These animations slide the new screen in from the right and are reversed by the pair
            // in finish.
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun isStatusBarColored() = false

    override fun isLightStatusBar() = true

}
