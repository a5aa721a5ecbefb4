/*
 * Top-level extension aliases that give the dialogs their own names for members of
 * QuickComViewModel, ToTaViewModel, PermissionsViewModel and a few models, stores and views. Each
 * forwards to one member and keeps no state. Several names reach the same LiveData, so a write
 * through one is seen through the others. All are internal, so only this module sees them.
 */
package com.renrorel.german.widget.dialog

import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.MyWalletResponse
import com.renrorel.german.extension.dp2px as dpToPx
import com.renrorel.german.extension.shapeBg
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.model.vo.PayDialogInfo
import com.renrorel.german.network.req.LabelRepository
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.login.ChooseCountryCodeActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.ToTaViewModel
import io.reactivex.disposables.Disposable

/*
 * The names the comment and tip dialogs (QuickCommentDialog, ToTaDialog, InputDialog) use for the
 * members of their shared view models. The draft of a comment is the comment view model's
 * formatted text and file; its `submitting` state turns true when a comment or tip was sent.
 */

internal val QuickComViewModel.cachedText: MutableLiveData<SpannableString> get() = formattedText

/**
 * Ends in setFormattedText, as setCommentText does, so the cached draft and the comment text are
 * one value.
 */
internal fun QuickComViewModel.cacheText(text: SpannableString) = setFormattedText(text)

/**
 * The same fileData LiveData that fileDataLiveData returns.
 */
internal val QuickComViewModel.cachedImage: MutableLiveData<FileData> get() = fileData

internal fun QuickComViewModel.cacheImage(data: FileData?) = setFileData(data)

internal fun QuickComViewModel.commentTextLiveData(): MutableLiveData<SpannableString> = formattedText

internal fun QuickComViewModel.setCommentText(text: SpannableString) = setFormattedText(text)

internal fun QuickComViewModel.fileDataLiveData(): MutableLiveData<FileData> = fileData

/** The draft as the HTML the server takes. */
internal fun QuickComViewModel.getInputText(): String = toHtmlContent()

/**
 * Both sendSuccess properties are the view models' submitting LiveData, not a separate success
 * flag.
 */
internal val QuickComViewModel.sendSuccess: MutableLiveData<Boolean> get() = submitting

/**
 * The post's Disposable is returned so the caller can dispose it.
 */
internal fun QuickComViewModel.sendComment(identifier: String, topic: Topic, commentText: String, data: FileData?): Disposable =
    postTopicComment(identifier, topic, commentText, data)

internal fun QuickComViewModel.sendReply(
    identifier: String,
    comment: CommentReply,
    commentText: String,
    data: FileData?,
    topicId: String?
): Disposable = postReplyComment(identifier, comment, commentText, data, topicId)

internal val ToTaViewModel.sendSuccess: MutableLiveData<Boolean> get() = submitting

internal fun ToTaViewModel.successLiveData(): MutableLiveData<Boolean> = submitting

internal fun ToTaViewModel.amountLiveData(): MutableLiveData<String> = tipAmount

/**
 * Reading may give null, but writing null stores "0", so the tip amount is never set to null
 * through this property.
 */
internal var ToTaViewModel.amount: String?
    get() = tipAmount.value
    set(value) = setTipAmount(value ?: "0")

/**
 * Writes the same submitting state that sendSuccess and successLiveData expose, so their observers
 * see the change.
 */
internal fun ToTaViewModel.setPaying(paying: Boolean) = setSubmitting(paying)

/**
 * Token and currency arrive as strings, together with an optional message and file, and the
 * request's Disposable is returned.
 */
internal fun ToTaViewModel.toTaToTopic(
    identifier: String,
    topic: Topic,
    token: String,
    currency: String,
    message: String?,
    data: FileData?
): Disposable = sendTopicTip(identifier, topic, token, currency, message, data)

internal fun ToTaViewModel.toTaToComment(
    identifier: String,
    comment: CommentReply,
    token: String,
    currency: String,
    message: String?,
    data: FileData?
): Disposable = sendCommentTip(identifier, comment, token, currency, message, data)

/**
 * LiveData hands its latest value to a new observer, so this can be observed before or after
 * loadPermissions.
 */
internal fun PermissionsViewModel.permissionResult(): MutableLiveData<GetPermissionByNameResponse> = permissionResult

/** Loads whether the member may comment in the coterie (or its partition) into [permissionResult]. */
internal fun PermissionsViewModel.loadPermissions(identifier: String, partitionId: String?) =
    checkPartitionPermission(identifier, partitionId)

/**
 * Changes the PayDialogInfo in place, so every holder of that object sees the new price.
 */
internal fun PayDialogInfo.setPrice(price: Int) {
    this.price = price
}

internal fun Topic.getAuthor() = author

internal fun QuickCommentDialog.setEditing(editing: Boolean) {
    isEditing = editing
}

/** The permission names checked for a topic's menu in the given scope ("area" or "coterie"). */
internal fun Permissions.Companion.fromScope(scope: String): Array<String> = getPermissionNames(scope)

/**
 * Turns the isOpenArea() functions of Topic and CoterieDetailResponse into properties.
 */
internal val Topic.isOpenArea: Boolean get() = isOpenArea()

internal val CoterieDetailResponse.isOpenArea: Boolean get() = isOpenArea()

/** The labels pinned in a partition (a space with areas recommends these). */
internal fun LabelRepository.areaLabels(identifier: String, partitionId: String?) = getPartitionLabels(identifier, partitionId)

internal fun SessionStore.setMarkPopHintShown(shown: Boolean) {
    shownMarkPopHint = shown
}

/**
 * The import alias dpToPx keeps the imported dp2px apart from this extension of the same name.
 */
internal fun Float.dp2px(): Int = dpToPx(this)

/** The country chooser, under the name the phone dialogs open it by. */
internal val ChooseCountryCodeActivity.Companion.countryPicker: ChooseCountryCodeActivity.Companion get() = this

/** The dialing code of a chosen country. */
internal val ChooseCountryCodeActivity.Companion.Country.countryCode: String get() = code

/**
 * The Int radius is widened to Float for shapeBg.
 */
internal fun View.setCornerBackground(radius: Int, color: Int) = shapeBg(radius.toFloat(), color)

/** A background running through [colors] in the given direction. */
internal fun View.setGradientBackground(colors: IntArray, shapeOrientation: GradientDrawable.Orientation) {
    // Replaces any existing background. Colours run in array order along the orientation, so
    // TOP_BOTTOM puts colors[0] at the top.
    background = GradientDrawable(shapeOrientation, colors)
}

internal val MyWalletResponse.withdrawableBalance: Double get() = withdrawable_balance
