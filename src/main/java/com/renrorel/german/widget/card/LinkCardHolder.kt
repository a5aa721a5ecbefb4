/*
 * Shows one parsed link either as a link card or as an embedded HTML video view, choosing by
 * whether the link's dataType is empty. Both views first take the injected enabled flag, then
 * exactly one is made visible and bound. The card path also looks up the coterie in
 * SingleCoterieCache to color the card with the space's theme color.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R as ViewIds
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.isVisibility as visibleIf
import com.renrorel.german.model.ParsedLink
import com.renrorel.german.ui.editor.HtmlVideoView
import com.renrorel.german.widget.LinkCardView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_topic_link_card)
class LinkCardHolder(containerView: View) : MoreViewHolder<ParsedLink>(containerView) {

    /**
     * Marked for injection under the key "identifier"; it is the lookup key for SingleCoterieCache
     * and is passed to whichever view gets bound.
     */
    @MoreInject("identifier")
    private var coterieIdentifier: String = ""

    /**
     * Marked for injection under the key "enable"; it defaults to true.
     */
    @MoreInject("enable")
    private var enabled: Boolean = true


    override fun bindData(data: ParsedLink, payloads: List<Any>) {
        // Enabled state is set on both views before the branch, so the hidden view matches the
        // visible one.
        containerView.findViewById<LinkCardView>(ViewIds.id.linkCard).isEnabled = enabled
        containerView.findViewById<HtmlVideoView>(ViewIds.id.htmlVideoView).isEnabled = enabled

        // A null or "" dataType selects the link card; any non-empty value, for example a video
        // type, selects the HTML video view.
        if (data.dataType.isNullOrEmpty()) {
            containerView.findViewById<LinkCardView>(ViewIds.id.linkCard).visibleIf(true)
            containerView.findViewById<HtmlVideoView>(ViewIds.id.htmlVideoView).visibleIf(false)
            var coterieDetail = SingleCoterieCache.instance.getCoterie(coterieIdentifier)
            // The theme color is used only when the cached coterie, its space and theme_color are
            // all non-null; otherwise the app's accent color applies.
            val color = if (coterieDetail != null && coterieDetail.space != null && coterieDetail.space!!.theme_color != null) {
                coterieDetail.space!!.theme_color!!.color()
            } else {
                MyApp.instance.color(R.color.colorAccent)
            }
            containerView.findViewById<LinkCardView>(ViewIds.id.linkCard).bindParsedLink(coterieIdentifier, data, color)
        } else {
            containerView.findViewById<LinkCardView>(ViewIds.id.linkCard).visibleIf(false)
            containerView.findViewById<HtmlVideoView>(ViewIds.id.htmlVideoView).visibleIf(true)
            // The video path computes no theme color and passes null as the third argument.
            containerView.findViewById<HtmlVideoView>(ViewIds.id.htmlVideoView).bindLink(coterieIdentifier, data, null)
        }

    }
}
