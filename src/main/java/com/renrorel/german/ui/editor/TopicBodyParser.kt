/*
 * Parsing copies a Source's fields into TopicHtmlParser's HtmlContentData and returns whatever
 * parseTopicDetail builds from it; Source only gathers those inputs, so a vote can be set after
 * construction.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.TopicDetail
import com.renrorel.german.widget.card.TopicVote
import java.util.TreeMap

/**
 * A topic's body parsed into its blocks (text, lists, attachments, the vote) by TopicHtmlParser,
 * from the body's HTML, its attachments and its images.
 */
object TopicBodyParser {

    /** What a body is parsed from; the topic's vote is placed among the blocks when attached. */
    class Source(val body: String, val attachments: TreeMap<String, Any>, val images: List<String>) {
        /**
         * Read only when parse runs, so attachVote must come before parse; a vote that stays null
         * reaches the parser as null.
         */
        var vote: TopicVote? = null

        fun attachVote(vote: TopicVote) {
            this.vote = vote
        }
    }

    fun parse(source: Source): TopicDetail =
        TopicHtmlParser.parseTopicDetail(
            TopicHtmlParser.HtmlContentData(source.body, source.attachments, source.images).apply { vote = source.vote }
        )
}
