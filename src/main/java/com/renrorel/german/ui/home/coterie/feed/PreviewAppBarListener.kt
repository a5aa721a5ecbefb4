/*
 * Turns the app bar's vertical offset into the preview header's look. The ratio of the offset to
 * the collapsible height drives the fades of the toolbar background, color layer and mask, the
 * avatar slide, whether pull-to-refresh is enabled, and the swap between the inline and floating
 * sort bars. State kept on CoteriePreviewFragment (currentPosition, isLoading,
 * clickedTabPositions, appBarState, the pending-refresh flag) lasts between callbacks, so each
 * call acts on what earlier calls recorded. onStateChanged finishes the pending-refresh handshake:
 * a refresh asked for while collapsed starts only once the bar reports EXPANDED.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.widget.loading.AnnoyingBackground
import com.renrorel.german.widget.loading.AnnoyingRefresh
import com.renrorel.german.widget.loading.LoadingHelper
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the collapsing header from the app bar offset; every view is looked up again on each
 * callback.
 */
class PreviewAppBarListener(val fragment: CoteriePreviewFragment) : AppBarStateChangeListener() {
    /**
     * The offset is zero or negative, as the clamp against the negative minMargin and the use of
     * abs(topMargin) below show. Every step looks views up from requireView(), which throws if the
     * fragment has no view at the time of the callback.
     */
    override fun onVerticalOffset(topMargin: Int) {
        // While a refresh runs, offset changes are ignored so the header does not fade
        // mid-refresh.
        if (fragment.requireView().findViewById<AnnoyingRefresh>(R.id.refresh).isRefreshing) {
            return
        }
        // Scroll distance over which the header fades fully; if background and toolbar heights are
        // equal this is 0 and rate becomes infinite or NaN.
        val maxOffset = fragment.requireView().findViewById<AppCompatImageView>(R.id.background).let {
            it.height -  fragment.requireView().findViewById<Toolbar>(R.id.toolbar).height
        }
        Log.d(
            fragment.tag,
            "${fragment.requireView().findViewById<AppCompatImageView>(R.id.background).height} -- ${fragment.requireView().findViewById<Toolbar>(R.id.toolbar).height} -- $maxOffset"
        )
        // Example: topMargin -300 with maxOffset 600 gives rate 0.5, so toolbar background alpha
        // is 0.5.
        var rate = abs(topMargin).toFloat() / maxOffset
        // Zero means not yet measured; the avatar travel is half the height difference, e.g. (96 -
        // 40) / 2 = 28.
        if (fragment.getCurrentPosition() == 0) {
            // Computed once and reused, so both slides below move the avatar by the same distance
            // and it returns to where it started.
            fragment.currentPosition = (
                (fragment.requireView().findViewById<RelativeLayout>(R.id.toolbarMain).height - fragment.requireView().findViewById<RelativeLayout>(R.id.action_avatar_rl).height) / 2
            )
        }
        Log.d(fragment.tag, "$rate -- ${fragment.getCurrentPosition()} -- ${fragment.isLoading}")
        // isLoading records that the avatar is shown, so each slide runs once per crossing instead
        // of on every callback.
        if (rate > 1 && !fragment.isLoading) {
            // Set before the animation starts, so callbacks that arrive while it runs skip both
            // branches instead of starting another slide.
            fragment.isLoading = true
            Log.d(fragment.tag, "rateChange is true-- ${fragment.isLoading}")
            // translationYBy adds to the current translation, so an up-slide must always be
            // followed by a down-slide; the isLoading flag keeps them alternating.
            fragment.requireView().findViewById<RelativeLayout>(R.id.action_avatar_rl)
                .animate()
                .translationYBy(-fragment.getCurrentPosition().toFloat())
                .alpha(1F)
                .apply {
                    // The duration is in milliseconds, and ViewPropertyAnimator starts on its own
                    // without a start() call.
                    duration = 120
                }
            // Clamps rate so alphas below stay within 0..1 once the header is fully collapsed.
            rate = 1F
        } else if (rate < 1 && fragment.isLoading) {
            fragment.isLoading = false
            Log.d(fragment.tag, "rateChange is false-- ${fragment.isLoading}")
            fragment.requireView().findViewById<RelativeLayout>(R.id.action_avatar_rl)
                .animate()
                .translationYBy(fragment.getCurrentPosition().toFloat())
                .alpha(0F)
                .apply {
                    duration = 120
                }
        }

        // Example: a rate of 0.25 puts the toolbar background and the color layer at alpha 0.25
        // and the mask at 0.75, so the mask and the color cross-fade as the header collapses.
        fragment.requireView().findViewById<View>(R.id.toolbarBg).alpha = rate
        fragment.requireView().findViewById<AnnoyingRefresh>(R.id.refresh).let {
            // Pull-to-refresh is allowed only while the header is fully expanded.
            it.isEnabled = rate <= 0
        }
        fragment.requireView().findViewById<AnnoyingBackground>(R.id.backgroundColor).alpha = rate
        fragment.requireView().findViewById<AppCompatImageView>(R.id.maskbg).alpha = 1 - rate
        fragment.requireView().findViewById<AppCompatImageView>(R.id.background).layoutParams.let {
            // The background's params must be MarginLayoutParams, or this cast throws.
            val marginLayoutParams = it as ViewGroup.MarginLayoutParams
            // Negative limit: the background may slide up until only the toolbar's height of it
            // remains.
            val minMargin = fragment.requireView().findViewById<Toolbar>(R.id.toolbar).height -
                    fragment.requireView().findViewById<AppCompatImageView>(R.id.background).height
            // Example: with a toolbar 150 tall and a background 600 tall, minMargin is -450. An
            // offset of -500 sets the margin to -450, while -300 is used as it is.
            if (topMargin < minMargin) {
                marginLayoutParams.topMargin = minMargin
            } else {
                marginLayoutParams.topMargin = topMargin
            }
            // Assigning the params again requests a layout pass, which is what makes the changed
            // margin take effect.
            fragment.requireView().findViewById<AppCompatImageView>(R.id.background).layoutParams = marginLayoutParams
            // The same params object is given to both views so the color layer tracks the image.
            fragment.requireView().findViewById<AnnoyingBackground>(R.id.backgroundColor).layoutParams = marginLayoutParams
        }
        // Compares with the literal text "null", not with a null reference.
        if (fragment.getPreviewMode != "null") {
            // The floating sort bar takes over once the label row has scrolled under the toolbar
            if (fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).visibility != View.VISIBLE && fragment.requireView().findViewById<RelativeLayout>(R.id.labelLayout).top + dp2px(8F) <= abs(topMargin)) {
                // The floating bar is shown only when a theme color exists; otherwise it stays
                // hidden.
                fragment.getCoterieDetail?.space?.theme_color?.let { tc ->
                    fragment.clickedTabPositions.add(fragment.requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).currentItem)
                    // bindPager ties the floating bar to the same pager the inline bar drives, so
                    // tab taps on either bar change the same pages.
                    fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).apply {
                        visibility = View.VISIBLE
                        background = fragment.createThemeBackground(tc.covert())
                        bindPager(fragment.requireView().findViewById<TopicViewPager>(R.id.feedsViewPager), fragment)
                        // Copies the tab and sort selection from the inline bar so switching bars
                        // keeps the user's choice.
                        selectSort(
                            fragment.requireView().findViewById<DESView>(R.id.desView).tabPos,
                            fragment.requireView().findViewById<DESView>(R.id.desView).selectedPos
                        )
                    }
                }
            } else if (fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).visibility == View.VISIBLE && fragment.requireView().findViewById<RelativeLayout>(R.id.labelLayout).top + dp2px(8F) > abs(topMargin)) {
                // Each branch tests both visibility and the opposite side of the same threshold,
                // so at most one of them fires. Nothing changes while the bar's visibility already
                // matches the scroll position.
                fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).visibility = View.GONE
                // The inline bar is bound to the pager again before it takes over, then given the
                // floating bar's tab and sort so the selection carries back.
                fragment.requireView().findViewById<DESView>(R.id.desView).setupWithListener(
                    fragment.requireView().findViewById<TopicViewPager>(R.id.feedsViewPager),
                    fragment
                )
                fragment.requireView().findViewById<DESView>(R.id.desView).selectTab(
                    fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).tabPos,
                    fragment.requireView().findViewById<FloatDESView>(R.id.floatDesView).selectedPos
                )
                // Positions recorded while the floating bar was shown are dropped when it hides.
                fragment.clickedTabPositions.clear()
                val fragmentAdapter = fragment.requireView().findViewById<TopicViewPager>(R.id.feedsViewPager).adapter
                // Only a FeedPagerAdapter can report its current page; with any other adapter the
                // reset of the other pages is skipped.
                if (fragmentAdapter != null && fragmentAdapter is FeedPagerAdapter) {
                    val currentFragment = fragmentAdapter.getFragment()
                    if (currentFragment != null && currentFragment is TopicsFragment) {
                        // Every TopicsFragment child of the preview fragment is checked, not only
                        // pager pages. The page in view is matched by identity, because
                        // Fragment.equals compares references.
                        val childFragments = fragment.childFragmentManager.fragments
                        for (childFragment in childFragments) {
                            // Other topic pages are reset to the top; the page in view keeps its
                            // scroll position.
                            if (childFragment is TopicsFragment && childFragment != currentFragment) {
                                childFragment.scrollToTop()
                            }
                        }
                    }
                }
            }
        }
        // Forwards the raw, unclamped offset to the fragment.
        fragment.dispatchOuterScroll(0, topMargin)
    }

    override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarStateChangeListener.State) {
        // Stored on every state change, so the fragment always holds the bar's latest state.
        fragment.appBarState = state
        // A refresh requested while collapsed waits until the bar is fully expanded.
        if (fragment.isPendingRefresh && state == AppBarStateChangeListener.State.EXPANDED) {
            // The coroutine runs in the fragment's lifecycle scope, so the delay and the refresh
            // are dropped if the fragment is destroyed first. Two EXPANDED reports within the
            // delay each launch one, since the flag is cleared only at the end.
            fragment.lifecycleScope.launch {
                // Short pause after expansion before the refresh starts.
                delay(50)
                // Looked up after the delay, so the fragment's view must still exist then, or
                // requireView throws.
                val refresh = fragment.requireView().findViewById<AnnoyingRefresh>(R.id.refresh)
                LoadingHelper.startRefreshing(
                    refresh,
                    fragment.lifecycleScope
                )
                // Cleared only after the refresh starts, so a cancelled coroutine leaves the
                // request pending.
                fragment.isPendingRefresh = false
            }
        }
    }
}
