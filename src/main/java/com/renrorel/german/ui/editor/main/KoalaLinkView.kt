/*
 * Shows a link card as one block of the rich editor, with a left and a right caret zone so the
 * user can type before or after the card. Binding first fills the title and URL text and a layered
 * placeholder icon tinted with the coterie theme color, then asks CoterieViewModel to parse the
 * URL; its callback updates linkData and loads the preview image with GlideLoader. The fields
 * dragging and focusArea are shared by every listener: the click listeners set focusArea,
 * updateCursorVisibility shows the matching caret and the keyboard, and the key listener turns key
 * presses into text or blank blocks through the enclosing KoalaRichEditorView. Container and
 * view-tree listeners are added in onAttachedToWindow and removed in onDetachedFromWindow, and
 * setDragMode switches the layout between the drag look and the normal editing look.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.http.UrlParseResponse
import com.renrorel.german.api.http.title
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getDisplayUrl
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.getDisplayUrl as getReadableUrl
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.LinkData
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.widget.InputConnRelativeLayout
import com.renrorel.german.widget.glide.GlideLoader
import com.calnonex.koala.koalahttp.KoalaHttpClient

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundTransformation
import com.renrorel.german.utils.showSoft as showSoftKeyboard

/**
 * 链接块
 */
class KoalaLinkView : FrameLayout, EditorItem, KodeinAware {
    /**
     * Resolved from the nearest Kodein container reachable from the context; identifier below is
     * injected through it.
     */
    override val kodein: Kodein by closestKodein()
    /**
     * True while in drag mode; the left and right click listeners, the key listener, the focus
     * listener and updateTopMargin check it and skip their normal work.
     */
    private var dragging = false

    /**
     * Assigned only by the LinkData constructor; a view built with any other constructor leaves it
     * uninitialized, so bindLinkData or setLink would throw until it is set, and hasLinkData
     * reports this case.
     */
    lateinit var linkData: LinkData

    /**
     * Named injection used as the key into SingleCoterieCache when looking up the theme color for
     * the placeholder tint.
     */
    val identifier: String by instance("identifier")
    /**
     * Created on first use in bindLinkData and scoped to the activity, so all views of the same
     * activity share one instance; the cast requires the context to be an AppCompatActivity or a
     * ClassCastException is thrown.
     */
    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }
    /**
     * Recomputed on each intercept check while the drag handle is visible; when true, onTouchEvent
     * returns false so this view does not consume the gesture.
     */
    private var touchIntercepted = false
    // 当前输入的区域, 0 无焦点, 1 左边, 2 右边
    private var focusArea = 0

    /**
     * Receives this card's child index in its parent on a center click or any long click.
     */
    private var linkClickListener: KoalaRichEditorView.Callbacks.EditorMediaCallback? = null

    fun setOnLinkClickListener(listener: KoalaRichEditorView.Callbacks.EditorMediaCallback?) {
        this.linkClickListener = listener
    }

    constructor(context: Context?) : super(context) {
        inflate()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate()
    }

    /**
     * this(context) has already inflated the layout, so the findViewById lookups inside
     * bindLinkData find their views.
     */
    constructor(context: Context?, linkData: LinkData) : this(context) {
        this.linkData = linkData
        bindLinkData()
    }

    /**
     * Only re-applies the normal top margin; it does nothing while dragging because
     * updateTopMargin returns early.
     */
    fun refresh() {
        updateTopMargin()
    }

    /**
     * Switches between the drag look (shadow, wider margins, padding, visible handle) and the
     * editing look, and in both cases clears the caret first.
     */
    override fun setDragMode(dragMode: Boolean) {
        dragging = dragMode
        // 不需要 UI 交互状态, 直接显示拖动态
        focusArea = 0
        updateCursorVisibility()
        if (dragMode) {
            // Removing focusability keeps a dragged card from taking focus, so the focus and key
            // listeners cannot fire during the drag.
            findViewById<InputConnRelativeLayout>(ViewIds.link_container).isFocusable = false
            findViewById<InputConnRelativeLayout>(ViewIds.link_container).isFocusableInTouchMode = false

            findViewById<RelativeLayout>(ViewIds.link_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
            // The same layout params object is read back and reassigned after each change so the
            // new margins take effect; left and right use lrMargin during the drag.
            var params = findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams
                    as ViewGroup.MarginLayoutParams
            params.leftMargin = lrMargin
            params.rightMargin = lrMargin
            findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams = params
            params = findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams
                    as ViewGroup.MarginLayoutParams
            // The content and the link_space placeholder get the same top margin, one pixel more
            // than ninePatchTopMargin, so the placeholder stays aligned with the shadowed content.
            params.topMargin = ninePatchTopMargin + 1
            findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams = params

            findViewById<RelativeLayout>(ViewIds.link_content_bg).setPadding(
                padding12, padding12, padding12, padding12)
            // 一直有高度的占位
            params = findViewById<View>(ViewIds.link_space).layoutParams
                    as ViewGroup.MarginLayoutParams
            params.topMargin = ninePatchTopMargin + 1
            findViewById<View>(ViewIds.link_space).layoutParams = params
            // Showing the handle makes onInterceptTouchEvent start checking it, and hiding the
            // touch container keeps the left, center and right zones from getting clicks during
            // the drag.
            findViewById<AppCompatImageView>(ViewIds.link_icon_drag).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.link_touch_container).visibility = View.GONE
        } else {
            // dragging is already false here, so updateTopMargin restores margin12 instead of
            // returning early.
            updateTopMargin()
            findViewById<InputConnRelativeLayout>(ViewIds.link_container).isFocusable = true
            findViewById<InputConnRelativeLayout>(ViewIds.link_container).isFocusableInTouchMode = true

            // 清除阴影效果
            findViewById<RelativeLayout>(ViewIds.link_content_bg).setBackgroundResource(0)
            findViewById<RelativeLayout>(ViewIds.link_content_bg).setPadding(0, 0, 0, 0)
            val params = findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams
                    as ViewGroup.MarginLayoutParams
            params.leftMargin = defaultLrMargin
            params.rightMargin = defaultLrMargin
            findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams = params
            findViewById<AppCompatImageView>(ViewIds.link_icon_drag).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.link_touch_container).visibility = View.VISIBLE
            invalidate()
        }
    }

    /**
     * Only while the drag handle is shown, a touch that lands inside it is taken away from the
     * children; for example, a down event on the handle returns true, the children get a cancel,
     * and onTouchEvent then leaves the event unconsumed for the parent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (findViewById<AppCompatImageView>(ViewIds.link_icon_drag).visibility == View.VISIBLE) {
            touchIntercepted = isPointInsideView(ev, findViewById(ViewIds.link_icon_drag))
            if (touchIntercepted) {
                touchIntercepted
            } else {
                super.onInterceptTouchEvent(ev)
            }
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (touchIntercepted) {
            false
        } else {
            super.onTouchEvent(event)
        }
    }

    /**
     * Puts the content back at margin12 from the top; skipped during drag so the drag margins set
     * in setDragMode stay in place.
     */
    private fun updateTopMargin() {
        if (dragging) {
            return
        }
        val params = findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams
                as ViewGroup.MarginLayoutParams
        params.topMargin = margin12
        findViewById<RelativeLayout>(ViewIds.link_content_bg).layoutParams = params
    }

    /**
     * Runs from the constructor bodies, after all property initializers, so the listener fields
     * declared below are already set when they are attached here.
     */
    private fun inflate() {
        LayoutInflater.from(context).inflate(R.layout.item_view_link, this, true)

        // 给每个区域添加触摸位置的区分
        findViewById<View>(ViewIds.link_left_area).setOnClickListener(leftAreaClickListener)
        findViewById<View>(ViewIds.link_right_area).setOnClickListener(rightAreaClickListener)
        findViewById<View>(ViewIds.link_center_area).setOnClickListener(centerAreaClickListener)
        findViewById<View>(ViewIds.link_right_area).setOnLongClickListener(areaLongClickListener)
        findViewById<View>(ViewIds.link_left_area).setOnLongClickListener(areaLongClickListener)
        findViewById<View>(ViewIds.link_center_area).setOnLongClickListener(areaLongClickListener)
    }

    /**
     * Puts the caret before the card: the container takes focus so it receives key events, and
     * focusArea 1 makes later input go in front of this block.
     */
    private val leftAreaClickListener = OnClickListener {
        if (dragging) {
            return@OnClickListener
        }
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).requestFocus()
        focusArea = 1
        updateCursorVisibility()
    }

    /**
     * Same as the left zone but with focusArea 2, so later input goes after this block.
     */
    private val rightAreaClickListener = OnClickListener {
        if (dragging) {
            return@OnClickListener
        }
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).requestFocus()
        focusArea = 2
        updateCursorVisibility()
    }

    /**
     * Has no dragging check; it clears any caret and reports this card's index to the click
     * callback.
     */
    private val centerAreaClickListener = OnClickListener {
        focusArea = 0
        updateCursorVisibility()
        linkClickListener?.onLinkClick((parent as ViewGroup).indexOfChild(this))
    }

    /**
     * A long click on any of the three zones acts like a center click; returning true consumes it
     * so no ordinary click follows.
     */
    private val areaLongClickListener: OnLongClickListener = OnLongClickListener {
        focusArea = 0
        updateCursorVisibility()
        linkClickListener?.onLinkClick((parent as ViewGroup).indexOfChild(this))
        true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The focus and key listeners are attached here and removed on detach, so a detached card
        // no longer reacts to focus or keys.
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).onFocusChangeListener = focusChangeListener
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).setOnKeyListener(keyListener)
        // The layout listener keeps link_space as tall as the container, and the scroll listener
        // hides the container when it is far off screen.
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        updateTopMargin()
    }

    override fun onDetachedFromWindow() {
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).onFocusChangeListener = null
        findViewById<InputConnRelativeLayout>(ViewIds.link_container).setOnKeyListener(null)
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        // This view is passed to KoalaHttpClient's cancel before the detach finishes.
        KoalaHttpClient.getInstance().cancel(this)
        super.onDetachedFromWindow()
    }

    /**
     * Works in two phases: it fills the text and placeholder icon at once, then refines title,
     * description and image when the URL parse answers.
     */
    private fun bindLinkData() {
        // Before parsing, the title line shows the title if it is present, otherwise the URL, both
        // formatted through getReadableUrl.
        findViewById<EmojiAppCompatTextView>(ViewIds.linkDesc).text =
            (if (linkData.linkTitle.isNullOrEmpty()) {
                linkData.linkUrl?.getReadableUrl()
            } else {
                linkData.linkTitle?.getReadableUrl()
            })
        findViewById<EmojiAppCompatTextView>(ViewIds.linkContent).text = linkData.linkUrl?.getDisplayUrl()
        // A 56dp square base layer; if this drawable is null, both layer slots stay null.
        val placeholderDrawable = context.getMipmapDrawable(R.drawable.shape_link_card_default)?.apply {
            val size = context.dp2px(56f)
            setBounds(0, 0, size, context.dp2px(56f))
        }
        val placeholderColorDrawable = context.getSvgDrawable(R.drawable.svg_link_card)
        // Tints the SVG layer with the cached coterie's theme color only when the cache holds a
        // space with a color; otherwise it stays untinted.
        SingleCoterieCache.get(identifier)?.space?.theme_color?.let {
            placeholderColorDrawable.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
        }
        val drawableArray = arrayOfNulls<Drawable>(2)
        placeholderDrawable?.let {
            drawableArray[0] = placeholderDrawable
            drawableArray[1] = placeholderColorDrawable
        }
        val drawable = LayerDrawable(drawableArray)
        if (drawableArray.size > 1) {
            drawable.setLayerInset(0, 0, 0, 0, 0)
            // The SVG layer is inset 14dp left and right and 18dp top and bottom, so it sits
            // centered inside the 56dp base.
            drawable.setLayerInset(1, context.dp2px(14f),
                context.dp2px(18f), context.dp2px(14f), context.dp2px(18f))
        }
        // The layered placeholder is set as background, and Glide below uses the same drawable as
        // its placeholder and error image.
        findViewById<AppCompatImageView>(ViewIds.linkIcon).background = drawable

        coterieViewModel.parseUrl(linkData.linkUrl) { item: UrlParseResponse? ->
            item?.let {
                if (linkData.linkTitle.isNullOrEmpty()) {
                    linkData.linkTitle = if (it.title.isEmpty()) {
                        linkData.linkUrl.getDisplayUrl()
                    } else {
                        it.title
                    }
                }
                // The image URL is replaced only when a response arrived; setLink has cleared it
                // to an empty string beforehand.
                linkData.linkImageUrl = it.imageUrl
            }
            if (linkData.linkTitle.isNullOrEmpty()) {
                linkData.linkTitle = linkData.linkUrl.getReadableUrl()
            }
            linkData.linkDesc = item?.desc
            // 背景图
            GlideLoader.with(context)
                .load(linkData.linkImageUrl ?: "")
                .transform(CenterCrop(), RoundTransformation(3f))
                .apply(RequestOptions.placeholderOf(drawable).error(drawable))
                .into(findViewById<AppCompatImageView>(ViewIds.linkIcon))

            findViewById<EmojiAppCompatTextView>(ViewIds.linkDesc).text = linkData.linkTitle?.getDisplayUrl()
            val desc = linkData.linkDesc ?: linkData.linkUrl?.getDisplayUrl()
            findViewById<EmojiAppCompatTextView>(ViewIds.linkContent).text = desc
        }
    }

    /**
     * Returns early when neither URL nor title changed, so no second parse is started. Otherwise
     * it clears the image URL so the old preview is not kept, and rebinds, which parses again.
     */
    fun setLink(linkUrl: String, linkTitle: String?) {
        if (linkData.linkUrl == linkUrl && linkData.linkTitle == linkTitle) {
            return
        }
        linkData.linkUrl = linkUrl
        linkData.linkTitle = linkTitle
        linkData.linkImageUrl = ""
        bindLinkData()
    }

    /**
     * Walks up the parent chain one level per call until it finds a KoalaRichEditorView, or
     * returns null at the top.
     */
    private fun findEditorView(parent: ViewParent?): KoalaRichEditorView? {
        return if (parent != null) {
            if (parent is KoalaRichEditorView) {
                parent
            } else {
                findEditorView(parent.parent)
            }
        } else {
            null
        }
    }

    /**
     * On gaining focus outside drag mode, the check is posted so it runs after layout. If the
     * card's bottom is within 50dp of the container's bottom (e.g. container bottom 2000px, card
     * bottom 1960px, 50dp = 150px at 3x: 40 < 150), the scroll view scrolls to the container
     * bottom plus 50dp. Losing focus clears the caret.
     */
    private val focusChangeListener = OnFocusChangeListener { _, hasFocus: Boolean ->
        if (hasFocus && !dragging) {
            post {
                val container = parent as? EditorContainer ?: return@post
                val offsetBottom = container.bottom - this.bottom
                if (offsetBottom < context.dp2px(50f) && hasFocus) {
                    val scrollView = container.findScrollView(container.parent) ?: return@post
                    scrollView.smoothScrollTo(0, container.bottom + context.dp2px(50f))
                }
            }
        } else {
            focusArea = 0
            updateCursorVisibility()
        }
    }

    private fun insertTextAt(text: String, index: Int) {
        findEditorView(parent)?.insertText(text, index)
    }

    /**
     * Adds a blank block at the index and then inserts empty text at that same index through the
     * editor.
     */
    private fun insertEmptyLineAt(index: Int) {
        findEditorView(parent)?.apply {
            addBlankAt(index, false)
            insertText("", index)
        }
    }

    /**
     * Consumes every key except Back and modifier keys, even when nothing is done (no caret,
     * dragging, or an up event), so those keys never reach other handlers.
     */
    private val keyListener = OnKeyListener { _, keyCode: Int, event: KeyEvent ->
        if (keyCode != KeyEvent.KEYCODE_BACK && !KeyEvent.isModifierKey(keyCode)) {
            if (focusArea != 0 && !dragging) {
                if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_MULTIPLE) {
                    // This card's position among its siblings; the left caret inserts at this
                    // index and the right caret inserts at index + 1.
                    val index = (parent as ViewGroup).indexOfChild(this as View)
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Delete with the left caret acts on the block before this card; nothing
                        // happens if there is none.
                        if (focusArea == 1) {
                            KoalaRichEditorView.Callbacks.findPreviousItem(parent as ViewGroup, this)?.let {
                                when (it) {
                                    is KoalaEditTextView -> {
                                        // 前一个控件被锁定或不是普通段落, 只把焦点给它
                                        if (it.isLocked || it.section != 0) {
                                            it.findViewById<KoalaEditText>(ViewIds.edit_text).requestFocus()
                                            it.findViewById<KoalaEditText>(ViewIds.edit_text).setSelection(
                                                it.findViewById<KoalaEditText>(ViewIds.edit_text).length())
                                            return@OnKeyListener true
                                        }

                                        // Holds the whole text of the previous paragraph. If that
                                        // text is null or empty the paragraph is removed;
                                        // otherwise the cursor moves to its end.
                                        val lastChar =
                                            it.findViewById<KoalaEditText>(ViewIds.edit_text).text
                                        if (lastChar == null || lastChar.isEmpty()) {
                                            // 没字符了, 删除
                                            (it.parent as ViewGroup).removeView(it)
                                        } else {
                                            // 还有字符, 把焦点给它
                                            it.findViewById<KoalaEditText>(ViewIds.edit_text).requestFocus()
                                            it.findViewById<KoalaEditText>(ViewIds.edit_text).setSelection(
                                                it.findViewById<KoalaEditText>(ViewIds.edit_text).length())
                                        }
                                    }
                                    is KoalaImageView -> {
                                        // For media blocks, clicking their right zone puts their
                                        // caret after them, which moves editing backward by one
                                        // block.
                                        it.findViewById<View>(ViewIds.image_right_area).performClick()
                                    }
                                    is KoalaVideoView -> {
                                        it.findViewById<View>(ViewIds.video_right_area).performClick()
                                    }
                                    is KoalaAudioView -> {
                                        it.findViewById<View>(ViewIds.audio_right_area).performClick()
                                    }
                                    is KoalaFileView -> {
                                        it.findViewById<View>(ViewIds.file_right_area).performClick()
                                    }
                                    is KoalaLinkView -> {
                                        it.findViewById<View>(ViewIds.link_right_area).performClick()
                                    }
                                    is KoalaHtmlVideoView -> {
                                        it.findViewById<View>(ViewIds.html_video_right_area).performClick()
                                    }
                                    is KBaseView -> {
                                        // 通用效果
                                        it.findViewById<View>(ViewIds.right_area).performClick()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        } else if (focusArea == 2) {
                            // Delete with the right caret adds an empty block at this card's own
                            // index through insertEmptyLineAt.
                            insertEmptyLineAt(index)
                        } else {
                            // 没有左右光标时交给右侧区域处理
                            findViewById<View>(ViewIds.link_right_area).performClick()
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        when (focusArea) {
                            1 -> {
                                // Enter with the left caret inserts an empty text block before the
                                // card, and with the right caret after it.
                                insertTextAt("", index)
                            }
                            2 -> {
                                insertTextAt("", index + 1)
                            }
                            else -> {
                                // 没有左右光标时交给右侧区域处理
                                findViewById<View>(ViewIds.link_right_area).performClick()
                            }
                        }
                    } else {
                        // KEYCODE_UNKNOWN events carry their text in event.characters; other keys
                        // use unicodeChar, where 0 means no printable character and gives null, so
                        // nothing is inserted. For example, 'a' gives unicodeChar 97 and "a",
                        // which with the right caret goes to index + 1.
                        val charStr = when (keyCode) {
                            KeyEvent.KEYCODE_UNKNOWN -> {
                                event.characters?.toString()
                            }
                            else -> {
                                event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString()
                            }
                        }
                        if (charStr != null) {
                            when (focusArea) {
                                1 -> {
                                    insertTextAt(charStr, index)
                                }
                                2 -> {
                                    insertTextAt(charStr, index + 1)
                                }
                                else -> {
                                    // 没有左右光标时交给右侧区域处理
                                    findViewById<View>(ViewIds.link_right_area).performClick()
                                }
                            }
                        }
                    }
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Screen height, read once when the view is built; the scroll listener uses it as the unit for
     * its visibility band.
     */
    private val edgeOffset = context.getScreenHeight()
    /**
     * Copies the container's height onto link_space only when it is nonzero and differs, so this
     * listener does not set the layout params on every pass.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val containerHeight = findViewById<InputConnRelativeLayout>(ViewIds.link_container).height
        if (containerHeight != 0) {
            val spaceView = findViewById<View>(ViewIds.link_space)
            val layoutParams = spaceView.layoutParams
            if (layoutParams.height != containerHeight) {
                layoutParams.height = containerHeight
                findViewById<View>(ViewIds.link_space).layoutParams = layoutParams
            }
        }
    }

    /**
     * Keeps the container visible only while its top is at most two screen heights below the
     * window origin and its bottom at most one screen height above it. With a 2000px screen, a top
     * at 3900 shows it and a top at 4100 hides it; a top at -2500 with height 400 ends at -2100
     * and is hidden.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        val out = IntArray(2)
        this.getLocationInWindow(out)
        if (out[1] <= edgeOffset * 2 && (out[1] + this.height) >= -edgeOffset) {
            if (findViewById<InputConnRelativeLayout>(ViewIds.link_container).visibility != VISIBLE) {
                findViewById<InputConnRelativeLayout>(ViewIds.link_container).visibility = VISIBLE
            }
        } else {
            if (findViewById<InputConnRelativeLayout>(ViewIds.link_container).visibility != GONE) {
                findViewById<InputConnRelativeLayout>(ViewIds.link_container).visibility = GONE
            }
        }
    }

    /**
     * Shows the left caret only for focusArea 1 and the right one only for 2, changing visibility
     * only when it differs; whenever a caret is shown, the soft keyboard is requested after a
     * post.
     */
    private fun updateCursorVisibility() {
        val left = if (focusArea == 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (findViewById<TextCursor>(ViewIds.link_left_line).visibility != left) {
            findViewById<TextCursor>(ViewIds.link_left_line).visibility = left
        }
        val right = if (focusArea == 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (findViewById<TextCursor>(ViewIds.link_right_line).visibility != right) {
            findViewById<TextCursor>(ViewIds.link_right_line).visibility = right
        }
        if (focusArea != 0) {
            post {
                showSoftKeyboard()
            }
        }
    }

    /**
     * Marks the handle as selected, keeps the shadow and asks the parent to hide the drag icons,
     * passing this card.
     */
    fun startDrag() {
        findViewById<AppCompatImageView>(ViewIds.link_icon_drag)
            .setImageDrawable(loadDrawable(R.drawable.svg_drag_icon_selected))
        findViewById<RelativeLayout>(ViewIds.link_content_bg).setBackgroundResource(
            R.drawable.dragging_shadow)
        (parent as ViewGroup).hideDragIcons(this)
    }

    /**
     * Puts back the plain handle icon and the shadow background and asks the parent to show the
     * drag icons again.
     */
    fun stopDrag() {
        findViewById<AppCompatImageView>(ViewIds.link_icon_drag).setImageDrawable(loadDrawable(R.drawable.svg_drag_icon))
        findViewById<RelativeLayout>(ViewIds.link_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        (parent as ViewGroup).showDragIcons()
    }

    // 检查LinkView是否包含LinkData
    fun hasLinkData(): Boolean {
        // Uses the lateinit isInitialized check, so this is false for views built without the
        // LinkData constructor until linkData is assigned.
        return ::linkData.isInitialized
    }
}
