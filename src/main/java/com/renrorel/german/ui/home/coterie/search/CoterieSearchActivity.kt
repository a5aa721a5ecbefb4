/*
 * Runs a paged keyword search inside one space and shows the matching topics or labels in a
 * MoreAdapter list. Each change of the search text resets to page 1, clears the list and sends a
 * new request. Pull-to-refresh repeats the first page, and the base class's load-more listener
 * asks for later pages while autoLoadMore is set. keyWord and searchPage are shared by the
 * watcher, the refresh, the retry and showResults. Every path ends in showResults, which adds a
 * title on the first page and falls back to an empty placeholder.
 */
package com.renrorel.german.ui.home.coterie.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieSearchResponse
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.searchTextWatcher
import com.renrorel.german.extension.safeText as textString
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Label
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.SearchRequest
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.LabelTitleHolder
import com.renrorel.german.widget.card.SearchTopicViewHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coterie_label_search.*

/**
 * The search inside one space: the topics ([topicType], under one label when a label id is
 * given) or the labels ([labelType]) that match the typed text; [TYPE_SUBSCRIBED] searches the
 * topics under the space's pinned labels only. A topic opens its detail, a label its topic list.
 */
class CoterieSearchActivity : AppBaseActivity() {

    companion object {
        const val topicType = "topic"
        const val labelType = "label"
        const val TYPE_SUBSCRIBED = "subscribed"

        /**
         * Intent keys for the extras that start writes and the lazy properties below read back.
         */
        private const val KEY_TYPE = "search_type"
        private const val KEY_LABEL_ID = "label_id"
        private const val KEY_PARTITION_ID = "partition_id"

        /**
         * type should be one of the three constants. labelId and partitionId may be null and are
         * then stored as null extras, which read back as null.
         */
        fun start(
            activity: Activity,
            type: String,
            identifier: String,
            labelId: String? = null,
            partitionId: String? = null
        ) {
            val intent = Intent(activity, CoterieSearchActivity::class.java)
            intent.putExtra(KEY_TYPE, type)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            intent.putExtra(KEY_LABEL_ID, labelId)
            intent.putExtra(KEY_PARTITION_ID, partitionId)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }

    // A missing identifier becomes an empty string rather than null.
    private val identifier by lazy { intent.getStringExtra(KeyConstants.identifierKey) ?: "" }
    // Without a type extra the screen searches topics.
    private val type by lazy { intent.getStringExtra(KEY_TYPE) ?: topicType }
    private val labelId by lazy { intent.getStringExtra(KEY_LABEL_ID) }
    private val partitionId by lazy { intent.getStringExtra(KEY_PARTITION_ID) }

    private val adapter = MoreAdapter()
    // The trimmed search text. While it is empty no request is sent.
    private var keyWord = ""
    // The next page to request. It starts at 1 and only advances when a page came back with items.
    private var searchPage = 1

    private val labelClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Rows whose tag is not a Label are ignored. The label's own partition id, possibly
            // null, goes to the topic list.
            val label = view.tag as? Label ?: return
            NormalLabelTopicActivity.launch(this@CoterieSearchActivity, label, identifier, label.partition?.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_label_search)
        applyStatusBarPadding(layout)
        // Three row kinds: the section title, the clickable label row and the topic row. Each gets
        // the space identifier injected.
        with(adapter) {
            userSoleRegister()
            register(RegisterItem(R.layout.layout_coterie_search_title, SettingItemTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
            register(RegisterItem(R.layout.layout_coterie_label_search, LabelTitleHolder::class.java, labelClickListener, mapOf("identifier" to identifier)))
            register(RegisterItem(R.layout.search_topic_view_holder, SearchTopicViewHolder::class.java, null, mapOf("identifier" to identifier)))
        }
        adapter.attachTo(recyclerView)
        recyclerView.addOnScrollListener(loadMoreListener)

        // Tints the refresh spinner with the cached space's theme colour. When the space is not
        // cached, the spinner keeps its default colours.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.let { color ->
            refresh.setColorSchemeColors(color.color())
        }
        // Resetting the page and clearing the list before searching keeps page 1 from being
        // appended to the old results.
        refresh.setOnRefreshListener {
            searchPage = 1
            adapter.removeAllData()
            search()
        }
        cancel.setOnClickListener { finish() }
        clearLayout.setOnClickListener {
            // Emptying the field makes the text watcher run with an empty keyword, which clears
            // the list and hides this button.
            if (searchEdit.textString().isNotEmpty()) searchEdit.setText("")
        }
        // Each emitted text resets the search. An empty keyword leaves the list empty without even
        // the empty placeholder, because showResults is not called. Watcher errors are ignored,
        // and the subscription is disposed with the activity.
        searchEdit.searchTextWatcher()
            .subscribe({ key ->
                keyWord = key.trim()
                searchPage = 1
                adapter.removeAllData()
                clearLayout.visibility = if (keyWord.isEmpty()) View.GONE else View.VISIBLE
                if (keyWord.isNotEmpty()) search()
            }, {})
            .bindToActivityLifecycle(this)
    }

    override fun onRetryClick() {
        // A retry only makes sense with a keyword, since an empty one never searched.
        if (keyWord.isNotEmpty()) search()
    }

    private fun search() {
        // isLoadingPage stays true while a request runs. doFinally clears it and stops the refresh
        // spinner after both success and failure.
        isLoadingPage = true
        SearchRequest.searchCoteriesByLabel(identifier, keyWord, searchPage, type, labelId, partitionId)
            .compose(handleResponse(identifier))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                isLoadingPage = false
                refresh.isRefreshing = false
            }
            .subscribe({ showResults(it) }, { showResults(null) })
            .bindToActivityLifecycle(this)
    }

    private fun showResults(response: CoterieSearchResponse?) {
        if (response != null) {
            // Only labelType reads the labels. Topic and subscribed searches both read the topics.
            val labels = type == labelType
            val items: List<Any> = if (labels) response.labels else response.topics
            // The section title is added once, above the first non-empty page.
            if (searchPage == 1 && items.isNotEmpty()) {
                val title = if (labels) R.string.label else R.string.topic
                adapter.loadData(SettingItemTitle(string(title), color(R.color.color_858585), 13f))
            }
            // Load more is driven by the "more" flag of the same kind of result that is shown.
            autoLoadMore = if (labels) response.meta.labels_more else response.meta.topics_more
            if (items.isNotEmpty()) {
                adapter.loadData(items)
                searchPage++
            }
        }
        // The placeholder shows whenever nothing is listed. For example, an empty or failed first
        // page shows it. An empty page 2 after earlier results does not, because itemCount is
        // above zero.
        if (adapter.itemCount == 0) {
            adapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
        }
    }
}
