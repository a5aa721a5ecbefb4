/*
 * Serializable notice in which every field has a default, so an empty Notice is valid; toTopic
 * copies it into a Topic flagged as a notice.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.mall.model.GoodsList

import java.io.Serializable

class Notice : Serializable {
    var id: String = ""
    var title: String = ""
    var body: String = ""
    var excerpt: String = ""
    var created_ts: Double = 0.0
    var author: UserInfo? = null
    var read: Boolean = false
    var parsed_link: ParsedLink? = null
    var vote: Vote? = null
    var attachments: Att? = null
    var goods: GoodsList? = null

    /**
     * Builds a new Topic and copies id, texts, created_ts, author, link, vote, goods and title;
     * attachments and read are not carried over.
     */
    fun toTopic(): Topic {
        return Topic().apply {
            id = this@Notice.id
            body = this@Notice.body
            excerpt = this@Notice.excerpt
            created_ts = this@Notice.created_ts
            author = this@Notice.author
            notice = true
            // Marks the copy as a notice, since Notice has no such field of its own.
            parsed_link = this@Notice.parsed_link
            vote = this@Notice.vote
            goods = this@Notice.goods
            title = this@Notice.title
        }
    }
}
