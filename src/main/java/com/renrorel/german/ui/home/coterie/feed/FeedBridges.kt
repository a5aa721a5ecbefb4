/*
 * Gives the feed screens stable names for members of the list adapter, share models, widgets, time
 * formatting and live-entry data. Almost every declaration forwards to one member or constructor.
 * A few add a step: the image ShareData lets type default to shareTo and shareImage default to
 * image, so ShareData(shareTo = "x", shareType = t) sends "x" as the target. formatDayLabel
 * multiplies seconds by 1000 before truncating, so 1.5 becomes 1500 ms. The floating sort bar
 * receives mutable copies of its lists, and hasShown returns false for a null live id without
 * asking the store.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareImage
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.widget.loading.AnnoyingBackground
import android.view.View
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.widget.ImageGragView
import com.renrorel.german.widget.PreImage
import com.renrorel.german.model.Topic
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.model.Division
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.model.Error
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import androidx.viewpager.widget.ViewPager
import com.renrorel.german.model.Label
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Role
import com.renrorel.german.proxy.ShareCoterie
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.store.MinimizedLiveStore
import com.renrorel.german.ui.home.coterie.live.LiveViewModel
import com.renrorel.german.ui.home.coterie.live.data.LiveEntryResponse
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.werb.library.MoreAdapter

/*
 * The names the feed screens call for members of the list adapter.
 */

/** The adapter's rows. */
fun MoreAdapter.getItems(): MutableList<Any> = list

/** Redraws the row showing [item], if the adapter has it. */
fun MoreAdapter.updateItem(item: Any) {
    // indexOf compares with equals, so when equal rows repeat only the first one is redrawn.
    val index = list.indexOf(item)
    // An item not in the list gives -1, and then nothing is notified.
    if (index != -1) {
        // Rebinds only that row instead of refreshing the whole list.
        notifyItemChanged(index)
    }
}

/**
 * An image share in the form the QR-code and long-picture screens write: the target as [shareTo]
 * (or [type]) and the image as [image] (or [shareImage]).
 */
fun ShareData(
    shareTo: String = "",
    shareType: String,
    image: ShareImage? = null,
    type: String = shareTo,
    shareImage: ShareImage? = image
): ShareData = ShareData(shareTo = type, shareType = shareType, longImagePath = shareImage)

/** The image file at [imagePath] to share. */
fun ShareImage(imagePath: String): ShareImage = ShareImage(longImagePath = imagePath)

/** The colour layer of the header background. */
val AnnoyingBackground.bgColor: AppCompatImageView get() = getBgColor()

/** The photo the preview image shows. */
val PreImage.photoViewBean: PhotoPreViewBean? get() = getPhotoViewBean()

/** The view the drag-to-close layout moves. */
fun ImageGragView.setTargetView(view: View) = setDraggerView(view)

/** Whether the topic is listed under the space's whole-feed label. */
var Topic.wholeLabel: Boolean
    get() = isWholeLabel
    set(value) { isWholeLabel = value }

/** A divider row; [visibility] draws its line. */
fun Division(color: Int?, height: Int?, visibility: Boolean): Division = Division(color, height, line = visibility)

/** The day label of a server time in seconds. */
fun TimeFormatUtils.formatDayLabel(timeSeconds: Double): String = formatDayLabel((timeSeconds * 1000).toLong())

/** The error body the server answered with. */
val ServerThrowable.errorResponse: Error get() = error

/**
 * Reloads the feed page from its first page. An extension outside the page's own package, so that
 * inside TopicsFragment `refresh` stays its pull-to-refresh view.
 */
fun TopicsFragment.refresh() = onRefresh2()

/** The sort key the bar has selected. */
fun DESView.getSelectedKey(): String = selectedKey

/** The sort key the floating bar has selected. */
fun FloatDESView.getSelectedKey(): String = selectedKey

/** The tab the bar has selected. */
fun DESView.getTabPos(): Int = tabPos

/** Binds the sort bar to the pager with the labels, starting on the sort [position]. */
fun DESView.setupWithViewPager(
    viewPager: ViewPager,
    labels: List<Label>,
    click: Boolean,
    listener: DESView.SortChangeListener,
    position: Int,
    sort: List<SortPattern>
) = setupWithLabels(viewPager, labels, click, listener, position, sort)

/** Binds the floating sort bar to the pager with the labels, starting on the sort [position]. */
fun FloatDESView.setupWithViewPager(
    viewPager: ViewPager,
    labels: List<Label>,
    click: Boolean,
    listener: FloatDESView.OnSortChangeListener,
    position: Int,
    sort: List<SortPattern>
) = setup(viewPager, labels.toMutableList(), click, listener, position, sort.toMutableList())

/** The share of the space [space], with [image] as the thumbnail. */
fun ShareCoterie(space: Coterie, image: ByteArray?): ShareCoterie = ShareCoterie(space, thumb = image)

/** A label row of the preview made on the spot (not from the server): [name] under the role [role]. */
fun Label(name: String, type_name: String, role: Role, clicks: Int): Label = Label("", name, role, 0)

/** The live data of the space's live entry (the preview's name). */
val LiveViewModel.liveEntry: MutableLiveData<LiveEntryResponse> get() = liveEntryData

/** Whether the space shows its live entry. */
val LiveEntryResponse.showEntry: Boolean get() = showListIcon

/** The live the entry shows, if any. */
val LiveEntryResponse.live: Public? get() = cardInfo

/** The broadcast state of the live (2 and 4 are on air). */
val Public.status: Int get() = broadcastStatus

/** Whether the live card was minimized (shown and put away) before. */
fun MinimizedLiveStore.hasShown(liveId: String?): Boolean = liveId != null && isMinimizedLive(liveId)
