/*
 * Turns a url string into one of the link cases by trying the link parsers in a fixed order and
 * returning the first that matches. The helper functions then pull id pairs out of a parsed case
 * for the router. A parser result with a required part missing does not stop the search; parseUri
 * moves on to the next parser.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.utils.parseBroadcastListIdentifier
import com.renrorel.german.utils.parseBroadcastReplayUrl
import com.renrorel.german.utils.parseEditTopicUrl
import com.renrorel.german.utils.parseGoodsUrl
import com.renrorel.german.utils.parseNotificationUrl

/**
 * The in-app links DeepLinkRouter.processUrl opens, as parsed by [parseUri] with the link parsers
 * of utils/AppUtilsKt. The more-subject and practice-subject links have no parser in this build,
 * so [parseUri] never yields them.
 */
sealed class DeepLink {
    /**
     * Both parts are non-null, because parseUri builds this case only when the parser gave both.
     */
    data class TopicEditDeepLink(val identifier: String, val topicId: String) : DeepLink()
    /**
     * goodsId may be null; getGoodsLinkIds then answers null.
     */
    data class GoodsDetailDeepLink(val identifier: String, val goodsId: String?) : DeepLink()
    /**
     * type may be null; the identifier never is.
     */
    data class NoticeListDeepLink(val identifier: String, val type: String?) : DeepLink()
    /**
     * liveId may be null, and getLiveReplayLinkIds passes it on as null.
     */
    data class ReplayLiveDeepLink(val identifier: String, val liveId: String?) : DeepLink()
    /**
     * Carries only the identifier the live list parser returned.
     */
    data class LiveListDeepLink(val identifier: String) : DeepLink()
    /**
     * Holds only an identifier; parseUri never returns it.
     */
    data class MoreSubjectDeepLink(val identifier: String) : DeepLink()
    /** [subject] is "identifier:subjectId:timestamp". */
    data class MorePracticeSubjectDeepLink(val subject: String) : DeepLink()
}

/** The in-app link this url is, or null. */
internal fun String.parseUri(): DeepLink? {
    // Order decides the result: a url more than one parser accepts becomes the first case tried.
    // An edit-topic match with a null identifier or topic id falls through to the goods check
    // instead of returning.
    parseEditTopicUrl(this)?.let { (identifier, topicId) ->
        if (identifier != null && topicId != null) return DeepLink.TopicEditDeepLink(identifier, topicId)
    }
    // Any goods match returns at once, even one with a null goods id.
    parseGoodsUrl(this)?.let { (identifier, goodsId) -> return DeepLink.GoodsDetailDeepLink(identifier, goodsId) }
    // A notification match with a null identifier falls through to the replay check.
    parseNotificationUrl(this)?.let { (identifier, type) ->
        if (identifier != null) return DeepLink.NoticeListDeepLink(identifier, type)
    }
    // Returns on any replay match; the live id may be null.
    parseBroadcastReplayUrl(this)?.let { (identifier, liveId) -> return DeepLink.ReplayLiveDeepLink(identifier, liveId) }
    // The last parser tried; its identifier becomes the whole link.
    parseBroadcastListIdentifier(this)?.let { return DeepLink.LiveListDeepLink(it) }
    // None of the five parsers matched.
    return null
}

/** (identifier, goods id) of a goods link, or null without a goods id. */
internal fun getGoodsLinkIds(link: DeepLink.GoodsDetailDeepLink): Pair<String, String>? =
    link.goodsId?.let { Pair(link.identifier, it) }

/** (identifier, notice type) of a notice list link. */
internal fun getNoticeListLinkIds(link: DeepLink.NoticeListDeepLink): Pair<String, String?> = Pair(link.identifier, link.type)

/** (identifier, live id) of a live replay link. */
internal fun getLiveReplayLinkIds(link: DeepLink.ReplayLiveDeepLink): Pair<String, String?> = Pair(link.identifier, link.liveId)

/** (subject string, identifier) of a practice-subject link. */
internal fun getMorePracticeSubjectIdentifier(link: DeepLink.MorePracticeSubjectDeepLink): Pair<String, String>? =
    Pair(link.subject, link.subject.substringBefore(':'))
