/*
 * One object of url checks for the deep-link router. Each method takes a url and returns null when
 * the link is not its route, or what the route carries; Unit stands for a route that carries
 * nothing. Most forward to a shared parser. Where that parser's identifier may be null, the whole
 * match is dropped when it is, so a non-null answer always has an identifier. Several methods
 * answer null for every url, so the router never takes those routes. The extension properties at
 * the end give parsed comment, course-comment and subject results the names the router reads.
 */
package com.renrorel.german.widget.card

import android.net.Uri
import com.renrorel.german.utils.ParseCommentOrReply
import com.renrorel.german.utils.ParseCourseComment
import com.renrorel.german.utils.ParseSubject
import com.renrorel.german.utils.hasLogin
import com.renrorel.german.utils.isBillListUrl
import com.renrorel.german.utils.isMyNotificationUrl
import com.renrorel.german.utils.isWalletUrl
import com.renrorel.german.utils.logDebug as log
import com.renrorel.german.utils.parseApplyListIdentifier
import com.renrorel.german.utils.parseApplyUrl
import com.renrorel.german.utils.parseBillDetailId
import com.renrorel.german.utils.parseBroadcastListIdentifier
import com.renrorel.german.utils.parseBroadcastReplayUrl
import com.renrorel.german.utils.parseBroadcastUrl
import com.renrorel.german.utils.parseChatAssistantIdentifier
import com.renrorel.german.utils.parseCommentUrl
import com.renrorel.german.utils.parseCourseUrl
import com.renrorel.german.utils.parseCustomMessageIdentifier
import com.renrorel.german.utils.parseEditTopicUrl
import com.renrorel.german.utils.parseInviteUrl
import com.renrorel.german.utils.parseLessonCommentUrl
import com.renrorel.german.utils.parseLessonUrl
import com.renrorel.german.utils.parseNotificationUrl
import com.renrorel.german.utils.parsePartitionUrl
import com.renrorel.german.utils.parseThemeSubjectUrl
import com.renrorel.german.utils.parseThemeUrl

/**
 * The deep-link parsers DeepLinkRouter.handleDeepLink dispatches on (imported there as AppUtils).
 * Each one answers null for a link of another route, else what its route carries, the coterie
 * identifier first. The routes are those of the link parsers in utils/AppUtilsKt; the routes of
 * the app's links that no parser of this build knows (go-all, newspaper, announcement list, member
 * detail, home, class selection) answer null, so those links fall through to the in-app browser.
 */
internal object DeepLinkParsers {

    /** Browsing without an account. */
    fun isVisitorMode(): Boolean = !hasLogin()

    /**
     * The utils logDebug is imported as log because, inside this object, a bare logDebug call
     * would resolve to this method and call itself.
     */
    fun logDebug(msg: String) = log(msg)

    /**
     * Always null, so no url ever matches this route.
     */
    fun parseGoAll(url: String): Unit? = null

    /**
     * Always null, whatever the url.
     */
    fun parseNewsPaper(url: String): Pair<String, String?>? = null

    /** (identifier, topic id) of the topic-editing link. */
    fun parseModifyTopic(url: String): Pair<String, String>? =
        parseEditTopicUrl(url)?.let { (identifier, topicId) -> if (identifier == null || topicId == null) null else Pair(identifier, topicId) }

    /**
     * The == true check treats a null answer from isBillListUrl as no match; Unit marks a match
     * that carries no data.
     */
    fun parseMyBillList(url: String): Unit? = if (isBillListUrl(url) == true) Unit else null

    /** The bill id of a bill-detail link. */
    fun parseBillDetail(url: String): String? = parseBillDetailId(url)

    /**
     * Same pattern as parseMyBillList, using the wallet check.
     */
    fun parseMyAccount(url: String): Unit? = if (isWalletUrl(url) == true) Unit else null

    /** (identifier, apply id) of a join-application link. */
    fun parseApplyCoterie(url: String): Pair<String, String?>? =
        parseApplyUrl(url)?.let { (identifier, applyId) -> identifier?.let { Pair(it, applyId) } }

    /** The identifier of a join-application list link. */
    fun parseNotice(url: String): String? = parseApplyListIdentifier(url)

    /** The identifier of a chat-assistant list link. */
    fun parseClaimCustomerService(url: String): String? = parseChatAssistantIdentifier(url)

    /**
     * Returns the comment parser's result as it is; its coterieId below reads identifier.
     */
    fun parseCommentReply(url: String): ParseCommentOrReply? = parseCommentUrl(url)

    /**
     * A subject link, parsed into the same ParseSubject shape as parseLearningDetail.
     */
    fun parseLearningSubject(url: String): ParseSubject? = parseThemeSubjectUrl(url)

    /**
     * A theme link; it differs from parseLearningSubject only in the parser used.
     */
    fun parseLearningDetail(url: String): ParseSubject? = parseThemeUrl(url)

    /** (identifier, live id) of a live replay link. */
    fun parseLiveRecord(url: String): Pair<String, String?>? = parseBroadcastReplayUrl(url)

    /** The identifier of a live list link. */
    fun parseLiveList(url: String): String? = parseBroadcastListIdentifier(url)

    /** (identifier, live id) of a live room link. */
    fun parseBannerList(url: String): Pair<String, String?>? = parseBroadcastUrl(url)

    /**
     * Always null.
     */
    fun parseAnnouncementList(url: String): Pair<String, String?>? = null

    /** (identifier, course id) of a course link. */
    fun parsePreviewMyClass(url: String): Pair<String, String?>? =
        parseCourseUrl(url)?.let { (identifier, courseId) -> identifier?.let { Pair(it, courseId) } }

    /** (identifier, course id, lesson id) of a lesson link. */
    fun parseCourseCommentReply(url: String): Triple<String, String?, String?>? =
        parseLessonUrl(url)?.let { (identifier, courseId, lessonId) -> identifier?.let { Triple(it, courseId, lessonId) } }

    /**
     * Returns the lesson-comment parser's result unchanged.
     */
    fun parseCourseComment(url: String): ParseCourseComment? = parseLessonCommentUrl(url)

    /**
     * Always null.
     */
    fun parseMemberDetail(url: String): Pair<String, String?>? = null

    /** The identifier of a custom (announcement) message link. */
    fun parseAnnouncement(url: String): String? = parseCustomMessageIdentifier(url)

    /**
     * Always null.
     */
    fun parseHome(url: String): Pair<String, String?>? = null

    /** The identifier of a link to one's own notifications. */
    fun parseMine(url: String): String? =
        if (isMyNotificationUrl(url) == true) Uri.parse(url).getQueryParameter("identifier")?.takeIf { it.isNotEmpty() } else null

    /** (identifier, partition id) of a partition link. */
    fun parseSpace(url: String): Pair<String, String?>? = parsePartitionUrl(url)

    /** (identifier, notice type) of a notification list link. */
    fun parseAnnouncementListMyClass(url: String): Pair<String, String?>? =
        parseNotificationUrl(url)?.let { (identifier, type) -> identifier?.let { Pair(it, type) } }

    /**
     * Always null.
     */
    fun parseSelectClass(url: String): String? = null

    /** (identifier, inviter id) of an invitation link. */
    fun parseEntryClass(url: String): Pair<String, String?>? = parseInviteUrl(url)
}

/** The coterie a parsed link belongs to. */
internal val ParseCommentOrReply.coterieId: String get() = identifier

/**
 * Read-only alias of identifier.
 */
internal val ParseCourseComment.coterieId: String get() = identifier

/**
 * The same alias for a parsed subject.
 */
internal val ParseSubject.coterieId: String get() = identifier

/** The partition a parsed subject link is scoped to (checked with the punch permission). */
internal val ParseSubject.memberId: String? get() = partitionId

/**
 * themeId reads the subject's type field.
 */
internal val ParseSubject.themeId: String get() = type

/**
 * data reads the subject's date field.
 */
internal val ParseSubject.data: String get() = date
