/*
 * Gives the space settings screens the names they call for members that are declared elsewhere
 * under other names. Most entries pass straight through to the real property or method. The
 * request helpers build a CoterieRepository call, subscribe to it and tie the subscription to the
 * view model with autoDispose. In those helpers, success callbacks on Completable-style requests
 * run in the completion callback. Where a helper passes an empty error callback, a failed request
 * calls none of its callbacks.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.net.Uri
import androidx.appcompat.widget.SwitchCompat
import com.calnonex.koala.request.BaseRequest
import com.renrorel.german.R
import com.renrorel.german.api.request.AreaLabelSet
import com.renrorel.german.api.request.AreaOwnerPinnedLabel
import com.renrorel.german.api.request.AreaRecordPinnedLabel
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.C2CChatResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.Member
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.im.presentation.model.IMVipCardCoterie as ImVipCardCoterie
import com.renrorel.german.im.presentation.model.VipCardMessage as ImVipCardMessage
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelConfig as ModelLabelConfig
import com.renrorel.german.model.SettingItemEdit
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.network.autoDispose
import com.renrorel.german.network.req.LabelRepository
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CoterieRepository
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.ui.im.C2CChatViewModel
import com.renrorel.german.ui.login.CropImageActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.SearchKeyWordEvent
import com.renrorel.german.widget.dialog.VipPayDialog
import com.werb.library.MoreAdapter
import java.io.File
import com.renrorel.german.utils.showDialog
import com.renrorel.german.utils.getUriForFile as uriForFile

/*
 * The names the space setting screens use for members that exist under other names.
 */

/** Intent key of the space identifier. */
internal fun KeyConstants.KeyHolder.keyIdentifier() = identifierKey

/** Preference key of the membership fee type last picked on the cost duration screen ("period" / "deadline"). */
internal fun AppConfig.CoterieUtils.keyFeeType() = "fee_type"

/** Membership fee fields under their camel-case names. */
internal var Coterie.Companion.Fee.expireAt: Long
    get() = expire_at
    set(value) { expire_at = value }
/**
 * Get and set pass straight to available_at, so setting this changes the Fee object itself, like
 * expireAt.
 */
internal var Coterie.Companion.Fee.availableAt: Long
    get() = available_at
    set(value) { available_at = value }
/**
 * Writes go straight to refund_hours on the same Fee.
 */
internal var Coterie.Companion.Fee.refundHours: Int
    get() = refund_hours
    set(value) { refund_hours = value }
/**
 * Read-only; there is no setter for refund.
 */
internal val Coterie.Companion.Fee.refundable: Boolean get() = refund

/** Setting rows: enabled state. */
internal var SettingItemEdit.enable: Boolean
    get() = isEnable
    set(value) { isEnable = value }
/**
 * Same pass-through of isEnable as the edit row above.
 */
internal var SettingItemRight.enable: Boolean
    get() = isEnable
    set(value) { isEnable = value }
/**
 * Same pass-through of isEnable for switch rows.
 */
internal var SettingItemSwitch.enable: Boolean
    get() = isEnable
    set(value) { isEnable = value }

/** The switch of a setting switch row. */
internal val CoterieSettingSwitchHolder.switchTab: SwitchCompat
    get() = containerView.findViewById(R.id.switchTab)

/** Paging of the list screens: the base's load-more listener. */
internal fun AppBaseActivity.getLoadMoreListener() = loadMoreListener

/**
 * keyword and word() return the same keyWord field.
 */
internal val SearchKeyWordEvent.keyword: String get() = keyWord
/**
 * A function form of keyword, for callers that use a call.
 */
internal fun SearchKeyWordEvent.word(): String = keyWord

/** MoreAdapter list operations under the names the label lists use. */
internal fun MoreAdapter.items(): MutableList<Any> = list
/**
 * Returns the same list property as items().
 */
internal fun MoreAdapter.dataList(): MutableList<Any> = list
/**
 * Reads through getData at the given adapter position.
 */
internal fun MoreAdapter.itemAt(position: Int): Any = getData(position)
/**
 * Appends one item through loadData.
 */
internal fun MoreAdapter.addItem(data: Any) = loadData(data)
/**
 * Inserts at index through the two-argument loadData.
 */
internal fun MoreAdapter.insertItem(index: Int, data: Any) = loadData(index, data)
/**
 * Removes by adapter position through removeData.
 */
internal fun MoreAdapter.removeItem(position: Int) = removeData(position)

/** Area (partition) pinned labels. */
internal fun LabelRepository.areaSetOwner(identifier: String, id: String, body: AreaOwnerPinnedLabel) =
    updateOwnerPinnedLabel(identifier, id, body)
/**
 * Lists the members of the area's pinned label with that id.
 */
internal fun LabelRepository.areaLabelMember(identifier: String, id: String) = getPinnedLabelMembers(identifier, id)
/**
 * Records a pinned label order for the space.
 */
internal fun LabelRepository.createLabelOrder(identifier: String, body: AreaRecordPinnedLabel) =
    recordPinnedLabel(identifier, body)
/**
 * Sends the whole label set in one request.
 */
internal fun LabelRepository.areaLabelSet(labelSet: AreaLabelSet) = setLabels(labelSet)

/** A page of the space's members with a member filter (e.g. "admins"); onError hears a failed request. */
internal fun CoterieViewModel.getGroupUsers(
    identifier: String,
    page: Int,
    filter: String,
    onSuccess: (AllUserResponse) -> Unit,
    onError: () -> Unit
) {
    // The filter travels in the third argument, the same slot the other overload uses for order.
    // Sort, tid and the remaining argument are null.
    CoterieRepository().getCoterieUsers(identifier, page, filter, null, null, null)
        .subscribe({ onSuccess(it) }, { onError() })
        .autoDispose(this)
}

/** A page of the space's members (of the chat tid when given); onFailed hears a failed request. */
internal fun CoterieViewModel.getGroupUsers(
    identifier: String,
    page: Int,
    sort: String?,
    order: String,
    tid: String?,
    onSuccess: (AllUserResponse) -> Unit,
    onFailed: () -> Unit
) {
    // An empty order or tid is sent as null, so "" and null mean the same here. sort is passed as
    // given and may itself be null.
    CoterieRepository().getCoterieUsers(identifier, page, order.ifEmpty { null }, sort, null, tid?.ifEmpty { null })
        .subscribe({ onSuccess(it) }, { onFailed() })
        .autoDispose(this)
}

/** Takes the co-admin role from a member; success runs once the server accepted it. */
internal fun CoterieViewModel.removeCoAdmin(identifier: String, id: String, success: () -> Unit) {
    // Sends removeMember for id. success runs only on completion, and errors go to an empty
    // handler, so a failed request runs nothing.
    CoterieRepository().removeMember(identifier, id)
        .subscribe({}, {}, { success() })
        .autoDispose(this)
}

/** A content uri for a file of the app (the camera's output file). */
internal fun File.getUriForFile(): Uri? = uriForFile(this)

/** Sets who may preview the space ("all", "top10", else none); block runs once the server accepted it. */
internal fun CoterieOperationViewModel.submitPreview(identifier: String, preview: String?, block: () -> Unit) {
    // Only the preview argument is set; the other settings are passed as null. Errors are dropped,
    // so block runs only when the request completes.
    CoterieRepository().updateCoterieSettings(identifier, null, preview, null, null)
        .subscribe({}, {}, { block() })
        .autoDispose(this)
}

/** Sets the label options (must pick a pinned label, custom labels allowed); success hears whether it worked. */
internal fun CoterieOperationViewModel.updateSpaceOptions(
    identifier: String,
    must_pinned_label: Boolean? = null,
    allow_custom_label: Boolean? = null,
    success: (Boolean) -> Unit
) {
    // Options left null are passed as null in their slots. The callback hears false on error and
    // true on completion, so it runs exactly once per finished request.
    CoterieRepository().updateCoterieSettings(identifier, null, null, must_pinned_label, allow_custom_label)
        .subscribe({}, { success(false) }, { success(true) })
        .autoDispose(this)
}

/** A label row of the label settings list: themeColor colours its text, editable enables it, themeAvailable marks the
 *  "add" entry, defaultThemeColor tints its icon. */
internal fun LabelConfig(
    label: Label,
    editStatus: Boolean = false,
    themeColor: Int = 0,
    editable: Boolean = true,
    themeAvailable: Boolean = false,
    defaultThemeColor: Int? = null
): ModelLabelConfig = ModelLabelConfig(label, editStatus, themeColor, editable, themeAvailable, defaultThemeColor)

/** Checks a space permission of the current member; authorized runs when it is granted. */
internal fun PermissionsViewModel.requestPermission(
    identifier: String,
    permission: String,
    authorized: (GetPermissionByNameResponse) -> Unit
) = requirePermission(identifier, permission = permission, authorized = authorized)

/** Opens (or creates) the one-to-one chat with a member of the space. */
internal fun C2CChatViewModel.fetchChatById(
    identifier: String,
    userId: String,
    success: (C2CChatResponse) -> Unit
) = fetchChatById(identifier, userId, success)

/** The base's load-more listener under the name the user lists use. */
internal val AppBaseActivity.loadMoreScrollListener get() = loadMoreListener

/** A page of the space's members (keyword unused: the search goes through searchMembers). */
internal fun CoterieViewModel.allMembers(
    identifier: String,
    page: Int,
    keyword: String,
    success: (AllUserResponse) -> Unit,
    error: () -> Unit
) {
    // Sends no filter, sort or tid, so keyword never reaches the request.
    CoterieRepository().getCoterieUsers(identifier, page, null, null, null, null)
        .subscribe({ success(it) }, { error() })
        .autoDispose(this)
}

/** Members whose name matches value; success hears null when the search failed. */
internal fun CoterieViewModel.searchMembers(
    identifier: String,
    page: Int,
    perPage: String,
    value: String,
    success: (AllUserResponse?) -> Unit
) = searchUsers(identifier, page, perPage, value, null, success)

/** The space's detail (saved to the coterie cache first). */
internal fun CoterieViewModel.coterieDetail(identifier: String, success: (CoterieDetailResponse) -> Unit) =
    refreshDetail(identifier, success)

/** Hands the space over to a member; error runs when the request failed. */
internal fun CoterieOperationViewModel.transferSpace(identifier: String, id: String, success: () -> Unit, error: () -> Unit) {
    // error runs on failure and success on completion, so exactly one of them runs.
    CoterieRepository().transferSpace(identifier, id)
        .subscribe({}, { error() }, { success() })
        .autoDispose(this)
}

/** The member (vip) screen's view model, dialog and card under the names it uses. */
internal fun VipViewModel.getVipDetailData() = vipDetailData
/**
 * Like getVipDetailData, this returns the view model's field itself.
 */
internal fun VipViewModel.getBuyResultData() = buyResultData
/**
 * A plain read of vipExpired.
 */
internal fun Member.getVipExpired(): Long = vipExpired
/**
 * The dialog keeps the space id in coterieId; identifier reads and writes that field.
 */
internal var VipPayDialog.identifier: String
    get() = coterieId
    set(value) { coterieId = value }
/**
 * The vip id is stored in the dialog's userId field.
 */
internal fun VipPayDialog.setVipId(vipId: String) {
    // userId now holds the vip id.
    userId = vipId
}
/**
 * Stored in the dialog's refundable field.
 */
internal fun VipPayDialog.setSupportRefund(supportRefund: Boolean) {
    // refundable now holds supportRefund.
    refundable = supportRefund
}
/**
 * Delegates to showVipDetail with the same arguments.
 */
internal fun TopicDetailRecyclerView.bindDetail(
    detail: VipDetail,
    coterie: Coterie
) = showVipDetail(detail, coterie)
/**
 * Arguments map across names: coterieId becomes id, vipId becomes identifier, coterieName becomes
 * name and coterieIcon becomes avatarUrl.
 */
internal fun IMVipCardCoterie(coterieId: String, vipId: String, coterieName: String, coterieIcon: String) =
    ImVipCardCoterie(
        id = coterieId, identifier = vipId, name = coterieName, avatarUrl = coterieIcon)
/**
 * The card message carries the space in its circle field.
 */
internal fun VipCardMessage(coterie: ImVipCardCoterie) =
    ImVipCardMessage(circle = coterie)

/** The crop screen's second crop mode (the space background). */
internal fun CropImageActivity.Companion.getModeSecond() = modeSecond

/** The base screen's scroll listener (loads more at the end of a list). */
internal val AppBaseActivity.scrollListener get() = loadMoreListener

/** Registers a holder class (its @LayoutID layout) with values injected into its @MoreInject fields. */
internal fun MoreAdapter.register(clazz: Class<out com.werb.library.MoreViewHolder<*>>, params: Map<String, Any>) =
    register(clazz, null, params)

/** The object a Koala request sends as its JSON body. */
internal fun BaseRequest.AddObject(body: Any) {
    // Replaces whatever body object the request held.
    obj = body
}

/** Renders a stored description (body and attachments) into the editor. */
internal fun com.renrorel.german.ui.editor.TopicHtmlParser.load(
    act: AbsEditorActivity,
    editor: com.renrorel.german.ui.editor.main.KoalaRichEditorView,
    body: String?,
    attachments: com.renrorel.german.model.Att?,
    suggestedLabels: MutableList<Label>?,
    label: Label?
) = renderBody(act, editor, body, attachments, suggestedLabels, label)

/** Saves a space's detail to the cache. */
internal fun com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter.save(
    identifier: String,
    detail: CoterieDetailResponse
) = saveCoterieDetail(identifier, detail)

/** Sets one field of the space (e.g. its join question); error runs when the request failed. */
internal fun CoterieOperationViewModel.updateSpaceField(
    identifier: String,
    key: String,
    value: String,
    success: () -> Unit,
    error: () -> Unit
) {
    // One key and value per request. error runs on failure and success on completion.
    CoterieRepository().updateCoterieField(identifier, key, value)
        .subscribe({}, { error() }, { success() })
        .autoDispose(this)
}

/** The ask dialog's texts and confirm action in the form the description screen writes them. */
internal fun com.renrorel.german.widget.dialog.AskDialog.msg(text: String) {
    // Sets the dialog's message text.
    message = text
}
/**
 * sureClick takes the button text and the action to run on confirm.
 */
internal fun com.renrorel.german.widget.dialog.AskDialog.confirm(text: String, onClick: () -> Unit) = sureClick(text, onClick)
/**
 * Only the cancel button's text changes; no cancel action is set here.
 */
internal fun com.renrorel.german.widget.dialog.AskDialog.cancel(text: String) {
    // Sets the dialog's cancelText.
    cancelText = text
}

/** A request's server error message, shown as a dialog (requestId names the request). */
internal object ErrorHandleUtil {
    /**
     * requestId becomes the dialog's identifier argument, and null passes through as null.
     */
    fun handle(context: android.content.Context, message: String, requestId: String? = null) =
        context.showDialog(message, identifier = requestId)
}
