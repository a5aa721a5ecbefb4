/*
 * Top-level extensions that give other classes' members the names the editor screens call them by.
 * Each one reads, writes or forwards to a single member without checks. Pairs such as url and
 * link, or title and text, therefore share one LinkData field.
 */
package com.renrorel.german.ui.editor

import android.content.Intent
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.ui.base.AppBaseActivity
import java.util.Date
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.ui.editor.impl.EditorBase
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.viewModel.MallViewModel
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.model.Error
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.media.audio.AudioRecordDialog
import com.renrorel.german.widget.FlowLayoutManager
import com.renrorel.german.widget.card.CheckVoteCompleteEvent
import com.renrorel.german.widget.RecycleScrollView
import com.renrorel.german.widget.dialog.DSLEditDialog
import com.renrorel.german.model.AttachmentVideo
import com.werb.library.MoreAdapter

/*
 * The names the editor screens of this package use for members of other classes (the same
 * members under the callers' names).
 */

/** A link's address, text, picture and description under the names the editors' html uses. */
var LinkData.url: String
    get() = linkUrl
    set(value) { linkUrl = value }

/**
 * A read-only twin of title; both return linkTitle.
 */
val LinkData.text: String? get() = linkTitle

var LinkData.title: String?
    get() = linkTitle
    set(value) { linkTitle = value }

/**
 * image and cover both read linkImageUrl, but only cover can set it.
 */
val LinkData.image: String? get() = linkImageUrl

var LinkData.desc: String?
    get() = linkDesc
    set(value) { linkDesc = value }

/** A link the link screen returned: its address and its text. */
fun LinkData(url: String, desc: String?): LinkData = LinkData(linkUrl = url, linkTitle = desc)

/** The "add label" cell shows how many labels are chosen. */
fun AddLabelModel.updateSelectedCount(count: Int) {
    // This only stores the count; nothing here redraws the cell.
    labelCount = count
}

/** Rows shown before the label flow scrolls (5.5 shows half of the next row). */
fun FlowLayoutManager.maxLines(rows: Float) = setRowThreshold(rows)

fun DSLEditDialog.setTitle(text: String) {
    title = text
}

/** An audio file picked on the record dialog's request comes back here. */
fun AudioRecordDialog.handleResult(data: Intent?) = handlePickedAudio(data)

/** The draft's columns under the getter names the draft observer reads them by. */
fun DraftTopic.getContent(): String = content

/**
 * Each draft getter returns its stored column as it is, with no parsing.
 */
fun DraftTopic.getTags(): String = tags

fun DraftTopic.getAttachments(): String = attachments

fun DraftTopic.getVote(): String = vote

fun DraftTopic.getTitle(): String = title

/** The editor model's live data under the names the editor screens read them by. */
fun EditorBase.getLabelLiveData(): MutableLiveData<Label>? = labelLiveData()

/**
 * The return types are nullable, so callers must use ?. before observing.
 */
fun EditorBase.getTitleLiveData(): MutableLiveData<String>? = draftTitleLiveData()

fun EditorBase.getCoterieLiveData(): MutableLiveData<Coterie>? = coterieLiveData()

/** The goods a pasted link was parsed to. */
fun MallViewModel.getGoodsInfo(): MutableLiveData<GoodsInfo?> = goodsInfo

/**
 * The same live data as getCoterieLiveData under a second name; both return coterieLiveData().
 */
fun EditorBase.coterieData(): MutableLiveData<Coterie>? = coterieLiveData()

/**
 * Returns topicTitleLiveData, while getTitleLiveData returns draftTitleLiveData.
 */
fun EditorBase.topicTitleData(): MutableLiveData<String>? = topicTitleLiveData()

/** A video of a topic body shown in the detail screen. */
var AttachmentVideo.detail: Boolean
    get() = isDetail
    set(value) { isDetail = value }

/** Scrolls the editor to its end (after a draft's title and content were filled in). */
fun RecycleScrollView.scrollToEnd() {
    // Posting runs the scroll later on the view's message queue, after the current work, such as
    // filling in content, has finished.
    post { fullScroll(android.view.View.FOCUS_DOWN) }
}

var LinkData.link: String
    get() = linkUrl
    set(value) { linkUrl = value }

var LinkData.cover: String?
    get() = linkImageUrl
    set(value) { linkImageUrl = value }

/** The page address a parsed video was found on (the one a video card links to). */
val ParseHtmlVideoResponse.url: String get() = getSaveUrl()

/** A server error's body (the error the server answered with). */
val ServerThrowable.response: Error get() = error

/* The label row's adapter under the list names the punch theme editor uses. */
val MoreAdapter.items: MutableList<Any> get() = list

/**
 * Index-based forwards; positions go to MoreAdapter unchanged.
 */
fun MoreAdapter.getItem(position: Int): Any = getData(position)

fun MoreAdapter.addItem(item: Any) = loadData(item)

fun MoreAdapter.insertItem(position: Int, item: Any) = loadData(position, item)

fun MoreAdapter.removeItem(position: Int) = removeData(position)

/** The remark a punch score editor changes (empty for a new score). */
val TypeEditorExtModel.editId: String get() = remark_id ?: ""

/** The member who wrote a remark. */
val RemarkModel.user: UserInfo? get() = author

/* The date forms the punch editors call in receiver form (TimeFormatUtils has the plain ones). */
fun Date.formatDateYmd(): String = TimeFormatUtils.formatDateYmd(this)

fun Long.formatYmdDash(): String = TimeFormatUtils.formatYmdDash(this)

fun Double.formatRemainingDuration(): String = TimeFormatUtils.formatRemainingDuration(this)

/** The typed length an option row reports. */
val CheckVoteCompleteEvent.count: Int get() = length
