/*
 * Thin adapters that give the deep-link router fixed call shapes over existing screen launchers,
 * view-model loaders and repositories; nothing is stored between calls, so they can run in any
 * order. startWithCoterie puts fromDeeplink into a fresh Bundle under
 * KeyConstants.IS_DEEP_LINK_LOGIN_SKIP. loadSubjectDetail throws away the loaded subject and runs
 * the same callback on success and on failure, so the caller cannot tell the two apart.
 * ParseSubject returns null when identifier or subjectMsgId is null or empty, and turns a null
 * timestamp into empty text: ("42", "7", null) gives ParseSubject("42", "", "", "7"). With no
 * inviter, the preview gets the four-letter text "null", not a null reference.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.po.Bill
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.coterie.detail.CommentDetailActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.me.MyBillActivity
import com.renrorel.german.ui.me.MyBillDetailActivity
import com.renrorel.german.ui.me.MyWalletActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ParseSubject

/*
 * The call shapes DeepLinkRouter uses for the home screen and the punch view model.
 */

/** The coterie's home opened from a deep link (it skips the login step of a link), on the [noticeType] tab. */
internal fun NewHomeActivity.Companion.startWithCoterie(
    act: Activity,
    coterie: Coterie?,
    noticeType: NewNoticeType? = null,
    fromDeeplink: Boolean
) = startWithCoterie(
    act, coterie, notifyType = noticeType,
    extras = Bundle().apply { putBoolean(KeyConstants.IS_DEEP_LINK_LOGIN_SKIP, fromDeeplink) }
)

/** Whether the member may take part in the coterie's punches; errors are ignored. */
internal fun PunchViewModel.getPermissionByName(identifier: String, callback: (GetPermissionByNameResponse) -> Unit) {
    // The request asks about the punch_card_participation permission for this identifier.
    // Schedulers are applied before the response handler unwraps the result, and the subscription
    // is disposed together with the view model. The error handler is empty, so on any failure
    // callback never runs and the caller gets no signal.
    CoterieRepository.checkPermission(identifier, permission = Permissions.punch_card_participation.name)
        .compose(RxTransformers.applySchedulers())
        .compose(RxTransformers.handleResponse<GetPermissionByNameResponse>(identifier))
        .subscribe({ callback(it) }, {})
        .bindToViewModel(this)
}

/**
 * The argument order stays as given (identifier, activityId, extraKey, success, failure); extraKey
 * may be null, and failureBlock receives no argument.
 */
internal fun PunchViewModel.getActivityWithFailure(
    identifier: String,
    activityId: String,
    extraKey: String?,
    successBlock: (SpaceActivity) -> Unit,
    failureBlock: () -> Unit
) = getActivityWithFailure(identifier, activityId, extraKey, successBlock, failureBlock)

/**
 * Loads the subject of a subject link (the link names no punch activity), then runs [callback],
 * also when it could not be loaded.
 */
internal fun PunchViewModel.loadSubjectDetail(identifier: String, subjectId: String, callback: () -> Unit) =
    getSubjectDetail(identifier, "", subjectId, failed = callback) { callback() }

/** A subject string "identifier:subjectId:timestamp" split by the router; null without its first two parts. */
internal fun ParseSubject(identifier: String?, subjectMsgId: String?, subjectTimestamp: String?): ParseSubject? =
    if (identifier.isNullOrEmpty() || subjectMsgId.isNullOrEmpty()) null
    else ParseSubject(identifier, "", subjectTimestamp ?: "", subjectMsgId)

/**
 * Each launch name forwards to that screen's companion start. The nullable activity is passed on
 * unchanged, so handling a null activity is left to start.
 */
internal fun MyBillActivity.Companion.launch(activity: Activity?) = start(activity)

internal fun MyWalletActivity.Companion.launch(activity: Activity?) = start(activity)

/**
 * The bill goes to the Launcher's start together with the activity.
 */
internal fun MyBillDetailActivity.Launcher.launch(activity: Activity?, bill: Bill) = start(activity, bill)

/**
 * The url may be null and reaches BrowserActivity.start as given.
 */
internal fun BrowserActivity.Companion.launch(context: Context, url: String?) = start(context, url)

/** The reply detail of a comment opened from a notification link (the comment carries its topic). */
internal fun CommentDetailActivity.Companion.launch(activity: Activity, comment: CommentReply, identifier: String, isTopic: Boolean) =
    launch(activity, comment, identifier, isFromNotify = isTopic)

/** The coterie's preview, with the member who invited by the link, if any. */
internal fun NewCoteriePreviewActivity.Companion.start(activity: Activity, response: CoterieDetailResponse, inviterId: String?) =
    start(activity, response, inviterId = inviterId ?: "null")

/** The upload state the editor stored for the coterie's topic (empty when none). */
internal fun TopicEditorRepository.getUploadTopic(identifier: String) = queryUploadTopic(identifier)

/**
 * Property form of the throwable's error, read again on every access.
 */
internal val ServerThrowable.errorResponse get() = error
