/*
 * Gives the area feed screen the call shapes it uses for shared pieces, each forwarding to a
 * member with a different name or argument order. The FeedPageParam form renames sortPatternKey to
 * sortKey and isFilter to hasViewPermission. Both sort bar setups always pass true as their third
 * argument, and the floating bar gets new mutable copies of the labels and sort patterns, so its
 * edits do not reach the caller's lists. addPunch only asks the adapter to redraw a row and
 * changes no data.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.graphics.drawable.Drawable
import androidx.viewpager.widget.ViewPager
import com.renrorel.german.model.Label
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.werb.library.MoreAdapter
import com.renrorel.german.model.Notice
import com.renrorel.german.model.Notices
import com.renrorel.german.model.UploadProgress

/*
 * The call forms the area feed screen uses for the feed's shared pieces.
 */

/** The page parameters of a feed: [sortPatternKey] is the sort key; [isFilter] false marks a feed without view permission. */
fun FeedPageParam(
    identifier: String,
    partitionId: String? = null,
    tabPos: Int = 0,
    sortPatternKey: String,
    isFilter: Boolean = true
): FeedPageParam =
    FeedPageParam(identifier, partitionId = partitionId, tabPos = tabPos, sortKey = sortPatternKey, hasViewPermission = isFilter)

/** Binds the sort bar to the pager with the labels, starting on the sort [selectLabelPos]. */
fun DESView.setupWithLabels(
    viewPager: ViewPager,
    labels: List<Label>,
    listener: DESView.SortChangeListener,
    selectLabelPos: Int,
    sortPatterns: List<SortPattern>
) = setupWithLabels(viewPager, labels, true, listener, selectLabelPos, sortPatterns)

/** Binds the floating sort bar to the pager with the labels, starting on the sort [selectLabelPos]. */
fun FloatDESView.setup(
    viewPager: ViewPager,
    labels: List<Label>,
    listener: FloatDESView.OnSortChangeListener,
    selectLabelPos: Int,
    sortPatterns: List<SortPattern>
) = setup(viewPager, labels.toMutableList(), true, listener, selectLabelPos, sortPatterns.toMutableList())

/** A left-to-right gradient of the theme colours. */
fun AppBaseActivity.createGradientDrawable(colors: IntArray): Drawable = createGradientBackground(colors)

/** Binds the floating sort bar to the pager (its tabs follow the pages). */
fun FloatDESView.bindViewPager(viewPager: ViewPager, listener: FloatDESView.OnSortChangeListener) = bindPager(viewPager, listener)

/** Selects the tab [tabPos] and the sort [sortPos], as the other sort bar shows them. */
fun FloatDESView.restoreState(tabPos: Int, sortPos: Int) = selectSort(tabPos, sortPos)

/** Binds the sort bar to the pager (its tabs follow the pages). */
fun DESView.bindViewPager(viewPager: ViewPager, listener: DESView.SortChangeListener) = setupWithListener(viewPager, listener)

/** Selects the tab [tabPos] and the sort [sortPos], as the other sort bar shows them. */
fun DESView.restoreState(tabPos: Int, sortPos: Int) = selectTab(tabPos, sortPos)

/** An upload progress row at [progress] percent. */
fun UploadProgress(uploadSucceed: Boolean = true, progress: Int): UploadProgress =
    UploadProgress(uploadSucceed, uploadProgress = progress)

/** The notice topics of the header row (a mutable list: the header edits it in place). */
@Suppress("UNCHECKED_CAST")
val Notices.items: MutableList<Notice> get() = notices as MutableList<Notice>

/** After a punch [topic] is published: redraws the header's punch card of the topic's activity. */
fun MoreAdapter.addPunch(topic: Topic) {
    // Only the first SpaceActivity whose id equals the topic's activity_id counts; for example,
    // rows [Notices, SpaceActivity a1, UploadProgress] with activity_id a1 give index 1.
    val index = list.indexOfFirst { it is SpaceActivity && it.id == topic.activity_id }
    // indexOfFirst returns -1 when the header holds no such activity, and then nothing is redrawn.
    if (index != -1) {
        // Rebinds just that row, so the card redraws from the data it already holds.
        notifyItemChanged(index)
    }
}
