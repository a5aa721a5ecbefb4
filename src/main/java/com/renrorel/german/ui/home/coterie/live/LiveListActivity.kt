/*
 * Shows the live broadcasts of one coterie, chosen by the "identifier" extra, and lets admins
 * start new ones. onCreate observes the view model's liveListData and then starts the first load;
 * each emission either builds a two-page public/private ViewPager with tabs and a create button
 * (admins) or puts a single public LiveListFragment in a frame (everyone else). Later refreshes
 * come from onRestart and from SuccessParamsHolder events; both reload through loadLiveListAsync,
 * update the create button and ask every attached LiveListFragment to refresh. The create button's
 * tag carries the create_live flag from updateCreateButton to its click handler.
 */
package com.renrorel.german.ui.home.coterie.live

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.withAlpha as colorWithAlpha
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.notDoubleClick as throttleClick
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.browser.SuccessParams
import com.renrorel.german.ui.home.coterie.live.data.LiveListResponse
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.isRapidClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveListActivity : AppBaseActivity() {

    companion object {
        /**
         * Opens the screen for a result under the live-list request code, so the caller gets the
         * RESULT_OK that finish always sets; the slide-in animation matches the reverse one in
         * finish.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, LiveListActivity::class.java)
            intent.putExtra("identifier", identifier)
            activity.startActivityForResult(intent, RequestCodes.liveListRequestCode())
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Read lazily from the launching intent; every load, fragment and cache lookup below uses this
     * value.
     */
    private val identifier by lazy { intent.getStringExtra("identifier") }
    /**
     * Null when the cache holds no coterie for the identifier, in which case setupToolbar leaves
     * the create button background unset.
     */
    private val coterie: Coterie? by lazy {
        SingleCoterieCache.instance.getCoterie(identifier)?.space
    }
    private val liveViewModel: LiveListViewModel by lazy {
        ViewModelProvider(this).get(LiveListViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_list)
        setupToolbar()

        // Admins get the public/private tabs and the create button, others only the public list
        liveViewModel.liveListData.observe(this, Observer {
            if (it.admin) {
                findViewById<FrameLayout>(R.id.flCreateLive).setVisible(true)
                setupTabs(it)
            } else {
                findViewById<FrameLayout>(R.id.flCreateLive).setVisible(false)
                showLiveList(it)
            }
        })

        liveViewModel.loadLiveList(identifier, "")

        // A vertical fade from fully transparent window grey (alpha 0) at the top to opaque window
        // grey at the bottom.
        findViewById<View>(R.id.createTopTransparent).background = this.createGradientDrawable(
                0f, intArrayOf(
                colorWithAlpha(this.color(R.color.colorWindowGreyBg), 0), this.color(
                R.color.colorWindowGreyBg
        )
        ), GradientDrawable.Orientation.TOP_BOTTOM)
    }

    /**
     * Hides the tabbed pager and shows the single-list frame; the fragment is created with page
     * index 0 and the false flag, unlike the admin pages, which pass true.
     */
    private fun showLiveList(it: LiveListResponse) {
        findViewById<View>(R.id.llViewPager).setVisible(false)
        findViewById<FrameLayout>(R.id.flLiveList).setVisible(true)
        val newInstance = LiveListFragment.newInstance(0, false, identifier,
                it.publicList
        )
        // Replaced on every non-admin load, so a second emission of liveListData swaps out the
        // earlier "public" fragment in the same container.
        supportFragmentManager.beginTransaction().replace(R.id.flLiveList, newInstance, "public")
                .commit()
    }

    /**
     * Runs on every admin emission of liveListData, each time installing a fresh adapter, tab
     * binding and click subscription.
     */
    private fun setupTabs(response: LiveListResponse) {
        val coterie1 =
                SingleCoterieCache.instance.getCoterie(identifier)?.space
        // The theme colour, when cached, drives the selected text and indicator; unselected text
        // uses the same colour converted with "99".
        coterie1?.theme_color?.let {
            findViewById<SlidingTabLayout>(R.id.tabLayout).setTextSelectColor(it.color())
            findViewById<SlidingTabLayout>(R.id.tabLayout).setIndicatorColor(it.color())
            findViewById<SlidingTabLayout>(R.id.tabLayout).setTextUnselectColor(it.color("99"))
        }

        val list = listOf(string(R.string.public_live), string(R.string.private_live))
        findViewById<ViewPager>(R.id.viewPager).apply {
            adapter = object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return if (position == 0) {
                        LiveListFragment.newInstance(0, true, identifier,
                                response.publicList)
                    } else {
                        // Page 1 shows the private list; a null privateList becomes an empty list
                        // so the fragment always gets a list.
                        LiveListFragment.newInstance(1, true, identifier,
                                response.privateList
                                        ?: emptyList()
                        )
                    }
                }

                override fun getPageTitle(position: Int): CharSequence = list[position]

                override fun getCount(): Int = 2

            }
        }

        findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(findViewById(R.id.viewPager))

        // Runs before the click subscription, so the tag read in the handler has already been set
        // to a Boolean.
        updateCreateButton(response)

        // Clicks are throttled to one per 1000 ms and then also filtered by isRapidClick.
        findViewById<AppCompatTextView>(R.id.tvCreateLive).throttleClick(1000L)
                .subscribe {
                    if (isRapidClick()) {
                        return@subscribe
                    }

                    // The tag holds whether the user may create a live
                    if (!(it.tag as Boolean)) {
                        ToastUtils.show(string(R.string.can_not_create_live))
                        return@subscribe
                    }

                    // A successful creation comes back through onActivityResult.
                    CreateLiveActivity.openLive(this, identifier)
                }.bindToActivityLifecycle(this)
    }

    /**
     * Reloads whenever the activity returns to the foreground from stopped, such as after
     * CreateLiveActivity closes.
     */
    override fun onRestart() {
        super.onRestart()
        refreshList()
    }

    private fun refreshList() {
        // Unlike loadLiveList, this path never feeds liveListData, so the pager and frame stay in
        // place and only the button state and fragments update.
        liveViewModel.loadLiveListAsync(identifier, "") { data ->
            updateCreateButton(data)
            supportFragmentManager.fragments.filterIsInstance<LiveListFragment>()
                    .forEach { it.refresh() }
        }
    }

    /**
     * Delivered on the main thread because the handler touches views; an event without params only
     * triggers the reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: LiveListFragment.Companion.SuccessParamsHolder) {
        event.params?.let {
            // isToPublic false selects page 1 (private), true selects page 0 (public); the safe
            // call tolerates a missing ViewPager.
            findViewById<ViewPager>(R.id.viewPager)?.currentItem = if (!it.isToPublic) 1 else 0
        }
        refreshList()
    }

    /**
     * Full opacity when creating is allowed, 0.4 when not; the button stays clickable either way,
     * so the tag decides whether the handler shows the refusal toast.
     */
    private fun updateCreateButton(response: LiveListResponse) {
        val createButton = findViewById<AppCompatTextView>(R.id.tvCreateLive)
        if (response.create_live) {
            createButton.alpha = 1f
        } else {
            createButton.alpha = 0.4f
        }
        createButton.setTag(response.create_live)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the create-live request code is handled; any other result
        // is ignored.
        if (requestCode == RequestCodes.createLiveRequestCode() && resultCode == Activity.RESULT_OK) {
            // The posted event carries no params, so subscribers such as refresh only reload
            // without switching tabs.
            EventBus.getDefault()
                    .post(LiveListFragment.Companion.SuccessParamsHolder())
            (data?.getSerializableExtra("successParams") as SuccessParams?)?.let {
                findViewById<ViewPager>(R.id.viewPager)?.currentItem = if (!it.isToPublic) 1 else 0
            }
        }
    }

    private fun setupToolbar() {
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).apply {
            text = string(R.string.live)
        }
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = getSvgDrawable(this@LiveListActivity, R.drawable.svg_back_dark)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        // Without a cached coterie theme the create button background is skipped.
        val theme_color = coterie?.theme_color ?: return

        // The create button gets a left-to-right gradient with 4 dp corners, built from the theme
        // colour's covert() result.
        findViewById<AppCompatTextView>(R.id.tvCreateLive).background = this.createGradientDrawable(
                dp2pxFloat(this, 4f), theme_color.covert(), GradientDrawable.Orientation.LEFT_RIGHT
        )
    }

    override fun finish() {
        // RESULT_OK is set on every exit, including the toolbar back button, before the reverse
        // slide animation runs.
        setResult(RESULT_OK)
        super.finish()
        overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right
        )
    }

}
