/*
 * Shows a coterie's user list, picked by the identifier in the launch intent, in a RecyclerView
 * driven by a MoreAdapter that holds a search row and tappable user cards that open a profile.
 * onCreate sets up the toolbar and theme colour, registers the view holders, attaches the adapter
 * and then calls onPageStarted, which clears the data, resets the inherited paging fields and
 * queues a scroll to the top after the next layout. EventBus handlers on the main thread then
 * change the same adapter list: an empty search resets it, a keyword search drops everything after
 * index 0, and user events remove or replace entries by id.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.SearchKeyEmptyEvent
import com.renrorel.german.widget.card.SearchKeyWordEvent
import com.renrorel.german.widget.card.SearchViewHolder
import com.renrorel.german.widget.card.UserCardViewHolder
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_coterie_user_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class ExpiredUserListActivity : AppBaseActivity() {

    /**
     * Holds the keyword from the latest SearchKeyWordEvent.
     */
    private var keyword: String = ""
    /**
     * Cleared at the start of every keyword search.
     */
    private var items: MutableList<Any> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_user_list)
        onPageFinished()
        recyclerView.addOnScrollListener(getLoadMoreListener())
        // Returning true consumes the touch, so the list can't be scrolled while the refresh
        // spinner is showing.
        recyclerView.setOnTouchListener { v, event -> refresh.isRefreshing }
        adapter.userSoleRegister()
        adapter.register(SearchViewHolder::class.java)
        adapter.register(RegisterItem(
                R.layout.layout_user, UserCardViewHolder::class.java,
                object : MoreClickListener() {
                    override fun onItemClick(item: View, position: Int) {
                        val userInfo = item.tag as UserInfo
                        ProfileActivity.launch(this@ExpiredUserListActivity, identifier, userInfo)
                    }
                }, mapOf("identifier" to identifier)))
        adapter.attachTo(recyclerView)
        // Turns off the pull gesture only; prepareListScroll can still show the spinner by setting
        // isRefreshing.
        refresh.isEnabled = false
        // Runs after attachTo, so the scroll queued here acts on the attached list.
        onPageStarted()
    }

    private fun onPageStarted() {
        adapter.removeAllData()
        pageIndex = 1
        autoLoadMore = true
        prepareListScroll(true)
    }

    private fun onPageFinished() {
        midTitle.text = string(this, R.string.not_replenish)
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Colours apply only when the cache holds this coterie and it has a space.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.let { space ->
            space.theme_color?.let { color ->
                refresh.setColorSchemeColors(color.color())
            }
            recyclerView.setOnTouchListener { v, event -> refresh.isRefreshing }
        }
    }

    // After the next layout pass: jump to the top on refresh, otherwise keep the last visible item in view
    private fun prepareListScroll(refresh: Boolean) {
        if (refresh) {
            // Turns the spinner on for a refresh without resetting it if it is already running.
            if (!this.refresh.isRefreshing) this.refresh.isRefreshing = true
        }
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastPosition = layoutManager.findLastVisibleItemPosition()
                if (!refresh) {
                    // For example, with 20 items and item 7 the last visible one, item 7 is placed
                    // 60 pixels below the top edge.
                    if (layoutManager.itemCount > lastPosition) {
                        layoutManager.scrollToPositionWithOffset(lastPosition, 60)
                    }
                } else {
                    // Posting waits until the current layout pass is over before jumping to the
                    // first item.
                    recyclerView.post(object : Runnable {
                        override fun run() {
                            recyclerView.scrollToPosition(0)
                        }
                    })
                }
                // Removes itself so each call to prepareListScroll acts on one layout pass only.
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Read once on first use; an empty string if the intent lacks the extra.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: ""
    }

    /**
     * Keeps the current position instead of jumping to the top.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        prepareListScroll(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEmptyEvent(event: SearchKeyEmptyEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} SearchKeyWordEmptyEvent $event")
        onPageStarted()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(event: SearchKeyWordEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} SearchKeyWordEvent $event")
        // Keeps only the entry at index 0 and resets paging for the new keyword.
        this.adapter.removeDataFromIndex(1)
        pageIndex = 1
        autoLoadMore = true

        items.clear()
        keyword = event.keyword
        handleKeyword(event.keyword)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserInfoCarrier) {
        Log.d("MyEventBus", "${this.javaClass.name} UserRemoveEvent $event")
        // filter builds a separate list, so removing from the adapter doesn't disturb the loop;
        // entries that aren't UserInfo are never touched.
        adapter.list.filterIsInstance<UserInfo>().filter { it.id == event.userInfo.id }.forEach {
            adapter.removeData(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdminEvent(event: UserInfoEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} SetCoAdminEvent $event")
        adapter.list.filterIsInstance<UserInfo>().filter { it.id == event.userInfo?.id }.forEach {
            // Replaces each matching user in place, so its index in the list stays the same.
            val indexOf = adapter.list.indexOf(it)
            adapter.replaceData(indexOf, event.userInfo!!)
        }
    }

    companion object {
        fun start(activity: Activity, identifier: String) {
            // The identifier goes into the intent and is read back by the lazy property.
            val startIntent = Intent(activity, ExpiredUserListActivity::class.java)
            startIntent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            activity.startActivity(startIntent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun finish() {
        super.finish()
        // These transitions reverse the ones used in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    private fun handleKeyword(text: String) {

    }

    /**
     * Built when the activity object is created, so it exists before onCreate uses it.
     */
    private val adapter = MoreAdapter()
}
