/*
 * Exposes fields and calls of CoteriePreviewFragment, FeedPagerAdapter and AnnoyingRefresh under
 * the names PreviewAppBarListener reads, each forwarding straight to the member it names with no
 * logic of its own. isPendingRefresh is the only writable form: the listener sets and clears it,
 * and onStateChanged reads it when the bar reports EXPANDED.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter
import com.renrorel.german.widget.loading.AnnoyingRefresh

/*
 * The forms PreviewAppBarListener (the preview screen's collapsing header) calls.
 */

internal fun CoteriePreviewFragment.getCurrentPosition(): Int = currentPosition

internal val CoteriePreviewFragment.getPreviewMode: String get() = previewMode

internal val CoteriePreviewFragment.getCoterieDetail: CoterieDetailResponse? get() = coterieDetail

/** The theme gradient the header's bars are drawn with. */
internal fun CoteriePreviewFragment.createThemeBackground(colors: IntArray): Drawable = createGradientDrawable(colors)

/** A refresh asked for while the bar was collapsed, waiting for it to expand. */
internal var CoteriePreviewFragment.isPendingRefresh: Boolean
    get() = refreshPending
    set(value) {
        refreshPending = value
    }

/**
 * Null when the adapter has no current page; the listener checks for null and for TopicsFragment
 * before using the result.
 */
internal fun FeedPagerAdapter.getFragment(): Fragment? = currentFragment()

internal val AnnoyingRefresh.isRefreshing: Boolean get() = isRefreshing()
