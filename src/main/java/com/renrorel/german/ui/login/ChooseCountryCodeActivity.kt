/*
 * Lets the user pick a country and its dialing code from a list grouped under initial-letter
 * header rows, then returns the choice to the caller. onCreate first builds the rows and the
 * letter table from two parallel string arrays. It then wires the side letter index, and after
 * that the main list, its sticky header and the search box; the index setup reads letterAdapter
 * and letterList, so the row-building step must run before it. Scrolling keeps the sticky header
 * text and the highlighted index letter in step with the first visible row, and tapping or
 * dragging on the index jumps the list to that letter's header. Typing a query replaces the list
 * with matching countries without headers and hides the sticky header and the index until the
 * query is cleared.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.R.id as ViewIds
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.extension.string as getStringById
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import java.util.Locale
import java.util.regex.Pattern
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem

class ChooseCountryCodeActivity : AppBaseActivity() {
    /**
     * Full unfiltered row list in display order, with String header rows and Country rows
     * interleaved; filterCountries searches it and restores the adapter from it.
     */
    private val items = ArrayList<Any>()
    /**
     * Distinct initials in first-seen order. An index in this list is also the position of that
     * letter's row in the side index.
     */
    private val letterList = ArrayList<String>()
    /**
     * Maps each initial to the adapter position of its header row. For example, with three
     * countries under A, A maps to 0 and B maps to 4.
     */
    private val letterIndexMap = LinkedHashMap<String, Int>()
    private lateinit var adapter: MoreAdapter
    private lateinit var letterAdapter: MoreAdapter
    private lateinit var rvLayoutManager: LinearLayoutManager
    /**
     * Last trimmed query that was applied. It starts empty to match the unfiltered list shown at
     * startup, so repeated or whitespace-only edits change nothing.
     */
    private var query: String = ""
    /**
     * Matches strings made only of ASCII digits and decides whether a query is searched against
     * dialing codes.
     */
    private val digitsPattern = Pattern.compile(
        "^[0-9]*$"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_country_code)
        // Row data and letterAdapter must exist before clearFloatAudio registers and fills the
        // index, and adapter must be created before onPageStarted attaches it.
        onPageError()
        clearFloatAudio()
        onPageStarted()
    }

    // 选择国家
    private fun onPageError() {
        findViewById<AppCompatTextView>(ViewIds.back).setOnClickListener {
            finish()
        }

        adapter = MoreAdapter()
        letterAdapter = MoreAdapter()
        // The two arrays are paired by index, so country_code needs at least as many entries as
        // country. Names sharing an initial must be adjacent, because a header is only added the
        // first time its letter is seen.
        val countryNames = baseContext.resources.getStringArray(R.array.country)
        val countryCodes = baseContext.resources.getStringArray(R.array.country_code)
        for (i in countryNames.indices) {
            val letter = toInitial(countryNames[i])
            if (!letterList.contains(letter)) {
                letterList.add(letter)
                // Taken before the header is added, so it is the header's own position.
                letterIndexMap[letter] = adapter.itemCount
                items.add(letter)
                adapter.list.add(letter)
            }
            val item = Country(countryNames[i], countryCodes[i])
            items.add(item)
            adapter.list.add(item)
        }
        val letter = findViewById<EmojiAppCompatTextView>(ViewIds.letter)
        // The sticky header starts on the first group's letter; first() throws if the country
        // array is empty.
        letter.text = letterList.first()

    }

    // Index letter of a country name: its first Latin letter, or the first pinyin letter otherwise
    private fun toInitial(country: String): String {
        // Uppercases the first character, so "brazil" yields "B"; an empty name would throw here.
        val byte = Character.toUpperCase(country.first())
        return if ('A' > byte || 'Z' < byte) {
            // A first character outside A–Z, including digits and accented letters, sends the
            // whole name through pinyin conversion with no separator, and the first character of
            // the output becomes the initial.
            val pinyin = PinyinHelper.toHanYuPinyinString(country, HanyuPinyinOutputFormat(), "", false)
            Character.toUpperCase(pinyin[0]).toString()
        } else {
            Character.toUpperCase(country.first()).toString()
        }
    }

    private fun onPageStarted() {
        adapter.register(RegisterItem(
            R.layout.layout_choose_country_country,
            CountryViewHolder::class.java,
            object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // Clicks arrive here through CountryViewHolder's addOnClickListener, with the
                    // row's adapter position.
                    selectCountry(position)
                }
            }))
        // Header rows use the letter layout and get no click listener, so tapping them does
        // nothing.
        adapter.register(RegisterItem(
            R.layout.layout_choose_country_letter, LetterViewHolder::class.java))
        findViewById<RecyclerView>(ViewIds.recycler_view).adapter = adapter

        rvLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager = rvLayoutManager
        adapter.notifyDataSetChanged()
        findViewById<RecyclerView>(ViewIds.recycler_view).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The row after the first visible one is checked to see whether a header is
                    // about to reach the sticky header.
                    val nextIndex = rvLayoutManager.findFirstVisibleItemPosition() + 1
                    // If that row is not laid out, this scroll event updates nothing.
                    val nextLetterLayout = rvLayoutManager.findViewByPosition(nextIndex)
                        ?: return
                    // The first visible row supplies the letter the sticky header shows.
                    val index = nextIndex - 1
                    val finalIndex = if (adapter.list.size > index && index >= 0) {
                        index
                    } else {
                        return
                    }
                    val item = adapter.list[finalIndex]
                    // Header rows carry their letter directly; country rows get it again through
                    // toInitial.
                    val pinyinLetter: String =
                        (item as? String) ?: toInitial((item as Country).country)
                    if (pinyinLetter.isNotEmpty()) {
                        // This shadows the field of the same name. It is -1 when the letter is
                        // missing from letterList, and scrollToLetter rejects that value.
                        val currentLetterIndex = letterList.indexOf(pinyinLetter)
                        if (adapter.list.size > nextIndex && nextIndex >= 0) {
                            // Push the sticky letter header up while the next letter row reaches it
                            if (adapter.list[nextIndex] is String && nextLetterLayout.top > 0) {
                                findViewById<FrameLayout>(ViewIds.letter_container)
                                    .also {
                                        // The translation is the next header's top minus the
                                        // container height. For example, height 40 and top 25
                                        // gives -15, which lifts the sticky header 15 pixels so
                                        // the incoming header appears to push it out.
                                        val animator = ObjectAnimator.ofFloat(
                                            it,
                                            "translationY",
                                            findViewById<FrameLayout>(ViewIds.letter_container)
                                                .translationY,
                                            (nextLetterLayout.top
                                                - findViewById<FrameLayout>(ViewIds.letter_container)
                                                .height).toFloat()
                                        )
                                        // A zero duration applies the new translation immediately
                                        // on each scroll step.
                                        animator.duration = 0
                                        animator.start()
                                    }
                            } else {
                                // Once the push is over, the header snaps back and the index
                                // highlight moves to the current letter without scrolling the
                                // list.
                                if (findViewById<FrameLayout>(ViewIds.letter_container).translationY != 0f) {
                                    findViewById<FrameLayout>(ViewIds.letter_container)
                                        .translationY = 0f
                                    scrollToLetter(currentLetterIndex, false)
                                }
                            }
                            findViewById<EmojiAppCompatTextView>(ViewIds.letter)
                                .text = pinyinLetter
                        }
                    }
                }
            })

        findViewById<EmojiAppCompatEditText>(ViewIds.edit_text).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Each edit reruns the filter on the full text of the box; filterCountries
                    // skips the work when the trimmed text is unchanged.
                    if (s == null) return
                    filterCountries(s.toString())
                }
            })
    }

    /**
     * Only Country rows are returned; out-of-range positions and header rows are ignored. The
     * caller gets the name and code as extras with RESULT_OK, and the Country is also stored in
     * KeyValueStore under choose_country before the screen closes.
     */
    private fun selectCountry(position: Int) {
        val finalPosition = if (adapter.list.size > position && position >= 0) {
            position
        } else {
            return
        }
        val item = adapter.list[finalPosition]
        if (item !is Country) return
        val intent = Intent()
        intent.putExtra(KeyConstants.countryKey, item.country)
        intent.putExtra(KeyConstants.codeKey, item.code)
        KeyValueStore.put("choose_country", item)
        setResult(RESULT_OK, intent)
        finish()
    }

    // Matches by dialing code for digit-only queries, otherwise by name, pinyin or the English names of a few regions
    @Synchronized
    private fun filterCountries(currentQuery: String?) {
        // A null query becomes "", so a cleared box is handled like an empty query.
        val trimmedQuery = currentQuery?.trim() ?: ""
        // The same trimmed text as last time, for example after adding a trailing space, leaves
        // the list as it is.
        if (!(trimmedQuery == query)) {
            query = trimmedQuery
            // An empty query restores the headers, the index and the sticky header from items and
            // letterList.
            if (query.isEmpty()) {
                findViewById<FrameLayout>(ViewIds.letter_container).visibility = View.VISIBLE
                letterAdapter.removeAllNotRefresh()
                letterAdapter.list.addAll(letterList)
                letterAdapter.notifyDataSetChanged()
                adapter.removeAllNotRefresh()
                adapter.list.addAll(items)
                adapter.notifyDataSetChanged()
            } else {
                findViewById<FrameLayout>(ViewIds.letter_container).visibility = View.GONE
                // The letter index is emptied while searching, so it cannot jump within a list
                // that has no headers.
                letterAdapter.removeAllData()
                adapter.removeAllNotRefresh()
                val results = ArrayList<Any>()
                // Only Country rows are tested and headers are dropped, so results is a flat list
                // in the original order.
                items.forEach { item ->
                    if (item is Country) {
                        // A digits-only query is matched against codes only, and a country whose
                        // code lacks it is never tried by name. For example, "86" matches every
                        // code that contains 86 anywhere, including longer codes.
                        if (digitsPattern.matcher(trimmedQuery).matches()) {
                            if (item.code.contains(trimmedQuery)) results.add(item)
                        } else if (item.country.lowercase(Locale.getDefault())
                                .contains(trimmedQuery.lowercase(Locale.getDefault()))
                        ) {
                            results.add(item)
                        } else {
                            // This branch runs when the name does not contain the query, ignoring
                            // case under the default locale. The name's pinyin is tried next, so a
                            // Latin query can find names written in Chinese characters.
                            val pinyin = PinyinHelper.toHanYuPinyinString(item.country, HanyuPinyinOutputFormat(), "", false)
                            if (pinyin.lowercase(Locale.getDefault()).contains(trimmedQuery.lowercase(Locale.getDefault()))) {
                                results.add(item)
                            } else if (item.country
                                == getStringById(this, R.string.china_cn)
                            ) {
                                // As a last resort for four fixed entries, a name equal to one of
                                // the _cn strings is also matched against its paired _en string;
                                // other countries have no English fallback.
                                if (getStringById(this, R.string.china_en).lowercase(Locale.getDefault())
                                        .contains(trimmedQuery.lowercase(Locale.getDefault()))
                                ) {
                                    results.add(item)
                                }
                            } else if (item.country
                                == getStringById(this, R.string.taiwan_cn)
                            ) {
                                if (getStringById(this, R.string.taiwan_en).lowercase(Locale.getDefault())
                                        .contains(trimmedQuery.lowercase(Locale.getDefault()))
                                ) {
                                    results.add(item)
                                }
                            } else if (item.country
                                == getStringById(this, R.string.hongkong_cn)
                            ) {
                                if (getStringById(this, R.string.hongkong_en).lowercase(Locale.getDefault())
                                        .contains(trimmedQuery.lowercase(Locale.getDefault()))
                                ) {
                                    results.add(item)
                                }
                            } else if (item.country
                                == getStringById(this, R.string.macao_cn)
                            ) {
                                if (getStringById(this, R.string.macao_en).lowercase(Locale.getDefault())
                                        .contains(trimmedQuery.lowercase(Locale.getDefault()))
                                ) {
                                    results.add(item)
                                }
                            }
                        }
                    }
                }
                // The results replace the adapter contents; if nothing matches, the list is left
                // empty.
                adapter.list.addAll(results)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Handles a tap on an index row. Its position equals the letter's index in letterList, because
     * the index adapter holds letterList in the same order.
     */
    private fun onPageFinished() = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            scrollToLetter(position, true)
        }
    }

    private fun clearFloatAudio() {
        // Clicks on index rows go to the listener from onPageFinished.
        letterAdapter.register(RegisterItem(
            R.layout.layout_list_letter,
            ListLetterViewHolder::class.java,
            onPageFinished()))

        findViewById<RecyclerView>(ViewIds.recycler_view_letter).adapter = letterAdapter
        findViewById<RecyclerView>(ViewIds.recycler_view_letter).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler_view_letter).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                if (view == null || motionEvent == null) return false
                if (view is RecyclerView) {
                    // Dragging over the letter index jumps to the letter under the finger
                    if (motionEvent.action == 2) {
                        // Finds the index row under the finger; a point between rows gives null
                        // and is skipped.
                        val v = view.findChildViewUnder(motionEvent.x, motionEvent.y)
                        if (v != null) {
                            val position = view.getChildAdapterPosition(v)
                            scrollToLetter(position, true)
                        }
                    }
                }
                // Returning false leaves the event to the RecyclerView, so taps still reach the
                // row click listener.
                return false
            }
        })

        // This depends on onPageError having filled letterList first.
        letterAdapter.list.addAll(letterList)
        letterAdapter.notifyDataSetChanged()
    }

    /**
     * Index in letterList of the highlighted index letter; -1 means none, and highlightLetter
     * ignores it.
     */
    private var currentLetterIndex = -1

    private fun scrollToLetter(letterIndex: Int, needSmoothScroll: Boolean) {
        // Repeated calls for the same letter, such as many move events over one row, do nothing. A
        // tap on the already current letter therefore does not scroll.
        if (letterIndex == currentLetterIndex) return
        val index = if (letterList.size > letterIndex && letterIndex >= 0) letterIndex else return
        // With the flag set, the list jumps without animation so the letter's header sits at the
        // top (offset 0); with it clear, only the highlight moves.
        if (needSmoothScroll) {
            // Every letter in letterList has an entry here, since both are filled together in
            // onPageError.
            val position = letterIndexMap[letterList[index]] as Int
            if (position != -1) {
                rvLayoutManager.scrollToPositionWithOffset(position, 0)
            }
        }

        // The old letter is unbolded before the index changes, then the new one is bolded.
        highlightLetter(currentLetterIndex, false)
        currentLetterIndex = index
        highlightLetter(currentLetterIndex, true)
    }

    private fun highlightLetter(index: Int, needHighlight: Boolean) {
        val letterRecyclerView = findViewById<RecyclerView?>(ViewIds.recycler_view_letter) ?: return
        val selectedIndex = if (letterList.size > index && index >= 0) index else return
        // Only index rows currently laid out have a holder; for any other row the lookup is null
        // and nothing changes.
        val ViewHolder =
            letterRecyclerView.findViewHolderForAdapterPosition(selectedIndex)
        val typeface = if (needHighlight) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        ViewHolder?.itemView?.findViewById<TextView>(R.id.name)
            ?.let {
                // Setting the paint's typeface and invalidating redraws the row in bold or regular
                // without rebinding it.
                it.paint?.typeface = typeface
                it.invalidate()
            }
    }

    override fun finish() {
        // The exit animation slides the screen down, the reverse of the one used in start.
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write Launcher.start(...).
         */
        val Launcher: Companion get() = this
        fun startForResult(activity: Activity, requestCode: Int) = start(activity, requestCode)
        fun start(activity: Activity, requestCode: Int) {
            // The result comes back to the caller's onActivityResult under requestCode, and the
            // screen slides up on entry.
            activity.startActivityForResult(
                Intent(activity, ChooseCountryCodeActivity::class.java), requestCode)
            activity.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }

        /**
         * One selectable row, holding the name and dialing code that are both displayed and
         * returned.
         */
        class Country(var country: String, var code: String)

        class CountryViewHolder(containerView: View) : MoreViewHolder<Country>(containerView) {

            override fun bindData(data: Country, payloads: List<Any>) {
                containerView!!.findViewById<AppCompatTextView>(R.id.country).text = data.country
                containerView!!.findViewById<AppCompatTextView>(R.id.country_code)
                    .text = data.code
                // Connects the row to the MoreClickListener given at registration, which calls
                // selectCountry.
                addOnClickListener(containerView)
            }
        }

        class LetterViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

            override fun bindData(data: String, payloads: List<Any>) {
                // A header row in the main list; it only shows the letter.
                containerView!!.findViewById<EmojiAppCompatTextView>(R.id.letter)
                    .text = data
            }
        }

        class ListLetterViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

            override fun bindData(data: String, payloads: List<Any>) {
                containerView!!.findViewById<EmojiAppCompatTextView>(R.id.name)
                    .text = data
                // Sends index-row clicks to the listener from onPageFinished.
                addOnClickListener(itemView)
            }
        }
    }
}
