/*
 * Lets the user pick, create or mark for deletion a label inside the group named by the identifier
 * extra, and returns the choice to the caller as an activity result. onCreate reads the
 * identifier, which also loads the user's info. It then reads an optional existing label, which
 * turns on editing mode. A TextWatcher on the edit box drives what the list shows: recommended
 * labels when the box is empty, a delete row when the text still equals the label being edited,
 * and otherwise a search for the typed text. Top labels are split once into recommendLabels and
 * otherLabels. Search results are cached per query in labelsByQuery. Every exit path puts a Label
 * under KeyConstants.label, with needDeleteLabel added for deletion.
 */
package com.renrorel.german.ui.editor.label

import android.content.res.ColorStateList
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.model.Label
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.SearchRequest as SearchReq
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import java.io.Serializable
import java.util.regex.Pattern
import kotlin.properties.Delegates
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject

@Deprecated(message = "no use")
class AddTagsActivity : AppBaseActivity() {

    companion object {
        // Matches search highlight markup of the form <em>text</em>
        private val TAG_PATTERN: Pattern =
                Pattern.compile("(<em>)((?:(?!</em>).)*?)(</em>)")

        /**
         * Removes every <em>…</em> wrapper and keeps the inner text. The matcher is rebuilt after
         * each replacement because the string has changed, so a single pass is not enough. For
         * example, "a<em>b</em>c<em>d</em>" becomes "ab" + "c<em>d</em>" and then "abcd".
         */
        fun stripHighlight(data: String): String {
            var rawTag = data
            var matcher = TAG_PATTERN.matcher(rawTag)
            while (matcher.find()) {
                val full = matcher.group()
                val extract = matcher.group(2)
                rawTag = rawTag.replaceFirst(full, extract)
                matcher = TAG_PATTERN.matcher(rawTag)
            }
            return rawTag
        }

        /**
         * Does the same stripping, but mirrors each edit into a SpannableStringBuilder and colours
         * the unwrapped text. Because rawTag and the builder always hold identical text, the
         * matcher offsets taken from rawTag are valid in the builder. For example, "#<em>ab</em>c"
         * matches at 1..12, becomes "#abc", and gets a colour span over 1..3.
         */
        fun highlightTag(data: String, identifier: String): SpannableStringBuilder {
            var rawTag = data
            var tagBuilder = SpannableStringBuilder(data)
            var matcher = TAG_PATTERN.matcher(rawTag)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()

                val extract = matcher.group(2)
                val full = matcher.group()

                // Both texts must be changed together. If only one were edited, the next match's
                // start and end would point to the wrong characters in the builder.
                tagBuilder = tagBuilder.replace(start, end, extract)
                rawTag = rawTag.replaceFirst(full, extract)

                tagBuilder.setSpan(
                        ForegroundColorSpan(getThemeColor(identifier)),
                        start, start + extract.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                matcher = TAG_PATTERN.matcher(rawTag)
            }
            return tagBuilder
        }

        /**
         * Uses the group's space theme_color through the color() extension. It falls back to the
         * color_00D99D resource when the group, its space or the theme colour is null.
         */
        private fun getThemeColor(identifier: String): Int {
            return SingleCoterieCache.getCoterie(identifier)?.space?.theme_color
                    ?.let {
                        it.color()
                    } ?: color(MyApp.instance, 
                    R.color.color_00D99D)
        }

        /**
         * Shows a label name prefixed with '#'. Highlighting runs on the prefixed string, so the
         * '#' shift is already in the span offsets. identifier is filled from the map given at
         * registration.
         */
        class LabelViewHolder(view: View) : MoreViewHolder<Label>(view) {
            @MoreInject("identifier")
            private var identifier: String = ""

            override fun bindData(data: Label, payloads: List<Any>) {
                val textView = itemView.findViewById<AppCompatTextView>(R.id.text_view)
                textView.text = highlightTag("#${data.name}", identifier)
                addOnClickListener(itemView)
            }
        }

        /**
         * Renders the raw query text that searchLabels puts as the first row. Its click listener
         * submits the typed text as a label.
         */
        class StringViewHolder(view: View) : MoreViewHolder<String>(view) {
            @MoreInject("identifier")
            private var identifier: String = ""

            override fun bindData(data: String, payloads: List<Any>) {
                val textView = itemView.findViewById<AppCompatTextView>(R.id.text)
                textView.text = highlightTag("#$data", identifier)
                addOnClickListener(itemView)
            }
        }
    }

    /**
     * Assigning identifier looks up the current user's info for that group, so userInfo stays null
     * until onCreate sets identifier.
     */
    private var identifier: String by Delegates.observable("") { _, _, newValue ->
        userInfo = SingleCoterieCache.getCoterie(newValue)?.me
    }

    private val labelViewModel by lazy { ViewModelProvider(this).get(LabelViewModel::class.java) }
    /**
     * Non-null only when the caller passes a label to edit; in that case editing becomes true.
     */
    private var currentLabel: Label? = null
    private var editing: Boolean = false
    private var userInfo: UserInfo? = null
    /**
     * Top labels that LabelPermissions.canEditLabel accepts for this user.
     */
    private val recommendLabels = mutableListOf<Label>()
    private val adapter = MoreAdapter()
    /**
     * Query text mapped to its filtered search results; entries are only added, never removed.
     */
    private val labelsByQuery = mutableMapOf<String, List<Label>>()
    /**
     * Top labels the permission check rejected; submitLabel refuses any typed name that matches
     * one of these.
     */
    private val otherLabels = mutableListOf<Label>()
    private val handler = Handler()
    /**
     * Reads the edit box when the runnable runs, not when it is posted, so it searches the latest
     * text.
     */
    private val searchRunnable = Runnable {
        searchLabels(
                findViewById<EmojiAppCompatEditText>(R.id.edit_text).text.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_tags)
        ViewCompat.setBackgroundTintList(findViewById<RelativeLayout>(R.id.edit_container),
                ColorStateList.valueOf(color(this, R.color.color_F4F4F4)))
        // This assignment fires the observable above, which fills userInfo.
        identifier = intent.getStringExtra(KeyConstants.identifier) ?: ""
        if (identifier.isEmpty()) {
            ToastUtils.show(this, string(this, R.string.coterie_info_error))
            finish()
            return
        }
        // A null userInfo means the group or the user's membership info was not found in the
        // cache.
        if (userInfo == null) {
            finish()
            return
        }
        currentLabel = intent.getSerializableExtra(KeyConstants.label) as Label?
        currentLabel?.let { editing = true }
        findViewById<EmojiAppCompatEditText>(R.id.edit_text).addTextChangedListener(
                object : TextWatcher {
                    private var lengthBefore: Int = 0

                    override fun afterTextChanged(s: Editable?) {
                        if (s == null) {
                            showRecommendLabels()
                        } else {
                            // Past 16 characters, the text from one before the cursor up to the
                            // selection end is cut, which drops the character just typed when the
                            // selection is collapsed. For example, typing a 17th character at
                            // position 17 deletes 16..17. The following setText runs this watcher
                            // again on the shorter text.
                            if (s.length > 16) {
                                ToastUtils.show(
                                        this@AddTagsActivity,
                                        string(this@AddTagsActivity, R.string.max_label_length))
                                s.delete(
                                        findViewById<EmojiAppCompatEditText>(
                                                R.id.edit_text).selectionStart - 1,
                                        findViewById<EmojiAppCompatEditText>(
                                                R.id.edit_text).selectionEnd)
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).setText(s)
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).moveCursorToEnd()
                                return
                            }
                            // A single typed newline submits the label
                            if (lengthBefore + 1 == s.length && s.endsWith("\n")) {
                                // The watcher is detached while the newline is removed, so the
                                // setText call does not run this logic again and start a search.
                                // It is attached again before submitting.
                                val watcher = this
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).removeTextChangedListener(
                                        watcher)
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).setText(
                                        s.subSequence(0, s.length - 1))
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).moveCursorToEnd()
                                findViewById<EmojiAppCompatEditText>(R.id.edit_text).addTextChangedListener(
                                        watcher)
                                submitLabel()
                                return
                            }
                            if (s.isNotEmpty()) {
                                // While editing, restoring the original name switches the list to
                                // the single delete row instead of a search.
                                if (editing && (currentLabel?.name == s.toString())) {
                                    showDeleteOption()
                                } else {
                                    // Clearing any pending runnable first leaves at most one
                                    // queued search.
                                    handler.removeCallbacks(searchRunnable)
                                    handler.post(searchRunnable)
                                }
                            } else {
                                showRecommendLabels()
                            }
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int,
                                                   count: Int, after: Int) {
                        // Records the length before each change for the single-newline check
                        // above.
                        lengthBefore = s?.length ?: 0
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int,
                                               before: Int, count: Int) {
                    }
                })

        // Prefilling runs the watcher; because the text equals currentLabel's name, the delete row
        // appears right away.
        currentLabel?.apply {
            findViewById<EmojiAppCompatEditText>(R.id.edit_text).setText(this.name)
            findViewById<EmojiAppCompatEditText>(R.id.edit_text).setSelection(
                    findViewById<EmojiAppCompatEditText>(R.id.edit_text).length())
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        adapter.register(
                RegisterItem(R.layout.layout_add_labels_item,
                        LabelViewHolder::class.java,
                        object : MoreClickListener() {
                            override fun onItemClick(view: View, position: Int) {
                                // adapter.list mixes SettingItemTitle, String and Label rows, so
                                // only Label items react here.
                                val item = adapter.list[position]
                                if (item is Label) {
                                    // A null role or a failed permission check shows a toast
                                    // instead of returning the label.
                                    if (userInfo?.role != null &&
                                            LabelPermissions.canEditLabel(item,
                                                    userInfo)) {
                                        val intent = Intent()
                                        var label = item.name
                                        // Highlight markup from search results is removed from the
                                        // item itself before it is returned.
                                        label = stripHighlight(label)
                                        item.name = label
                                        intent.putExtra(KeyConstants.label, item as Serializable)
                                        setResult(RESULT_OK, intent)
                                        finish()
                                        return
                                    }
                                    ToastUtils.show(
                                            this@AddTagsActivity,
                                            string(this@AddTagsActivity, R.string.not_post_in_label))
                                }
                            }
                        }, mapOf("identifier" to identifier)))
        adapter.register(
                RegisterItem(R.layout.layout_coterie_setting_title,
                        SettingItemTitleViewHolder::class.java,
                        object : MoreClickListener() {
                            override fun onItemClick(view: View, position: Int) {
                                // Title rows are both the delete option and the recommendations
                                // header. Only the delete case acts, checked by editing plus the
                                // text still equalling the current name.
                                if (editing && currentLabel?.name ==
                                        findViewById<EmojiAppCompatEditText>(
                                                R.id.edit_text).text.toString()) {
                                    finishWithLabel()
                                }
                            }
                        }, mapOf("identifier" to identifier)))
        adapter.register(
                RegisterItem(R.layout.layout_add_labels_default_item,
                        StringViewHolder::class.java,
                        object : MoreClickListener() {
                            override fun onItemClick(view: View, position: Int) {
                                submitLabel()
                            }
                        }, mapOf("identifier" to identifier)))
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(this)
        findViewById<EmojiAppCompatTextView>(R.id.cancel).setOnClickListener { finish() }
        // Runs after the adapters are registered, because its callback fills adapter.list.
        loadTopLabels()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a queued search so it cannot touch views after destruction.
        handler.removeCallbacks(searchRunnable)
    }

    /**
     * Trims the text and rejects it if empty. Text equal to the current label's name does nothing.
     * Otherwise a match in otherLabels is refused, a match in recommendLabels is returned as it
     * is, and anything else is created on the server.
     */
    private fun submitLabel() {
        val label = findViewById<EmojiAppCompatEditText>(R.id.edit_text).text.toString().trim()
        if (label.isEmpty()) {
            ToastUtils.show(this, string(this, R.string.not_support_empty_content))
            return
        }
        if (currentLabel?.name != label) {
            otherLabels.filter { it.name == label }.apply {
                if (this.isNotEmpty()) {
                    ToastUtils.show(this@AddTagsActivity,
                            string(this@AddTagsActivity, R.string.not_post_in_label))
                    return
                }
            }
            recommendLabels.firstOrNull { it.name == label }?.apply {
                val intent = Intent()
                name?.let {
                    var recommendLabel = it
                    recommendLabel = stripHighlight(recommendLabel)
                    name = recommendLabel
                }
                intent.putExtra(KeyConstants.label, this as Serializable)
                setResult(RESULT_OK, intent)
                finish()
                return
            }
            // The loading indicator is cleared inside the createLabels callback.
            loading(true)
            createLabels(label)
        }
    }

    private fun createLabels(name: String) {
        // The label passed to the callback is returned to the caller.
        labelViewModel.createLabel(identifier, name) {
            loading(false)
            val intent = Intent()
            intent.putExtra(KeyConstants.label, it as Serializable)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun finishWithLabel() {
        val intent = Intent()
        // needDeleteLabel tells the caller to delete currentLabel rather than use it.
        intent.putExtra(KeyConstants.label, currentLabel as Serializable?)
        intent.putExtra(KeyConstants.needDeleteLabel, true)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun showDeleteOption() {
        adapter.list.clear()
        adapter.list.add(
                SettingItemTitle(
                        string(this, R.string.delete_label), color(this, R.color.colorAccent),
                        15f))
        adapter.notifyDataSetChanged()
    }

    /**
     * The header is added only when recommendations exist, so with none the list ends up empty.
     */
    private fun showRecommendLabels() {
        adapter.list.clear()
        if (recommendLabels.size > 0) {
            adapter.list.add(
                    SettingItemTitle(string(this, R.string.recomment_label),
                            color(this, R.color.color_858585),
                            13f))
        }
        adapter.list.addAll(recommendLabels)
        adapter.notifyDataSetChanged()
    }

    private fun loadTopLabels() {
        // The filter also fills otherLabels as a side effect, so each call appends to both lists.
        labelViewModel.getTopLabels(identifier) { resp ->
            val labels = resp.labels.filter { label ->
                if (LabelPermissions.canEditLabel(label, userInfo)) {
                    true
                } else {
                    otherLabels.add(label)
                    false
                }
            }
            recommendLabels.addAll(labels)
            // In editing mode the list already shows the delete row from the prefilled text, so it
            // is left alone.
            if (!editing) {
                showRecommendLabels()
            }
        }
    }

    /**
     * The body is posted to the edit box and checks the text again, because it may have been
     * cleared by the time the body runs. The first row is always the query string, followed by
     * cached or fetched labels.
     */
    private fun searchLabels(label: String) {
        findViewById<EmojiAppCompatEditText>(R.id.edit_text).post {
            if (findViewById<EmojiAppCompatEditText>(R.id.edit_text).text?.isNotEmpty() == true) {
                adapter.list.clear()
                adapter.list.add(label)
                if (labelsByQuery.containsKey(label)) {
                    labelsByQuery[label]?.apply { adapter.list.addAll(this) }
                    adapter.notifyDataSetChanged()
                    return@post
                }
                adapter.notifyDataSetChanged()
                // Requests page "1" with up to "100" results for the query.
                val disposable = SearchReq.fetchLabels(identifier, "1", "100", label)
                        .compose(RxTransformers.defaultTransformer())
                        .compose(
                                RxTransformers.handleResponse(identifier)).subscribe({ response ->
                    response?.apply {
                        // Only labels the user may edit are shown and cached.
                        val labelList = this.labels.filter {
                            LabelPermissions.canEditLabel(it, userInfo)
                        }
                        // This guards against stale responses: results are applied and cached only
                        // if the list still holds just this query's row. For example, if "ab" is
                        // sent and the user then types "abc", the list's first row becomes "abc",
                        // so the "ab" response is dropped.
                        if (adapter.list.size == 1) {
                            val first = adapter.list.first()
                            if (first is String && first == label) {
                                labelsByQuery[label] = labelList
                                adapter.list.addAll(labelList)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }, {})
                // The subscription is handed to RxTransformers.bindToLifecycle along with this
                // activity.
                RxTransformers.bindToLifecycle(disposable, this@AddTagsActivity)
            }
        }
    }
}
