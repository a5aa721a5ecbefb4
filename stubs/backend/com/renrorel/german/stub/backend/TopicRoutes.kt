/*
 * Registers the topic and comment endpoints; each handler reads its Call, changes the shared Store
 * and answers with Store's JSON builders. Missing or deleted topics and comments end in a 404
 * ApiError. Reads go through canRead, which admits members, and visitors only as the space's
 * preview rule allows; posting goes through poster, which checks the mute time before the
 * permission code. A first like, a comment or a share also calls expToast, and likes, comments and
 * replies call notify for the author. Tips are paid from coins and leave two bills; a CNY tip only
 * opens an unpaid order and fails with 402.
 */
package com.renrorel.german.stub.backend

import com.google.gson.JsonObject

// Topics: feeds, posting, votes, likes, favourites, notices, reports and sharing; comments, replies and tips.

internal fun Call.topic(db: Store, key: String = "id"): Topic {
    val t = db.topics[need(key)]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "topic not found")
    s("identifier")?.let { if (it != t.identifier && db.spaces.containsKey(it)) throw ApiError(404, "not_found", "topic not found") }
    return t
}

private fun Call.comment(db: Store, key: String): Comment =
    db.comments[need(key)]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "comment not found")

/** Who may read a space's topics: members, and visitors within the space's preview rule. */
private fun Call.canRead(db: Store, t: Topic) {
    val s = db.space(t.identifier) ?: throw ApiError(404, "not_found_space", "space not found")
    if (s.member(user?.id) != null) return
    val ok = when (db.preview(s)) {
        "all" -> true
        "top10" -> db.topics.values.filter { it.identifier == s.identifier && !it.deleted }.takeLast(10).contains(t)
        else -> false
    }
    if (!ok) throw ApiError(403, "permission_denied", "join the space to read this")
}

private fun Call.poster(s: Space, code: String): Member {
    val m = member(s)
    if ((m.bannedUntil ?: 0.0) > now()) throw ApiError(403, "was_banner", "you are muted in this space")
    can(s, code)
    return m
}

private fun topicList(db: Store, c: Call, list: List<Topic>, notices: List<Topic> = emptyList()): JsonObject {
    val (page, more) = c.page(list)
    return paged("topics", page.map { db.topicJson(it, c.user) }, more, obj("notices" to notices.map { db.topicJson(it, c.user, false) }))
}

private fun likeResult(db: Store, likes: Set<String>, s: Space?, toast: JsonObject? = null) = obj(
    "likes_count" to likes.size, "toast" to toast,
    "latest_liked_members" to likes.toList().takeLast(10).reversed().mapNotNull { db.userOf(it, s) }
)

/** Gives [userId] the EXP of [rule] (a code of expRules) and answers the toast the app shows for it. */
internal fun expToast(db: Store, s: Space, userId: String, rule: String): JsonObject? {
    val m = s.member(userId) ?: return null
    val exp = expRules.getValue(rule).exp
    val before = db.level(m.experiences)
    gainExp(db, s, userId, rule, exp)
    val level = db.level(m.experiences)
    return obj("add_exp" to exp, "add_coin" to 0, "level" to level, "next_level" to level + 1, "total_exp" to m.experiences, "title" to "Lv$level", "reach_level_flag" to (level > before))
}

private fun writeTopic(db: Store, c: Call, t: Topic) {
    c.s("title")?.let { t.title = it }
    c.s("body")?.let { t.body = it }
    c.s("partition_id")?.takeIf { it.isNotEmpty() }?.let { if (db.partitions[it]?.identifier == t.identifier) t.partitionId = it }
    if (c.body.has("label_ids")) t.labelIds = c.body.list("label_ids").filter { db.labels[it]?.identifier == t.identifier }.toMutableList()
    if (c.body.has("attachments")) t.attachments = attachmentsMap(c.body.get("attachments"))
    c.body.objOf("type_content")?.takeIf { c.s("topic_type") == "vote" }?.let { v ->
        val opts = v.get("options")?.takeIf { it.isJsonArray }?.asJsonArray?.mapIndexed { i, o ->
            val oo = o.asJsonObject
            VoteOpt(db.newId(), oo.str("name") ?: "", oo.int("sort") ?: i)
        } ?: emptyList()
        t.vote = Vote(db.newId(), v.str("title") ?: t.title, opts)
        t.type = "Topic::Vote"
    }
    t.updatedTs = now()
}

private fun commentsPage(c: Call, list: List<Comment>): Pair<List<Comment>, Boolean> {
    val size = c.int("per_page", 20).coerceAtLeast(1)
    var l = list
    c.s("since_id")?.toLongOrNull()?.let { since -> l = l.filter { it.id.toLong() > since } }
    c.s("max_id")?.toLongOrNull()?.let { max -> l = l.filter { it.id.toLong() < max } }
    return l.take(size) to (l.size > size)
}

private fun newComment(db: Store, c: Call, s: Space, topicId: String, body: JsonObject): Comment {
    val content = body.str("content") ?: ""
    val att = body.objOf("attachments")
    if (content.isBlank() && att == null) throw ApiError(422, "invalid_params", "content is required")
    return Comment(db.newId(), s.identifier, topicId, c.me().id, content).also {
        it.attachments = attachmentsMap(att)
        it.repliedMemberId = body.str("replied_member_id")
        db.comments[it.id] = it
    }
}

/** A tip is paid from the tipper's coins; anything else (CNY) waits for a payment that never comes. */
private fun payTip(db: Store, c: Call, s: Space, toUserId: String): Int {
    val tip = c.body.objOf("tip") ?: return 0
    val amount = tip.int("token") ?: tip.int("amount") ?: 0
    if (amount <= 0) throw ApiError(422, "invalid_params", "tip amount is required")
    val me = c.me()
    if (tip.str("currency")?.uppercase() == "CNY") {
        val o = Order("T" + db.newId(), me.id, "tip", amount / 100.0, "alipay").also { it.target = toUserId; db.orders[it.number] = it }
        throw ApiError(402, "payment_required", "tip order ${o.number} is waiting for payment")
    }
    if (me.coins < amount) throw ApiError(402, "insufficient_balance", "not enough coins")
    me.coins -= amount
    db.users[toUserId]?.let { it.coins += amount }
    db.bills.add(Bill("B" + db.newId(), me.id, "tip", "-$amount", "token").also { it.remarks = s.name })
    db.bills.add(Bill("B" + db.newId(), toUserId, "tip_income", "$amount", "token").also { it.remarks = s.name })
    return amount
}

internal fun Routes.topics(db: Store) {
    get("v3/topic/{identifier}/feeds") { c ->
        val s = c.space(db)
        val lid = c.s("label_id")?.takeIf { db.labels[it]?.identifier == s.identifier }
        val pid = c.s("partition_id")?.takeIf { db.partitions[it]?.identifier == s.identifier }
        var list = db.topics.values.filter { it.identifier == s.identifier && !it.deleted && !it.hidden && (lid == null || lid in it.labelIds) && (pid == null || it.partitionId == pid) }
        if (c.s("tab") == "digest" || c.s("tab") == "digested") list = list.filter { it.digested }
        list = when (c.s("sort_by")) {
            "updated_ts", "reply" -> list.sortedByDescending { it.updatedTs }
            "hot", "likes" -> list.sortedByDescending { it.likes.size + db.comments.values.count { x -> x.topicId == it.id && !x.deleted } }
            else -> list.sortedByDescending { it.createdTs }
        }
        val member = s.member(c.user?.id) != null
        if (!member) list = when (db.preview(s)) { "all" -> list; "top10" -> list.take(10); else -> emptyList() }
        topicList(db, c, list, db.topics.values.filter { it.identifier == s.identifier && it.notice && !it.deleted })
    }
    get("v3/topic/{identifier}/notice_topics") { c ->
        val s = c.space(db)
        topicList(db, c, db.topics.values.filter { it.identifier == s.identifier && it.notice && !it.deleted }.reversed())
    }
    get("v3/topic/{identifier}/partitions/{partition_id}/notice_topics") { c ->
        val pid = c.need("partition_id")
        topicList(db, c, db.topics.values.filter { it.identifier == c.space(db).identifier && it.partitionId == pid && it.partitionNotice && !it.deleted }.reversed())
    }
    fun mark(c: Call, code: String, set: (Topic) -> Unit): Any? {
        val t = c.topic(db)
        c.can(db.space(t.identifier) ?: throw ApiError(404, "not_found_space", "space not found"), code)
        set(t)
        return null
    }
    post("v3/topic/{identifier}/space_notice_topics/{id}") { c -> mark(c, "set_notice") { it.notice = true } }
    post("v3/topic/cancel/space_notice_topics") { c -> mark(c, "set_notice") { it.notice = false } }
    post("v3/topic/{identifier}/partition_notice_topics/{id}") { c -> mark(c, "set_partition_notice") { it.partitionNotice = true } }
    post("v3/topic/cancel/partition_notice_topics") { c -> mark(c, "set_partition_notice") { it.partitionNotice = false } }
    post("v3/topics/change_partition") { c ->
        val pid = c.need("partition_id")
        mark(c, "change_topic_partition") { t ->
            if (db.partitions[pid]?.identifier != t.identifier) throw ApiError(404, "not_found", "partition not found")
            t.partitionId = pid
        }
    }
    fun digestLabel(s: Space) = obj("id" to "digest", "key" to "digest", "name" to "digest", "owner" to "admin", "pinned" to false,
        "topics_count" to db.topics.values.count { it.identifier == s.identifier && it.digested && !it.deleted })
    post("v2/{identifier}/digested_topics") { c ->
        val s = c.space(db)
        mark(c.let { Call(it.path + ("id" to it.need("topic_id")), it.query, it.body, it.user, it.token) }, "digest") { it.digested = true }
        digestLabel(s)
    }
    post("v3/topic/cancel/digested") { c ->
        val s = c.space(db)
        mark(c.let { Call(it.path + ("id" to it.need("topic_id")), it.query, it.body, it.user, it.token) }, "digest") { it.digested = false }
        digestLabel(s)
    }

    post("v2/{identifier}/topics") { c ->
        val s = c.space(db)
        val me = c.me()
        c.poster(s, "create_topic")
        val t = Topic(db.newId(), s.identifier, me.id)
        writeTopic(db, c, t)
        if (t.title.isBlank() && t.body.isBlank() && t.attachments == null) throw ApiError(422, "invalid_params", "the topic is empty")
        if (s.opt("must_pinned_label") && t.labelIds.none { db.labels[it]?.pinned == true }) throw ApiError(422, "must_pinned_label", "choose a pinned label")
        db.topics[t.id] = t
        val toast = expToast(db, s, me.id, "topic_create")
        db.topicJson(t, me).also { it.add("toast", toast) }
    }
    post("v2/{identifier}/topics/{id}") { c ->
        val t = c.topic(db)
        val s = db.space(t.identifier)!!
        if (t.authorId != c.me().id) c.admin(s)
        writeTopic(db, c, t)
        db.topicJson(t, c.user)
    }
    get("v2/{identifier}/topics/{id}") { c ->
        val t = c.topic(db)
        c.canRead(db, t)
        t.views++
        db.topicJson(t, c.user)
    }
    post("v3/topic/delTopic") { c ->
        val t = c.topic(db)
        if (t.authorId != c.me().id) c.can(db.space(t.identifier)!!, "delete_topic_and_comment")
        t.deleted = true
        obj()
    }
    get("v2/{identifier}/topics/{topic_id}/attachments/{id}") { c ->
        val t = c.topic(db, "topic_id")
        c.canRead(db, t)
        t.attachments?.objOf("files")?.objOf(c.need("id"))?.also { it.addProperty("detail", true) } ?: throw ApiError(404, "not_found", "attachment not found")
    }
    get("v2/{identifier}/members/{user_id}/topics") { c ->
        val s = c.space(db)
        val uid = c.need("user_id")
        val notes = c.s("type") == "check_in_note"
        topicList(db, c, db.topics.values.filter { it.identifier == s.identifier && it.authorId == uid && !it.deleted && (it.type == "Topic::CheckInNote") == notes }.reversed())
    }
    get("v1/user/topics") { c ->
        val me = c.me()
        val notes = c.s("type") == "check_in_note"
        topicList(db, c, db.topics.values.filter { it.authorId == me.id && !it.deleted && db.space(it.identifier) != null && (it.type == "Topic::CheckInNote") == notes }.reversed())
    }
    get("v2/liked_topics") { c ->
        val me = c.me()
        val sid = c.s("space_id")?.takeIf { it.isNotEmpty() }
        topicList(db, c, db.topics.values.filter { me.id in it.likes && !it.deleted && (sid == null || db.spaces[it.identifier]?.id == sid || it.identifier == sid) }.reversed())
    }
    get("v2/favorited_topics") { c ->
        val me = c.me()
        val sid = c.s("space_id")?.takeIf { it.isNotEmpty() }
        topicList(db, c, db.topics.values.filter { me.id in it.favorites && !it.deleted && (sid == null || db.spaces[it.identifier]?.id == sid || it.identifier == sid) }.reversed())
    }

    // likes, favourites, votes
    fun like(c: Call, key: String): Any {
        val me = c.me()
        val t = c.topic(db, key)
        val s = db.space(t.identifier)!!
        c.member(s)
        val toast = if (t.likes.add(me.id)) {
            notify(db, t.authorId, s, "interact", "${me.nickname} liked your topic", me.id, "${db.baseUrl}/topic?identifier=${s.identifier}&topic=${t.id}")
            expToast(db, s, me.id, "topic_like")
        } else null
        return likeResult(db, t.likes, s, toast)
    }
    post("v3/{identifier}/topics/{id}/like") { c -> like(c, "id") }
    post("v2/{identifier}/topics/{topic_id}/like") { c -> like(c, "topic_id") }
    post("v3/topic/cancel/like") { c -> val t = c.topic(db); t.likes.remove(c.me().id); likeResult(db, t.likes, db.space(t.identifier)) }
    get("v2/{identifier}/topics/{topic_id}/liked_members") { c ->
        val t = c.topic(db, "topic_id")
        val (page, more) = c.page(t.likes.toList().reversed())
        paged("members", page.mapNotNull { db.userOf(it, db.space(t.identifier)) }, more)
    }
    post("v2/{identifier}/topics/{topic_id}/favorite") { c -> val t = c.topic(db, "topic_id"); c.canRead(db, t); t.favorites.add(c.me().id); null }
    post("v3/topic/cancel/favorite") { c -> c.topic(db).favorites.remove(c.me().id); null }
    fun vote(c: Call, on: Boolean): Any? {
        val me = c.me()
        val vid = c.need("vote_id")
        val t = db.topics.values.firstOrNull { it.vote?.id == vid && !it.deleted } ?: throw ApiError(404, "not_found", "vote not found")
        c.member(db.space(t.identifier)!!)
        val opt = t.vote!!.options.firstOrNull { it.id == c.s("option_id") } ?: throw ApiError(404, "not_found", "option not found")
        if (on) {
            if (t.vote!!.options.any { me.id in it.voters }) throw ApiError(422, "already_voted", "already voted")
            opt.voters.add(me.id)
        } else opt.voters.remove(me.id)
        return null
    }
    post("v3/vote/vote") { c -> vote(c, true) }
    post("v3/vote/voteCancel") { c -> vote(c, false) }

    post("v2/topic_reports") { c ->
        val me = c.me()
        val t = c.topic(db)
        val r = obj("id" to db.newId(), "created_ts" to now(), "reason" to (c.s("reason")?.takeIf { it.isNotEmpty() } ?: c.s("flag")), "user" to db.userOf(me.id),
            "topic" to obj("id" to t.id, "excerpt" to db.excerpt(t.body), "space" to db.space(t.identifier)?.let { db.spaceJson(it, null) }))
        db.reports.add(r)
        r
    }
    fun share(c: Call): Any {
        val me = c.me()
        val t = c.topic(db, "topic_id")
        t.shares++
        val s = db.space(t.identifier)!!
        return obj("toast" to if (s.member(me.id) != null) expToast(db, s, me.id, "topic_share") else null)
    }
    post("v2/{identifier}/share_topics/{topic_id}/callback") { c -> share(c) }
    post("v2/{identifier}/check_in_notes/{topic_id}/share") { c -> share(c) }
    post("v2/spaces/{identifier}/status") { c ->
        val s = c.space(db)
        val o = JsonObject()
        c.body.list("keys").forEach { k -> o.addProperty(k, if (k == "topic_share") s.options.bool("topic_share") ?: true else s.opt(k)) }
        o
    }
    post("v3/behavior/behavior_analysis") { c ->
        if (c.s("operationType") == "view") db.topics[c.s("operationId") ?: ""]?.let { it.views++ }
        null
    }

    // comments and replies
    post("v2/{identifier}/topics/{topic_id}/comments") { c ->
        val t = c.topic(db, "topic_id")
        val s = db.space(t.identifier)!!
        c.poster(s, "create_comment")
        val cm = newComment(db, c, s, t.id, c.body)
        t.updatedTs = now()
        notify(db, t.authorId, s, "interact", "${c.me().nickname} commented: ${cm.content}", c.me().id, "${db.baseUrl}/comment?identifier=${s.identifier}&topicId=${t.id}&commentId=${cm.id}")
        db.commentJson(cm, c.user).also { it.add("toast", expToast(db, s, c.me().id, "topic_comment")) }
    }
    get("v2/{identifier}/topics/{topic_id}/comments") { c ->
        val t = c.topic(db, "topic_id")
        c.canRead(db, t)
        val (page, more) = commentsPage(c, db.comments.values.filter { it.topicId == t.id && it.parentId == null && !it.deleted })
        paged("comments", page.map { db.commentJson(it, c.user) }, more)
    }
    post("v2/{identifier}/comments/{commentId}/replies") { c ->
        val parent = c.comment(db, "commentId")
        val s = db.space(parent.identifier)!!
        c.poster(s, "create_comment")
        val r = newComment(db, c, s, parent.topicId, c.body).also { it.parentId = parent.id }
        val link = "${db.baseUrl}/comment?identifier=${s.identifier}&topicId=${parent.topicId}&commentId=${parent.id}"
        notify(db, parent.authorId, s, "interact", "${c.me().nickname} replied: ${r.content}", c.me().id, link)
        r.repliedMemberId?.takeIf { it != parent.authorId }?.let { notify(db, it, s, "interact", "${c.me().nickname} replied: ${r.content}", c.me().id, link) }
        db.commentJson(r, c.user)
    }
    get("v2/{identifier}/comments/{commentId}/replies") { c ->
        val parent = c.comment(db, "commentId")
        val (page, more) = commentsPage(c, db.comments.values.filter { it.parentId == parent.id && !it.deleted })
        paged("replies", page.map { db.commentJson(it, c.user, false) }, more)
    }
    get("v2/{identifier}/comments/{commentId}") { c -> db.commentJson(c.comment(db, "commentId"), c.user) }
    get("v2/{identifier}/replies/{replyID}") { c -> db.commentJson(c.comment(db, "replyID"), c.user, false) }
    fun likeComment(c: Call, key: String, on: Boolean): Any {
        val me = c.me()
        val cm = c.comment(db, key)
        val s = db.space(cm.identifier)
        if (on) { if (cm.likes.add(me.id)) notify(db, cm.authorId, s, "interact", "${me.nickname} liked your comment", me.id, "${db.baseUrl}/comment?identifier=${cm.identifier}&topicId=${cm.topicId}&commentId=${cm.parentId ?: cm.id}") } else cm.likes.remove(me.id)
        return likeResult(db, cm.likes, s)
    }
    post("v2/{identifier}/comments/{commentId}/like") { c -> likeComment(c, "commentId", true) }
    post("v2/{identifier}/replies/{replyID}/like") { c -> likeComment(c, "replyID", true) }
    post("v3/comments/cancel/like") { c -> likeComment(c, "id", false) }
    post("v3/replies/cancel/like") { c -> likeComment(c, "id", false) }
    fun delComment(c: Call): Any? {
        val cm = c.comment(db, "id")
        if (cm.authorId != c.me().id) c.can(db.space(cm.identifier)!!, "delete_topic_and_comment")
        cm.deleted = true
        return null
    }
    post("v3/topic/comment/delComment") { c -> delComment(c) }
    post("v3/topic/replies/delReply") { c -> delComment(c) }

    // tips
    post("v3/tip/{identifier}/topic/{id}") { c ->
        val t = c.topic(db)
        val s = db.space(t.identifier)!!
        c.member(s)
        val paid = payTip(db, c, s, t.authorId)
        val text = c.body.objOf("comments") ?: c.body.takeIf { it.has("content") }
        val cm = if (text != null) newComment(db, c, s, t.id, text) else Comment(db.newId(), s.identifier, t.id, c.me().id, "").also { db.comments[it.id] = it; it.deleted = true }
        cm.tipOutcome = paid
        db.commentJson(cm, c.user)
    }
    post("v3/tip/{identifier}/comments/{id}") { c ->
        val parent = c.comment(db, "id")
        val s = db.space(parent.identifier)!!
        c.member(s)
        val paid = payTip(db, c, s, parent.authorId)
        val text = c.body.objOf("comments") ?: c.body.takeIf { it.has("content") }
        val cm = if (text != null) newComment(db, c, s, parent.topicId, text).also { it.parentId = parent.id }
        else Comment(db.newId(), s.identifier, parent.topicId, c.me().id, "").also { it.parentId = parent.id; it.deleted = true; db.comments[it.id] = it }
        cm.tipOutcome = paid
        db.commentJson(cm, c.user)
    }
    fun tips(c: Call, ofTopic: Boolean): Any {
        val id = c.need("id")
        val list = db.comments.values.filter { it.tipOutcome > 0 && (if (ofTopic) it.topicId == id && it.parentId == null else it.parentId == id) }.reversed()
        val (page, more) = c.page(list)
        return paged("tips", page.map { cm ->
            obj("id" to cm.id, "outcome" to cm.tipOutcome, "tipper" to db.userOf(cm.authorId, db.space(cm.identifier)), "more" to false,
                "texts" to if (cm.deleted) emptyList() else listOf(obj("id" to cm.id, "content" to cm.content, "comment_id" to cm.id, "attachments" to (cm.attachments ?: JsonObject()))))
        }, more)
    }
    get("v3/tip/{identifier}/topics/{id}/topic_members") { c -> tips(c, true) }
    get("v3/tip/{identifier}/comments/{id}/comment_members") { c -> tips(c, false) }
}
