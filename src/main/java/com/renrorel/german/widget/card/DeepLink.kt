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
sealed class Uri2 {
    data class TopicEditDeepLink(val identifier: String, val topicId: String) : Uri2()
    data class GoodsDetailDeepLink(val identifier: String, val goodsId: String?) : Uri2()
    data class NoticeListDeepLink(val identifier: String, val type: String?) : Uri2()
    data class ReplayLiveDeepLink(val identifier: String, val liveId: String?) : Uri2()
    data class LiveListDeepLink(val identifier: String) : Uri2()
    data class MoreSubjectDeepLink(val identifier: String) : Uri2()
    /** [subject] is "identifier:subjectId:timestamp". */
    data class MorePracticeSubjectDeepLink(val subject: String) : Uri2()
}

/** The in-app link this url is, or null. */
internal fun String.parseUri(): Uri2? {
    parseEditTopicUrl(this)?.let { (identifier, topicId) ->
        if (identifier != null && topicId != null) return Uri2.TopicEditDeepLink(identifier, topicId)
    }
    parseGoodsUrl(this)?.let { (identifier, goodsId) -> return Uri2.GoodsDetailDeepLink(identifier, goodsId) }
    parseNotificationUrl(this)?.let { (identifier, type) ->
        if (identifier != null) return Uri2.NoticeListDeepLink(identifier, type)
    }
    parseBroadcastReplayUrl(this)?.let { (identifier, liveId) -> return Uri2.ReplayLiveDeepLink(identifier, liveId) }
    parseBroadcastListIdentifier(this)?.let { return Uri2.LiveListDeepLink(it) }
    return null
}

/** (identifier, goods id) of a goods link, or null without a goods id. */
internal fun getFreemaiGoodsIdentifier(link: Uri2.GoodsDetailDeepLink): Pair<String, String>? =
    link.goodsId?.let { Pair(link.identifier, it) }

/** (identifier, notice type) of a notice list link. */
internal fun getMcdIdentifier(link: Uri2.NoticeListDeepLink): Pair<String, String?> = Pair(link.identifier, link.type)

/** (identifier, live id) of a live replay link. */
internal fun getMcdChannelId(link: Uri2.ReplayLiveDeepLink): Pair<String, String?> = Pair(link.identifier, link.liveId)

/** (subject string, identifier) of a practice-subject link. */
internal fun getMorePracticeSubjectIdentifier(link: Uri2.MorePracticeSubjectDeepLink): Pair<String, String>? =
    Pair(link.subject, link.subject.substringBefore(':'))
