/*
 * Shows a link preview card with a thumbnail, a title and a subtitle taken from a ParsedLink, and
 * opens the link on tap. Every constructor reaches the three-argument one, which inflates the card
 * layout into this view so that bindParsedLink can find its children by id. Each bind replaces the
 * click listener. The coterie cache is read when the card is tapped, not when it is bound.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.getDisplayUrl as formatHref
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.utils.LinkUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.source
import com.werb.glideman.RoundTransformation

class LinkCardView : FrameLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
                                                                                   attrs,
                                                                                   defStyleAttr) {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context)
                .inflate(R.layout.widget_view_link_card, this)
    }

    fun bindParsedLink(identifier: String, parsedLink: ParsedLink, color: Int,
        needsJoinCheck: Boolean = false) {
        // With no usable image_url, the tinted link icon is shown and the thumbnail gets the
        // default background. Otherwise the icon is hidden and the image loads with center crop
        // and corner rounding of 3, falling back to the default background on error.
        if (null == parsedLink.image_url || parsedLink.image_url.isBlank()) {
            val linkImage = findViewById<AppCompatImageView>(ViewIds.link)
            linkImage.visibility = View.VISIBLE
            linkImage.background =
                    context.getSvgDrawable(R.drawable.svg_link_card)
                            .apply { setColorFilter(color, PorterDuff.Mode.SRC_IN) }
            GlideLoader.load(findViewById<View>(ViewIds.thumb))
                    .source(R.drawable.widget_view_default_link_bg)
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .placeholder(R.drawable.widget_view_default_link_bg)
                    .error(R.drawable.widget_view_default_link_bg)
                    .into(findViewById(ViewIds.thumb))
        } else {
            val linkImage = findViewById<AppCompatImageView>(ViewIds.link)
            linkImage.visibility = View.GONE
            GlideLoader.load(findViewById<View>(ViewIds.thumb))
                    .source(parsedLink.image_url)
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .placeholder(R.drawable.widget_view_default_link_bg)
                    .error(R.drawable.widget_view_default_link_bg)
                    .into(findViewById(ViewIds.thumb))
        }
        findViewById<ClickTextView>(ViewIds.title)
                .text = parsedLink.title
        findViewById<ClickTextView>(ViewIds.href)
                .text =
                if (parsedLink.desc.isNullOrEmpty()) parsedLink.href?.formatHref()
                else parsedLink.desc
        setOnClickListener {
            val coterie = SingleCoterieCache.getCoterie(identifier)
            // The link opens when the user belongs to the coterie for identifier, when its space
            // preview is "all", or when needsJoinCheck is true. Otherwise the join dialog is
            // shown. A coterie missing from the cache fails the first two checks.
            if (coterie?.me != null ||
                            coterie?.space?.preview == "all" ||
                            needsJoinCheck) {
                val href = if (parsedLink.href != null && parsedLink.href.startsWith("http")) {
                    parsedLink.href
                } else {
                    "http://" + parsedLink.href
                }
                LinkUtils.openLink(href)
            } else {
                context.showJoinSpaceDialog(identifier)
            }
        }

    }
}
