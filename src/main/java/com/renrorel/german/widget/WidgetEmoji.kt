/*
 * A vertical LinearLayout holding a ViewPager of DefaultEmojiFragment pages. bindEditText must be
 * called first: it stores the input and sets an adapter that splits the emoji list into pages of
 * DefaultEmojiFragment.getPageSize(). Each page's click listener calls insert, which replaces the
 * input's current selection with the tapped emoji. showPanel and hidePanel only switch visibility.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrorel.german.ui.im.emoji.DefaultEmojiFragment

/**
 * The emoji panel under a comment or message input: pages of emojis (DefaultEmojiFragment grids)
 * that type the tapped emoji into the bound input at its cursor. Hidden until [showPanel].
 */
class WidgetEmoji @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * A view id is needed because FragmentPagerAdapter adds its pages to the container by id and
     * tags them with it.
     */
    private val pager = ViewPager(context).apply { id = View.generateViewId() }
    private var input: EditText? = null

    init {
        orientation = VERTICAL
        // 200 dp high, such as 600 px at density 3; the panel starts hidden.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, (PANEL_HEIGHT_DP * context.resources.displayMetrics.density).toInt()))
        visibility = View.GONE
    }

    /** Types the tapped emojis into [editText]; the pages are fragments of [fragmentManager]. */
    fun bindEditText(editText: EditText, fragmentManager: FragmentManager) {
        input = editText
        val pageSize = DefaultEmojiFragment.getPageSize()
        // Example: the 80 emojis with a page size of 21 give four pages, the last holding 17.
        val pages = emojis.chunked(pageSize)
        // Binding again replaces both the adapter and the input, so the last bound edit text
        // receives the taps.
        pager.adapter = object : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = pages.size

            // getItem runs only for positions the fragment manager holds no fragment for; a
            // fragment it already holds is reused as is.
            override fun getItem(position: Int): Fragment = DefaultEmojiFragment().apply {
                setEmojis(pages[position])
                setListener(object : DefaultEmojiFragment.Companion.EmojiClickListener {
                    override fun onEmojiClick(position: Int, emoji: String) {
                        insert(emoji)
                    }
                })
            }
        }
    }

    fun bindInput(editText: EditText, fragmentManager: FragmentManager) {
        bindEditText(editText, fragmentManager)
    }

    private fun insert(emoji: String) {
        val editText = input ?: return
        val editable = editText.text ?: return
        // A negative offset, which means no cursor, is treated as 0.
        val start = editText.selectionStart.coerceAtLeast(0)
        val end = editText.selectionEnd.coerceAtLeast(0)
        // min and max put a backwards selection in order; an empty selection inserts at the
        // cursor, and a non-empty one is replaced.
        editable.replace(minOf(start, end), maxOf(start, end), emoji)
    }

    fun showPanel() {
        visibility = View.VISIBLE
    }

    fun hidePanel() {
        visibility = View.GONE
    }

    /**
     * Shared by every panel and built once, on first use of the companion.
     */
    companion object {
        private const val PANEL_HEIGHT_DP = 200f

        /** The Unicode emoticons (U+1F600 to U+1F64F). */
        private val emojis: List<String> = (0x1F600..0x1F64F).map { String(Character.toChars(it)) }
    }
}
