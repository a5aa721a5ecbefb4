/*
 * Runs a search screen whose single list shows either recommended spaces under a title item or the
 * spaces matching the typed keyword. Each non-empty text change restarts the search at page 1
 * through switchMap, and clearing the text brings back the cached recommendations. The text stream
 * writes keyword and page, and onPageStarted reads them for swipe refresh and retry, advancing
 * page after each loaded page. Every search response copies meta.more into autoLoadMore for the
 * base class. When an activity opened with the search request code returns RESULT_OK, this screen
 * passes RESULT_OK on and closes.
 */
package com.renrorel.german.ui.home.search

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.extension.string
import com.renrorel.german.extension.searchTextWatcher
import com.renrorel.german.model.Empty
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.SearchRequest as SearchReq
import com.renrorel.german.network.viewmodel.CoterieViewModel2 as RecommendCoterieViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.meta
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.diff.CoterieDiffCallback
import com.renrorel.german.widget.card.RecommendTitleHolder
import com.renrorel.german.widget.card.SearchCoterieCard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.schedulers.Schedulers

class SearchActivity : AppBaseActivity() {


    // 最近一次推荐结果
    private var lastResponse: SpaceListResponse? = null

    private val recommendCoterieViewModel by lazy {
        ViewModelProvider(this).get(RecommendCoterieViewModel::class.java)
    }

    private val searchAdapter = MoreAdapter()

    /**
     * Written by the text stream on the io thread and read by onPageStarted on the main thread.
     */
    private var keyword: String = ""

    // The next result page to ask for
    private var page = 1

    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    /**
     * Tapping a recommendation title item spins its refresh icon and fetches fresh
     * recommendations.
     */
    private val refreshItemListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The target angle is the current rotation plus 180, so repeated taps keep adding half
            // turns: 0, 180, 360.
            view.findViewById<AppCompatImageView>(ViewIds.id.refreshIcon)
                    .animate()
                    .rotation(view.findViewById<AppCompatImageView>(ViewIds.id.refreshIcon).rotation + 180)
                    .setDuration(500).start()
            //重新加载推荐列表
            showRecommendSpaces(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        searchAdapter.userSoleRegister()

        searchAdapter.register(RegisterItem(R.layout.layout_view_search_coterie, SearchCoterieCard::class.java))

        // Title items get refreshItemListener, which is how tapping them reloads recommendations.
        searchAdapter.register(RecommendTitleHolder::class.java, refreshItemListener)

        val recyclerView = findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.id.recyclerView)

        searchAdapter.attachTo(recyclerView)

        findViewById<androidx.appcompat.widget.AppCompatTextView>(ViewIds.id.back).setOnClickListener { finish() }
        findViewById<android.widget.FrameLayout>(ViewIds.id.clearLayout).setOnClickListener {
            findViewById<androidx.emoji.widget.EmojiAppCompatEditText>(ViewIds.id.searchEdit).setText("")
            findViewById<android.widget.FrameLayout>(ViewIds.id.clearLayout).visibility = View.GONE

            // If no recommendations were cached yet, lastResponse is null and this fetches them
            // from the network instead.
            showRecommendSpaces(lastResponse)
        }

        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.id.refresh)
                .setColorScheme(R.color.colorAccent)


        val searchTextSubscription = findViewById<androidx.emoji.widget.EmojiAppCompatEditText>(ViewIds.id.searchEdit)
                .searchTextWatcher()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // An empty query never reaches the request below; it turns the list back into
                    // recommendations here.
                    if (it.isEmpty()) {
                        searchAdapter.removeAllData()
                        findViewById<android.widget.FrameLayout>(ViewIds.id.clearLayout).visibility = View.GONE
                        showRecommendSpaces(lastResponse)
                    }
                }
                .filter(NonEmptyPredicate)
                .observeOn(Schedulers.io())
                .switchMap {
                    // A new keyword restarts paging; page advances only when a response arrives.
                    page = 1
                    keyword = it
                    // A failed search ends only this request, so the next keyword is still searched.
                    SearchReq.fetchSpaceList(keyword, page.toString()).compose(handleResponse<SpaceListResponse>())
                            .onErrorResumeNext(Observable.empty<SpaceListResponse>())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    autoLoadMore = it.meta.more
                    // After the first page, page is 2, so the next onPageStarted call asks for
                    // page 2 unless a swipe refresh resets it.
                    ++page
                    findViewById<android.widget.FrameLayout>(ViewIds.id.clearLayout).visibility = View.VISIBLE
                    // Clears recommendations or older results before the new page, so the two
                    // modes never mix.
                    searchAdapter.removeAllData()
                    if (it.spaces.isEmpty()) {
                        searchAdapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
                    } else {
                        searchAdapter.loadData(it.spaces)
                    }
                }, SearchTextErrorHandler)

        searchTextSubscription.bindToActivityLifecycle(this)

        findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.id.recyclerView)
                .addOnScrollListener(loadMoreListener)

        // A swipe refresh reloads page 1 of the current keyword.
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.id.refresh).setOnRefreshListener {
            page = 1
            onPageStarted()
        }

        // Nothing is cached at startup, so recommendations come from the network.
        showRecommendSpaces(null)
    }

    /**
     * With a response, rebuilds the list locally from it; with null, fetches recommendations and
     * caches any result that has spaces.
     */
    private fun showRecommendSpaces(response: SpaceListResponse?) {
        if (response != null) {
            searchAdapter.removeAllData()
            // The title item's string differs by whether meta.more is set.
            if (response.meta.more) {
                searchAdapter.loadData("recommendSpace")
            } else {
                searchAdapter.loadData("recommendSpace-without-refresh")
            }
            // The flag is set on the response's own space objects, so spaces shown from
            // lastResponse stay marked.
            response.spaces.forEach { it.is_recommend = true }
            searchAdapter.loadData(response.spaces)
        } else {
            // A result with no spaces is dropped: it is neither cached nor shown.
            recommendCoterieViewModel.loadRecommendations { it ->
                if (it.spaces.isNotEmpty()) {
                    lastResponse = it
                    // Adds a title only when the list holds no String item yet, so repeated
                    // reloads keep a single header.
                    if (searchAdapter.list.filterIsInstance<String>().firstOrNull() == null) {
                        if (it.meta.more) {
                            searchAdapter.loadData("recommendSpace")
                        } else {
                            searchAdapter.loadData("recommendSpace-without-refresh")
                        }
                    }

                    it.spaces.forEach { it.is_recommend = true }
                    // Starts at position 1, past the title item at 0, diffing with
                    // CoterieDiffCallback.
                    searchAdapter.refresh(1, it.spaces, CoterieDiffCallback::class.java)
                }
            }
        }
    }

    /**
     * Loads page number page of the current keyword; page 1 replaces the list and later pages are
     * appended.
     */
    private fun onPageStarted() {
        val key = ImageUrlUtils.trimLeadingNewlineAndChar(keyword, "\n")
        // With no keyword typed, only the refresh spinner is stopped and no request is sent.
        if (TextUtils.isEmpty(key)) {
            findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.id.refresh).isRefreshing = false
            return
        }
        val subscription =
                SearchReq.fetchSpaceList(key, page.toString())
                        .compose(defaultTransformer())
                        .compose(handleResponse())
                        .doFinally(Action {
                            if (searchAdapter.itemCount == 0) {
                                searchAdapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
                            }
                            findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.id.refresh).isRefreshing = false
                            isLoadingPage = false
                        })
                        .subscribe({
                            autoLoadMore = it.meta.more
                            if (page == 1)
                                searchAdapter.refresh(0, it.spaces, CoterieDiffCallback::class.java)
                            else
                                searchAdapter.loadData(it.spaces)
                            // page grows only after a successful load, so a failed page is
                            // requested again on retry.
                            ++page
                        }, SearchRequestErrorHandler)

        subscription.bindToActivityLifecycle(this)
        // The spinner is turned on here and turned off in doFinally.
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(ViewIds.id.refresh).isRefreshing = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the child's success on to whoever opened this screen, then closes.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.searchRequestCode) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Slides out downward, mirroring the upward entry in start.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Retries the same page, since page has not advanced after a failure.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        onPageStarted()
    }

    companion object {
        /**
         * Slides this screen in from the bottom while the caller stays still; finish reverses the
         * motion.
         */
        fun start(activity: Activity) {
            activity.startActivity(android.content.Intent(activity, SearchActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }
}
