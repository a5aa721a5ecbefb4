/*
 * A card that shows a parsed link's title, address and thumbnail. Tapping the thumbnail fetches
 * the page HTML and hands it to ParseViewModel for video parsing. Before fetching, it posts the
 * topic's hash code under "html_loading". The aim callback is registered only while the view is
 * attached, and it compares each posted hash with this view's own topic. A view with a different
 * topic resets its progress state and then drops its own fetch result.
 */
package com.renrorel.german.ui.editor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as show
import com.renrorel.german.model.ParseHtmlVideo
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.viewmodel.ParseViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.fetchHtmlSource
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.event.BlockCallback
import com.renrorel.german.widget.event.EventHub as EventBus
import com.renrorel.german.widget.glide.GlideLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HtmlVideoView : LinearLayout {
    /**
     * Handles hash codes posted under "html_loading". On a mismatch it shows the play icon and
     * clears loading and topicMatched; on a match it sets topicMatched. With a null topic both
     * sides give 0, because the post falls back to 0 and hashCode on a null Topic? returns 0.
     */
    private lateinit var aim: BlockCallback<Int>
    /**
     * Resolved on first use, and null when the context is not an AppBaseActivity, in which case no
     * parse request is made.
     */
    private val parseViewModel by lazy {
        (context as? AppBaseActivity)?.run {
            ViewModelProvider(this)[ParseViewModel::class.java]
        }
    }

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.layout_html_video_view, this)
        background = getContext().createGradientDrawable(
            4f.dp2pxFloat,
            1f.dp2px,
            color(R.color.colorCardBgLevel1),
            color(R.color.colorCardBgLevel2)
        )

        aim = BlockCallback { hashCode ->
            if (hashCode != this@HtmlVideoView.topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                loading = false
            } else {
                topicMatched = true
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.layout_html_video_view, this)
        background = getContext().createGradientDrawable(
            4f.dp2pxFloat,
            1f.dp2px,
            color(R.color.colorCardBgLevel1),
            color(R.color.colorCardBgLevel2)
        )

        aim = BlockCallback { hashCode ->
            if (hashCode != this@HtmlVideoView.topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                loading = false
            } else {
                topicMatched = true
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.layout_html_video_view, this)
        background = getContext().createGradientDrawable(
            4f.dp2pxFloat,
            1f.dp2px,
            color(R.color.colorCardBgLevel1),
            color(R.color.colorCardBgLevel2)
        )

        aim = BlockCallback { hashCode ->
            if (hashCode != this@HtmlVideoView.topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                loading = false
            } else {
                topicMatched = true
            }
        }
    }

    private var topic: Topic? = null
    /**
     * Set on a tap, and cleared when the fetch returns or when a post for another topic arrives.
     * While it is true, further taps return immediately.
     */
    private var loading = false
    private var attached = false
    /**
     * Starts false and becomes true only when a post carrying this view's own topic hash reaches
     * aim. Until then, any fetch result is dropped.
     */
    private var topicMatched = false
    fun bindLink(identifier: String, parsedLink: ParsedLink, topic: Topic?) {
        findViewById<AppCompatTextView>(R.id.title).text = parsedLink.title
        findViewById<AppCompatTextView>(R.id.url).text = parsedLink.href
        this.topic = topic
        GlideLoader.with(findViewById<AppCompatImageView>(R.id.videoThumb))
            .load(parsedLink.image_url)
            .placeholder(R.drawable.video_default)
            .transform(CenterCrop())
            .into(findViewById<AppCompatImageView>(R.id.videoThumb))

        findViewById<AppCompatImageView>(R.id.videoThumb).setOnClickListener {
            if (loading)
                return@setOnClickListener
            loading = true

            val activity = (context as? AppBaseActivity) ?: return@setOnClickListener
            // This view's own aim is registered under the same key and sets topicMatched when it
            // receives the post. Views holding a different topic hash reset their state when they
            // receive it.
            EventBus.post("html_loading", (topic?.hashCode() ?: 0))
            showProgress()
            parsedLink.href?.let { href ->
                activity.fetchHtmlSource(href) { html, reUrl ->
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        showPlayIcon()
                        loading = false
                        "HtmlVideoView$this parseHtml  isInWindow = $attached".logErrorDefaultTag()
                        // The result is used only if the view is still attached and no other
                        // topic's post has reset topicMatched since this tap. An empty page shows
                        // a toast instead of sending a parse request.
                        if (attached && topicMatched) {
                            if (html.isEmpty()) {
                                ToastUtils.show(string(activity, R.string.video_can_not_play))
                            } else {
                                parseViewModel?.parseHtmlVideo(
                                    identifier,
                                    ParseHtmlVideo(2, href, reUrl, html)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showProgress() {
        findViewById<View>(R.id.videoPlayIcon).show(false)
        findViewById<View>(R.id.progress).show(true)
    }

    private fun showPlayIcon() {
        findViewById<View>(R.id.videoPlayIcon)?.show(true)
        findViewById<View>(R.id.progress)?.show(false)
    }

    /**
     * Registration lasts only while the view is attached, so a detached view neither receives
     * posts nor acts on a fetch result.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        EventBus.register("html_loading", aim)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        EventBus.unregister("html_loading", aim)
    }
}
