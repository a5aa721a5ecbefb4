/*
 * Lets the user pick a label for the coterie whose identifier comes in the intent, and hands it
 * back to the caller as the "label" extra. Typed text from edit_text, plus one empty string at
 * start, goes through onPageFinished. That resets paging, then calls the keyword search when text
 * is present or the paged label list when it is empty. Responses go to showTopLabels for a keyword
 * and showSearchResults otherwise. Rows are LabelItem objects bound by LabelViewHolder, which
 * stores the label as the row tag so the click listener can return it.
 */
package com.renrorel.german.ui.editor.label

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.searchTextWatcher as searchTextChanges
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Division
import com.renrorel.german.model.Label
import com.renrorel.german.model.Role
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.LabelRepository
import com.renrorel.german.network.req.SearchRequest
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_add_tags.*
import kotlinx.android.synthetic.main.layout_add_top_label_item.*
import com.werb.library.link.LayoutID
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class AddTopLabelActivity : AppBaseActivity() {

    /**
     * Falls back to an empty identifier when the extra is missing; the same value is used for
     * requests and injected into each row holder.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey()) ?: ""
    }
    private val adapter = MoreAdapter()
    /**
     * Page counter for keyword searches only; the plain list pages with pageIndex instead.
     */
    private var page = 1
    private var keyWord = ""
    /**
     * Copied into every LabelItem; when true the holder hides the topic count.
     */
    private var searching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_tags)
        cancel.setOnClickListener {
            finish()
        }
        adapter.apply {
            userSoleRegister()
            register(CoterieSettingTitleHolder::class.java)
            // The map entry feeds the @MoreInject("identifier") field in LabelViewHolder, so the
            // key must match that annotation.
            register(LabelViewHolder::class.java, itemClickListener, mapOf("identifier" to identifier))
            attachTo(recycler_view)
        }
        onPageStarted()
    }

    private fun onPageStarted() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addOnScrollListener(loadMoreListener)

        // Each text change is a new query; the result handler picks the renderer from keyWord,
        // which doOnNext has already set to this text.
        edit_text.searchTextChanges()
            .compose(onPageFinished())
            .subscribe({
                if (keyWord.isNotEmpty()) {
                    showTopLabels(it)
                } else {
                    showSearchResults(it)
                }
            }, {}).bindToActivityLifecycle(this)

        //填充初始数据
        Observable.just("")
            .compose(onPageFinished())
            .subscribe({
                if (keyWord.isNotEmpty()) {
                    showTopLabels(it)
                } else {
                    showSearchResults(it)
                }
            }, {}).bindToActivityLifecycle(this)
    }

    /**
     * Per-emission steps: the main thread applies the 16-character cap and paging reset, the io
     * thread runs the request, and the main thread receives the response. onErrorResumeNext sits
     * inside flatMap so a failed request yields no item instead of ending the text-change stream.
     */
    private fun onPageFinished(): ObservableTransformer<String, LabelResponse> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    keyWord = it
                    // For example, typing a 17th character shows the max-length toast and cuts the
                    // field back to its first 16 characters, with the cursor at the end.
                    if (keyWord.length > 16) {
                        showToast(String.format(string(this@AddTopLabelActivity, R.string.max_label_length), 16))
                        edit_text.setText(keyWord.substring(0, 16))
                        edit_text.setSelection(16)
                    }
                    // Text made only of spaces is cleared from the field.
                    if (keyWord.isNotEmpty()) {
                        if (keyWord.trim().isEmpty()) {
                            edit_text.setText("")
                        }
                    }
                    //刷新分页
                    pageIndex = 1
                    // Every new keyword starts both counters from the first page, so results never
                    // append to those of an older query.
                    page = 1
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    (if (keyWord.isNotEmpty()) {
                        // A keyword search asks for 100 results per page; the plain list below
                        // asks for 20.
                        SearchRequest.fetchLabels(identifier, page.toString(), "100", keyWord)
                    } else {
                        LabelRepository.getLabels(identifier, pageIndex.toString(), "20")
                    })
                        .compose(handleResponse())
                        .onErrorResumeNext(Observable.empty<LabelResponse>())
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Same request choice as onPageFinished but with no length cap, no paging reset and no
     * per-request error recovery, so a failure goes to the subscriber's error handler.
     */
    private fun clearFloatAudio(): ObservableTransformer<String, LabelResponse> {
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap {
                    keyWord = it
                    if (keyWord.isNotEmpty()) {
                        SearchRequest.fetchLabels(identifier, page.toString(), "100", keyWord)
                    } else {
                        LabelRepository.getLabels(identifier, pageIndex.toString(), "20")
                    }
                }
                .compose(handleResponse())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Renders the plain paged list: page 1 replaces the rows, later pages append. Once the first
     * page has data, a spacer and an "already used" title go at positions 0 and 1, so 3 labels
     * become 5 rows.
     */
    private fun showSearchResults(response: LabelResponse?) {
        if (pageIndex == 1) {
            adapter.removeAllData()
        }
        response?.labels?.let { list ->
            adapter.loadData(list.map { LabelItem(it, searching) })
        }
        if (pageIndex == 1 && adapter.list.isNotEmpty()) {
            adapter.loadData(0, Division(this@AddTopLabelActivity.color(R.color.colorWindowBg), this.dp2px(10f)))
            adapter.loadData(1, CoterieSettingTitleData(
                string(this@AddTopLabelActivity, R.string.label_already_used),
                color(this@AddTopLabelActivity, R.color.colorAssistText),
                13f,
                dp2px(this@AddTopLabelActivity, 18f)
            ))
        }
        // A missing meta counts as no more pages.
        val more = response?.meta?.more ?: false
        autoLoadMore = more
        pageIndex++
    }

    /**
     * Renders keyword results by replacing all rows, never appending, even though page still
     * advances.
     */
    private fun showTopLabels(response: LabelResponse?) {
        page++
        val more = response?.meta?.more ?: false
        autoLoadMore = more

        response?.labels?.let { list ->
            val ret = list.filter {
                !it.pinned
            }
            adapter.removeAllData()
            adapter.loadData(ret.map { LabelItem(it, searching) })
        }
        // When nothing matches, or every match was pinned, one row built from the typed keyword is
        // offered.
        if (adapter.list.isEmpty()) {
            val items = Label(keyWord, keyWord, Role.anyone, 0)
            adapter.loadData(LabelItem(items, searching))
        }
    }

    /**
     * Repeats the request for the current keyWord; isLoadingPage stays true until the stream ends
     * either way.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        Observable.just(keyWord)
            .compose(clearFloatAudio())
            .doAfterTerminate { isLoadingPage = false }
            .subscribe({
                if (keyWord.isNotEmpty()) {
                    showTopLabels(it)
                } else {
                    showSearchResults(it)
                }
            }, {}).bindToActivityLifecycle(this)
    }

    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val intent = Intent()
            // The tag was set to the bound Label in LabelViewHolder.bindData, so the cast relies
            // on every clickable row being a LabelViewHolder.
            intent.putExtra("label", view.tag as Label)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    companion object Launcher {

        /**
         * The caller receives the chosen label in its activity result for requestCode.
         */
        fun start(act: Activity, identifier: String, requestCode: Int) {
            val intent = Intent(act, AddTopLabelActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), identifier)
            act.startActivityForResult(intent, requestCode)
        }

        /**
         * Couples a label with whether its row should hide the topic count.
         */
        class LabelItem(val label: Label, val searchMode: Boolean)

        @LayoutID(R.layout.layout_add_top_label_item)
        class LabelViewHolder(containerView: View) : MoreViewHolder<LabelItem>(containerView) {
            /**
             * Filled from the map passed at registration; stays empty if nothing is injected.
             */
            @MoreInject("identifier")
            private val identifier: String = ""

            // The row's views (name, topic count)
            private val text: AppCompatTextView get() = containerView.findViewById(R.id.text)
            private val count: AppCompatTextView get() = containerView.findViewById(R.id.count)

            override fun bindData(data: LabelItem, payloads: List<Any>) {
                // Set only for names that start with "#" and are shown unchanged.
                var byCustom = false
                // Names holding "<em>" are highlighted in the coterie theme color; with no theme
                // color the text view's current color is used.
                if (data.label.name.contains("<em>")) {
                    val themeColor = SingleCoterieCache.instance
                        .getCoterie(identifier)
                        ?.space?.theme_color

                    themeColor?.let {
                        val color = it.color()
                        val title = ImageUrlUtils.TextHighlighter.highlight(data.label.name, color, true)
                        text.text = title
                    } ?: run {
                        text.text = ImageUrlUtils.TextHighlighter.highlight(data.label.name, text.currentTextColor, true)
                    }
                } else if (data.label.name.isNotEmpty() && data.label.name.length > 1 && data.label.name.subSequence(0, 1) == "#") {
                    text.text = data.label.name
                    byCustom = true
                } else {
                    text.text = String.format(string(containerView.context, R.string.label_item_name), data.label.name)
                }
                if (data.searchMode) {
                    count.setVisible(false)
                } else {
                    count.setVisible(true)
                }
                count.text = data.label.topics_count.toString()

                // The label's name is overwritten with the text as shown; for every branch except
                // "#"-prefixed names, the first "#" in that text is removed. The clicked row
                // returns this rewritten name.
                if (byCustom) {
                    data.label.name = text.text.toString()
                } else {
                    data.label.name = text.text.toString().replaceFirst("#", "")
                }
                containerView.tag = data.label
                addOnClickListener(containerView)
            }
        }
    }
}
