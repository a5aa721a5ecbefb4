/*
 * Launch helpers that the deep-link router's callbacks call with their own argument names; each
 * forwards to a screen's launcher or to AppNavigator. Both startWithCoterie overloads open home on
 * the coterie with noticeType null and fromDeeplink passed through, and ignore their remaining
 * arguments. openLessonComment hands commentId to the navigator before lessonId, the reverse of
 * its own parameter order, so callers should name the arguments. The other helpers keep their
 * argument order unchanged.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.AppNavigator
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.notify.ApplyDetailActivity

/*
 * The named-argument call shapes of the DeepLinkRouterCallback* classes (the deep-link lambdas the decompiler
 * extracted): each passes its values, in order, to the screen's own launcher.
 */

/** Home on [coterie] from a deep link; this build's home screen reads no link source or auto-open flag. */
internal fun NewHomeActivity.Companion.startWithCoterie(
    act: Activity,
    coterie: Coterie?,
    fromDeeplink: Boolean,
    source: String?,
    autoOpen: Boolean
) = startWithCoterie(act, coterie, noticeType = null, fromDeeplink = fromDeeplink)

/** Home on [coterie] from a deep link; this build's home screen has no selected-topic extra. */
internal fun NewHomeActivity.Companion.startWithCoterie(
    act: Activity,
    coterie: Coterie?,
    fromDeeplink: Boolean,
    selectedTopicId: String?
) = startWithCoterie(act, coterie, noticeType = null, fromDeeplink = fromDeeplink)

/** A course: [period] is the coterie identifier, [source] the course id (the course link's two parts). */
internal fun AppNavigator.openCourseDetail(activity: AppBaseActivity, period: String, source: String) =
    openCourseDetail(activity, period, source)

/** A lesson: the lesson link's three parts in order (coterie identifier, course id, lesson id). */
internal fun AppNavigator.openLessonDetail(activity: AppBaseActivity, period: String, lessonId: String, source: String) =
    openLessonDetail(activity, period, lessonId, source)

/** A lesson comment; [openReply] shows the reply button. */
internal fun AppNavigator.openLessonComment(
    activity: AppBaseActivity,
    period: String,
    lessonId: String,
    commentId: String,
    openReply: Boolean
) = openLessonComment(activity, period, commentId, lessonId, openReply)

/** The live editor: the live link's two parts in order (coterie identifier, live id). */
internal fun CreateLiveActivity.Companion.openLiveEditor(context: Activity, coterieId: String, coterieName: String) =
    openLiveEditor(context, coterieId, coterieName)

/**
 * userId is the member whose detail opens; it goes to the screen's start with the activity.
 */
internal fun MemberDetailActivity.Companion.start(activity: Activity, userId: String) = start(activity, userId)

/**
 * The coterie id is all the area list's launch receives.
 */
internal fun AreaListActivity.Companion.launch(activity: Activity, coterieId: String) = launch(activity, coterieId)

/**
 * Forwards the activity and coterie id to the application detail screen's start.
 */
internal fun ApplyDetailActivity.Companion.start(act: Activity, coterieId: String) = start(act, coterieId)
