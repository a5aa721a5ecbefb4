/*
 * Gives existing members of the app the second names the punch screens call them by. Each
 * top-level function, extension function and extension property forwards straight to one member
 * under another name, with no logic beyond a fixed mapping of arguments. Extension properties that
 * have a getter and a setter read and write the same underlying property, so a screen that writes
 * isMyCalendarPage, myDakaDays or punchCount changes the wrapped object itself. The typealias
 * makes the unreleased-topics name the very same class as the history fragment, so both names
 * share one implementation.
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.shapeBg
import com.renrorel.german.utils.saveDir
import com.renrorel.german.AppContext
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.api.request.PunchCalendarDay
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.SubjectSortResolver
import com.renrorel.german.widget.card.SubjectRank
import com.werb.library.MoreAdapter
import com.renrorel.german.extension.addCalendarSubjectNote
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.widget.event.EventHub
import com.renrorel.german.model.PunchHeightItemTitle
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.network.autoDispose
import com.renrorel.german.network.repository.ActivityRepository
import com.renrorel.german.network.viewmodel.PunchViewModel

/*
 * The names the punch screens use for members that exist under other names.
 */

/** The permission names a screen checks (e.g. "punch_setting"). */
internal fun Permissions.Companion.ofNames(type: String): Array<String> = getPermissionNames(type)

/** A punch settings title row: its text, colour, size and line height. */
internal fun PunchHeightItemTitle(text: String, textColor: Int, textSize: Float, height: Int = 0) =
    PunchHeightItemTitle(title = text, color = textColor, size = textSize, lineHeight = height)

/** A settings row: status = editable, textColor colours its title. */
internal fun SettingItemNormal(title: String, status: Boolean = true, textColor: Int? = null) =
    SettingItemNormal(title, color = textColor, isEnable = status)

/** "2020-01-05..." as "2020年01月05日". */
internal fun String.convertDashToChinese(): String = TimeFormatUtils.convertDashToChinese(this)

/** The list screens' paging flag: the server has more pages. */
internal var AppBaseFragment.hasMore: Boolean
    get() = pullEnabled
    set(value) { pullEnabled = value }

/** The main thread's handler. */
internal fun AppContext.getHandler() = mainHandler()

/** Sends a value on an in-app channel (e.g. "html_loading": 0 stops the web video loaders). */
internal fun EventHub.update(channel: String, value: Any) = post(channel, value)

/** The punch calendar screen's calls under the names it uses. */
internal fun PunchViewModel.getSubject(identifier: String, activityId: String, subjectDate: String) =
    getSubjectsByDate(identifier, activityId, subjectDate)

/**
 * Unlike getCalendar below, this form carries an error callback, which receives the
 * ServerThrowable whose body the response property exposes.
 */
internal fun PunchViewModel.getCalendarInfo(
    identifier: String,
    activityId: String,
    userId: String,
    success: (PunchCalendarInfoResponse) -> Unit,
    error: (ServerThrowable) -> Unit
) = getPunchCalendarInfo(identifier, activityId, userId, success, error)

/**
 * No error callback is passed on here, so this caller learns nothing of a failed request through
 * what it passes in.
 */
internal fun PunchViewModel.getCalendar(
    identifier: String,
    time: String,
    activityId: String,
    userId: String,
    success: (PunchCalendarResponse) -> Unit
) = getPunchCalendar(identifier, time, activityId, userId, success)

/** The remaining punch chances of the day time (surplusType, surplusCount). */
internal fun PunchViewModel.getSurplusInfo(
    identifier: String,
    activityId: String,
    time: String,
    success: (PunchCalendarResponse) -> Unit
) = getPunchCalendarByTime(identifier, activityId, time, success)

/** A server error's body. */
internal val ServerThrowable.response get() = error

/** The calendar's punched days and day list under the names the calendar screen uses. */
internal var PunchCalendarResponse.myDakaDays: MutableList<String>
    get() = days
    set(value) { days = value }
/**
 * Read-only: the calendar screen can read the day list but has no setter to replace it.
 */
internal val PunchCalendarResponse.calendarDays: MutableList<PunchCalendarDay> get() = list
/**
 * Same name and mapping as the one on PunchCalendarInfoResponse below, so a screen can set the
 * flag on either response type the same way.
 */
internal var PunchCalendarResponse.isMyCalendarPage: Boolean
    get() = myCalendarPage
    set(value) { myCalendarPage = value }
/** Derived from surplusType and surplusCount (which the caller copies first); setting it keeps that value. */
internal var PunchCalendarResponse.surplusDescription: String
    get() = getSurplusDescription()
    set(value) {}
internal var PunchCalendarInfoResponse.isMyCalendarPage: Boolean
    get() = myCalendarPage
    set(value) { myCalendarPage = value }
/**
 * A plain function rather than a property, so callers write getDakaTotalCount() to read
 * dakaTotalCount.
 */
internal fun PunchCalendarInfoResponse.getDakaTotalCount() = dakaTotalCount

/** The note list's "mark as digest" hint. */
internal var Topic.isShowMarkPopHint: Boolean
    get() = showMarkPopHint
    set(value) { showMarkPopHint = value }

/** The sort of the notes list for its code (1 time, 2 score, 3 likes, else normal). */
internal fun SubjectSortResolver.resolve(code: Int) = fromCode(code)

/** The calendar's note list: the member's own notes and the others' check-ins. */
internal fun MoreAdapter.addSubjectNote(
    page: Int,
    response: SubjectNoteResponse,
    meRank: SubjectRank?,
    checkInRank: SubjectRank?,
    showCheckInRank: Boolean
) = addCalendarSubjectNote(page, response, meRank, checkInRank, showCheckInRank)

/** Responses of the API with the space's error handling (no toast when silent). */
internal fun <T> applyNetSchedulers(silent: Boolean, showLoading: Boolean) = handleResponse<T>(showToast = !silent)
/**
 * The receiver string is handed to handleResponse as its only argument, whereas the two-flag form
 * above sets showToast to the inverse of silent, so silent true gives showToast false.
 */
internal fun <T> String.applyNetSchedulers() = handleResponse<T>(this)

/** Checks a permission of the current member (in an area when partitionId is given). */
internal fun PermissionsViewModel.getPermissionByName(
    identifier: String,
    partitionId: String? = null,
    name: String,
    granted: (GetPermissionByNameResponse) -> Unit
) = requirePermission(identifier, partitionId, name, authorized = granted)

/** An empty list's placeholder: its icon and text. */
internal fun Empty(icon: Int, text: String?) = Empty(imgID = icon, emptyText = text)

/** The space the tip dialog / quick comment goes to. */
internal var com.renrorel.german.widget.dialog.ToTaDialog.identifier: String
    get() = targetId
    set(value) { targetId = value }
/**
 * Both dialogs are set through the same name, identifier, but here it writes coterieId, while on
 * ToTaDialog it writes targetId.
 */
internal var com.renrorel.german.widget.dialog.QuickCommentDialog.identifier: String
    get() = coterieId
    set(value) { coterieId = value }

/** Opens a topic's detail; scrollToComment goes straight to its comments. */
internal fun com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity.Companion.launchWithDefaults(
    act: android.app.Activity, identifier: String, topicId: String, scrollToComment: Boolean = false
) = launch(act, identifier, topicId, toComment = scrollToComment)

/** The unreleased topics of a punch: the history list without a subject status (it reads "0"). */
typealias PunchUnReleaseThemeFragment = PunchHistoryThemeFragment

/** Opens the editor for a new topic of the punch. */
internal fun com.renrorel.german.ui.editor.EditorPThemeActivity.Companion.launch(
    act: android.app.Activity,
    event: com.renrorel.german.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent? = null,
    extModel: com.renrorel.german.ui.editor.main.TypeEditorExtModel,
    coterie: com.renrorel.german.model.Coterie? = null
) = requestCreatePunchTheme(act, event, extModel, coterie)

/** A list's title row with its sort (subjectSort) and mode. */
internal fun SubjectRank(
    text: String,
    color: Int,
    subjectSort: com.renrorel.german.model.SubjectSort,
    subjectMode: com.renrorel.german.model.SubjectMode?
) = SubjectRank(text, color, sort = subjectSort, subjectMode = subjectMode)

/** The folder pictures are saved in. */
internal fun getExternalSaveDir(context: android.content.Context) = context.saveDir()

/** The share picture's header: the punch and the note's author. */
internal fun PunchShareHeaderModel(spaceActivity: com.renrorel.german.model.SpaceActivity?, author: com.renrorel.german.ui.login.UserInfo?) =
    com.renrorel.german.model.PunchShareHeaderModel(spaceActivity = spaceActivity, userInfo = author)

/** The share picture's footer: the space and the topic link's QR code. */
internal fun PunchShareFooterModel(coterie: com.renrorel.german.model.Coterie?, qrImage: android.graphics.Bitmap?) =
    com.renrorel.german.model.PunchShareFooterModel(coterie = coterie, bitmap = qrImage)

/** A rounded background of one colour (radius in px). */
internal fun android.view.View.applyRoundedColorBackground(radius: Int, color: Int) = shapeBg(radius.toFloat(), color)

/** The member's punch count in the punch (its days punched), bumped when a new note is shared. */
internal var com.renrorel.german.model.SpaceActivity.punchCount: Int
    get() = dayCount
    set(value) { dayCount = value }
