/*
 * Gives the live screens the member names they call, each mapped onto an existing member of
 * WebviewDialog, AudioFileSaver, ShareCommon, an Rx Subject, SessionStore, ListDialog,
 * MoreAdapter, the time and number formatters and the editor's label limit. Nearly all of them
 * forward the call unchanged. Only downloadImage and getUserId add logic, turning a missing value
 * into an early return or an empty string.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.proxy.share.ShareCommon
import com.renrorel.german.proxy.share.dispatch
import com.renrorel.german.ui.browser.WebviewDialog
import com.renrorel.german.utils.AudioFileSaver

/*
 * The live screens' names and call forms for members declared elsewhere.
 */

internal fun WebviewDialog.Companion.create() = newInstance()

internal fun WebviewDialog.setUrl(url: String) {
    this.url = url
}

internal fun WebviewDialog.setUrlCallback(callback: ((String) -> Unit)?) {
    urlCallback = callback
}

internal fun WebviewDialog.setCoterieId(coterieId: String?) {
    this.coterieId = coterieId
}

/** Saves the poster at [url] to the gallery; a missing url saves nothing. */
internal fun AudioFileSaver.downloadImage(url: String?) {
    // Example: downloadImage(null) returns before saveImage is reached, and a non-null url is
    // passed on unchanged.
    saveImage(url ?: return)
}

/** [dispatch] with the payload filled in a block on the ShareCommon itself. */
internal fun ShareCommon.dispatchWith(fill: ShareCommon.() -> Unit) = dispatch { it.fill() }

/** Pushes [value] to the hub's subscribers. */
internal fun <T> io.reactivex.subjects.Subject<T>.emit(value: T) = onNext(value)

/** The signed-in user's id, or "" when nobody is signed in. */
internal fun com.renrorel.german.store.SessionStore.getUserId(): String = user?.id ?: ""

/** The live list screens' view model. */
typealias LiveListViewModel = LiveViewModel

internal val com.renrorel.german.ui.browser.SuccessParams.isToPublic: Boolean get() = toPublic

/** A dialog title over the menu rows. */
internal fun com.renrorel.german.widget.dialog.ListDialog.addTitleItem(title: String?) = setTitle(title)

internal fun Long.formatLiveTime(): String = com.renrorel.german.extension.TimeFormatUtils.formatLiveTime(this)

internal fun Int.formatThousands(): String = com.renrorel.german.extension.formatThousands(this)

// The live editor's names for the label row's adapter operations.
internal fun com.werb.library.MoreAdapter.getItems(): List<Any> = list

internal fun com.werb.library.MoreAdapter.getItem(position: Int): Any = getData(position)

/**
 * addItem and insertItem map onto the two loadData overloads, one without a position and one with
 * it.
 */
internal fun com.werb.library.MoreAdapter.addItem(data: Any) = loadData(data)

internal fun com.werb.library.MoreAdapter.insertItem(index: Int, data: Any) = loadData(index, data)

/**
 * The position goes to removeData unchecked, so an out-of-range position behaves however
 * MoreAdapter's removeData does.
 */
internal fun com.werb.library.MoreAdapter.removeItem(position: Int) = removeData(position)

/** The most labels a post may carry. */
internal val com.renrorel.german.ui.editor.AbsEditorActivity.Companion.MAX_TAG_SIZE: Int get() = MAX_LABEL_COUNT
