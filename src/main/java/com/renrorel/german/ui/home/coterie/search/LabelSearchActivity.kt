/*
 * Searches the labels of one coterie and shows matches in a RecyclerView through a MoreAdapter.
 * Launcher.open passes preloaded labels, a key word and the coterie identifier, and onCreate shows
 * those labels under a title row before it wires up the listeners. Typed text and pull-to-refresh
 * both go through clearFloatAudio, which empties the list, resets pageIndex to 1 and switches to
 * fetchLabelsFor. onRetryClick instead goes through loadMoreTransformer and appends the next page.
 * handleLabels is the single sink for results; keyWord, pageIndex and autoLoadMore are shared
 * across all these paths.
 */
package com.renrorel.german.ui.home.coterie.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.searchTextWatcher
import com.renrorel.german.extension.safeText as textString
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Label
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.ioToMainTransformer as networkTransformer
import com.renrorel.german.network.req.SearchRequest
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.LabelTitleHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coterie_label_search.*
import java.io.Serializable
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.ui.base.meta
import com.renrorel.german.network.handleResponse

class LabelSearchActivity : AppBaseActivity() {

    /**
     * Coterie identifier
     */
    private val identifier by lazy {
        // Read lazily from the launch intent. It serves as the key into SingleCoterieCache and is
        // handed to both view holders.
        intent.getStringExtra(KeyConstants.identifierKey)
    }

    /**
     * Overwritten by fetchLabelsFor with the cleaned key. Refresh and retry re-emit this value
     * rather than the raw text in the edit box.
     */
    private var keyWord = ""

    /**
     * One adapter for every load, holding the title row, the label rows and the Empty placeholder.
     */
    private val adapter = MoreAdapter()

    companion object Launcher {
        fun open(activity: Activity, labels: List<Label>, key: String, identifier: String) {
            val searchIntent = Intent(activity, LabelSearchActivity::class.java).apply {
                // The list is cast to Serializable, so the concrete list passed in must really be
                // serializable or the cast fails here.
                putExtra("labels", labels as Serializable)
                putExtra("key", key)
                putExtra(KeyConstants.identifierKey, identifier)
            }
            activity.startActivity(searchIntent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_label_search)
        applyStatusBarPadding(layout)
        with(adapter) {
            userSoleRegister()
            // Title rows get no click listener; only the label rows registered next react to taps.
            register(RegisterItem(R.layout.layout_coterie_search_title, SettingItemTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
            register(RegisterItem(R.layout.layout_coterie_label_search, LabelTitleHolder::class.java, itemClickListener, mapOf("identifier" to identifier)))
        }

        adapter.attachTo(recyclerView)

        // This is an unchecked cast and is null when no "labels" extra was sent. When present,
        // pageIndex is advanced once so the next fetch follows the preloaded labels.
        val labels = intent.getSerializableExtra("labels") as List<Label>?
        keyWord = intent.getStringExtra("key") ?: ""
        if (labels != null) {
            adapter.loadData(SettingItemTitle(string(R.string.label), color(R.color.color_858585), 13f))
            adapter.loadData(labels)
            pageIndex++
        }
        onPageStarted()
        onPageFinished()
    }

    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the clicked view's tag holding a Label; any other tag throws
            // ClassCastException.
            val label = view.tag as Label
            NormalLabelTopicActivity.launch(this@LabelSearchActivity, label, identifier, label.partition?.id)
        }
    }

    private fun onPageStarted() {
        val coterie = SingleCoterieCache.getCoterie(identifier)?.space
        // The refresh listener is installed only when the cached coterie has a theme color. A
        // refresh re-runs keyWord through clearFloatAudio, so it reloads page 1, and doFinally
        // stops the spinner even on failure.
        coterie?.theme_color?.let { color ->
            refresh.setColorSchemeColors(color.color())
            refresh.setOnRefreshListener {
                Observable.just(keyWord)
                        .doFinally(Action {
                            refresh.isRefreshing = false
                        })
                        .compose(clearFloatAudio())
                        .subscribe({
                            handleLabels(it)
                        }, {})
                        .bindToActivityLifecycle(this)
            }
        }

        cancel.setOnClickListener {
            finish()
        }

        clearLayout.setOnClickListener {
            // The text is reset only when there is some, which avoids a needless edit event.
            if (searchEdit.textString().isNotEmpty())
                searchEdit.setText("")
        }
    }

    private fun onPageFinished() {
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes touches while a refresh runs, so the list cannot be
        // scrolled meanwhile.
        recyclerView.setOnTouchListener { _, _ ->
            refresh.isRefreshing
        }
        if (keyWord.isNotEmpty()) {
            // Prefills the box with the launch key, puts the caret at its end and shows the clear
            // button.
            searchEdit.setText(keyWord)
            searchEdit.setSelection(keyWord.length)
            clearLayout.visibility = View.VISIBLE
        }
        // Every text change passes through clearFloatAudio; the empty error handler keeps failures
        // from crashing.
        searchEdit.searchTextWatcher()
                .compose(clearFloatAudio())
                .subscribe({
                    handleLabels(it)
                }, {})
                .bindToActivityLifecycle(this)
    }

    /**
     * Search transformer for typed text: resets the list on every change and loads the first page.
     */
    private fun clearFloatAudio() = ObservableTransformer<String, LabelResponse> { upstream ->
        upstream.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer<String> {
                    // A non-empty key resets paging before the request, so typing after page 3
                    // asks for page 1 again. An empty key only clears the list and hides the clear
                    // button; the filter below then drops it, so no request runs and no Empty
                    // placeholder appears.
                    if (it.isNotEmpty()) {
                        autoLoadMore = true
                        pageIndex = 1
                        adapter.removeAllData()
                        clearLayout.visibility = View.VISIBLE
                    } else {
                        adapter.removeAllData()
                        clearLayout.visibility = View.GONE
                    }
                })
                .filter(Predicate<String> { it.isNotEmpty() })
                .observeOn(Schedulers.io())
                .switchMap { key ->
                    fetchLabelsFor(key)?.onErrorResumeNext(Observable.empty<LabelResponse>())
                }
                .compose(networkTransformer())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Transformer that loads the next page for the current key word.
     */
    private fun loadMoreTransformer() = ObservableTransformer<String, LabelResponse> { upstream ->
        upstream.subscribeOn(AndroidSchedulers.mainThread())
                .filter(Predicate<String> { it.isNotEmpty() })
                .observeOn(Schedulers.io())
                .switchMap { key ->
                    fetchLabelsFor(key)
                }
                .compose(networkTransformer())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Records the cleaned key in keyWord so refresh and retry reuse it. Returns an empty stream when the
     * coterie or its identifier is not cached, so no request is built for that key.
     */
    private fun fetchLabelsFor(key: String): Observable<LabelResponse>? {
        // Each call replaces keyWord, so whichever fetch ran last decides what refresh and retry
        // will search.
        keyWord = ImageUrlUtils.trimLeadingNewlineAndChar(key, "\n")
        val coterie = SingleCoterieCache.getCoterie(identifier)?.space
        // The request sends pageIndex as text ("1" on the first page), a page size of "100" and
        // the cleaned key.
        coterie?.identifier?.let { id ->
            return SearchRequest
                    .fetchLabels(id, pageIndex.toString(), "100", keyWord)
                    .compose(handleResponse<LabelResponse>(id))
        }
        // The empty stream emits nothing, so handleLabels is not called for this key.
        return Observable.empty()
    }

    private fun handleLabels(it: LabelResponse?) {
        if (it != null) {
            // The title is added only for a first page that has results. For example, page 1 with
            // 5 labels adds a title plus 5 rows and moves pageIndex from 1 to 2; page 2 then
            // appends without a title.
            if (pageIndex == 1 && it.labels.isNotEmpty())
                adapter.loadData(SettingItemTitle(string(R.string.label), color(R.color.color_858585), 13f))
            // The server's meta.more flag decides whether the scroll listener keeps loading pages.
            autoLoadMore = it.meta.more
            if (it.labels.isNotEmpty()) {
                adapter.loadData(it.labels)
                pageIndex++
            }
        }
        // Shows the placeholder whenever the adapter is still empty, including after a null
        // response.
        if (adapter.itemCount == 0) {
            adapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
        }
    }

    override fun onRetryClick() {
        // isLoadingPage stays true until doFinally and is cleared on success or error. The list is
        // not emptied here, so results append to the current page.
        isLoadingPage = true
        Observable.just(keyWord)
                .compose(loadMoreTransformer())
                .doFinally(Action {
                    isLoadingPage = false
                })
                .subscribe({
                    handleLabels(it)
                }, {})
                .bindToActivityLifecycle(this)
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the slide-in animation used by open.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    override fun applyStatusBarStyle() {
        // On Lollipop and later the content is drawn under a transparent status bar. On
        // Marshmallow and later the icons are also switched to dark.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            var uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            decorView.systemUiVisibility = uiOptions
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun isStatusBarColored(): Boolean =
        false
}
