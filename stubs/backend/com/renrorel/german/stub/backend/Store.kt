/*
 * Keeps all server state in memory as mutable records, indexed in insertion-ordered maps on one
 * Store, and turns those records into the JSON objects the app reads. Ids come from one shared
 * counter through newId, and issueToken maps each new token to a user id. Records are never
 * removed: deletion sets a flag, and lookups such as space() and Space.member() skip deleted
 * spaces and members who have left. The JSON builders read other maps at call time, so counts,
 * authors and labels always reflect the current state. Inside a space, userJson prefers the
 * member's own nickname, avatar and join time over the user's.
 */
package com.renrorel.german.stub.backend

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// In-memory records of the backend stand-in and their JSON forms (field names as the app's models read them).

internal fun now(): Double = System.currentTimeMillis() / 1000.0

internal fun day(ts: Double = now()): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date((ts * 1000).toLong()))

internal class User(val id: String, val no: String, var nickname: String) {
    var phone: String? = null
    var countryCode: String? = null
    var password: String? = null
    var wechatCode: String? = null
    var wechatNickname: String? = null
    var avatar = ""
    var bio: String? = null
    var gender: String? = null
    val createdTs = now()
    var coins = 0.0
    var money = 0.0
    var alipayAccount = ""
    var alipayName = ""
    val push = linkedMapOf("like" to true, "mention" to true, "reply" to true)
    val loginMethods get() = listOfNotNull(if (phone != null) "mobile" else null, if (wechatCode != null) "wechat" else null)
}

internal class Member(val userId: String, var role: String) {
    var joinedTs = now()
    var exitedTs: Double? = null
    var nickname: String? = null
    var avatar: String? = null
    var bannedUntil: Double? = null
    var experiences = 0
    var signInDays = mutableListOf<String>()
    /** When a paid membership ran out (seconds; 0: it doesn't). */
    var expireTs = 0L
    var deadlineAlert = false
    var vipUntil = 0L
    var partitionId: String? = null
    var order = 0
    val active get() = exitedTs == null
}

internal class Space(val id: String, val identifier: String, var name: String, var ownerId: String) {
    var description = ""
    var kind = "free"
    var joinMode = "free"
    var question: String? = null
    var feeAmount: String? = null
    var feeMode: String? = null
    var feeRefund = false
    var icon = ""
    var bgImage = ""
    var categoryId: String? = null
    var themeColorId: String? = null
    var createdTs = now()
    var deleted = false
    var openMall = false
    var recommended = true
    /** Switches set through set_bool_option and notice_topic, kept as sent. */
    val options = JsonObject()
    val members = LinkedHashMap<String, Member>()
    /** role -> permission code -> allowed */
    val permissions = HashMap<String, MutableMap<String, Boolean>>()
    fun member(userId: String?) = userId?.let { members[it] }?.takeIf { it.active }
    fun opt(key: String) = options.bool(key) ?: false
}

internal class Apply(val id: String, val identifier: String, val userId: String, val answer: String?, val question: String?) {
    var state = "pending"
    val createdTs = now()
    var operatorId: String? = null
    var deleted = false
    val replies = mutableListOf<Triple<String, String, Double>>()
}

internal class VoteOpt(val id: String, val name: String, val sort: Int) { val voters = LinkedHashSet<String>() }

internal class Vote(val id: String, val title: String, val options: List<VoteOpt>)

internal class Topic(val id: String, val identifier: String, val authorId: String) {
    var type = "Topic"
    var title = ""
    var body = ""
    var partitionId: String? = null
    var labelIds = mutableListOf<String>()
    var attachments: JsonObject? = null
    var vote: Vote? = null
    val createdTs = now()
    var updatedTs = createdTs
    val likes = LinkedHashSet<String>()
    val favorites = LinkedHashSet<String>()
    var views = 0
    var shares = 0
    var notice = false
    var partitionNotice = false
    var digested = false
    var hidden = false
    var deleted = false
    var highlighted = false
    var activityId: String? = null
    var subjectId: String? = null
    var dakaDate: String? = null
}

internal class Comment(val id: String, val identifier: String, val topicId: String, val authorId: String, val content: String) {
    var attachments: JsonObject? = null
    var parentId: String? = null
    var repliedMemberId: String? = null
    val createdTs = now()
    val likes = LinkedHashSet<String>()
    var tipOutcome = 0
    var deleted = false
}

internal class Label(val id: String, val identifier: String, var name: String) {
    var pinned = false
    var owner = "members"
    var memberIds = listOf<String>()
    var partitionId: String? = null
    var order = 0
}

internal class Partition(val id: String, val identifier: String, var name: String) {
    var desc = ""
    var avatar = ""
    var hide = 0
    var mustPinnedLabel = false
    var allowCustomLabel = true
    val adminIds = mutableListOf<String>()
}

internal class Activity(val id: String, val identifier: String, val creatorId: String) {
    /** The fields of PunchRequestModel as sent (title, description, allowFill, dayStart, ...). */
    val settings = JsonObject()
    var partitionId: String? = null
    var status = 1
    var createdTs = now()
}

internal class Subject(val id: String, val activityId: String, var title: String, var text: String, var date: String) {
    var status = 1
    var attachments: JsonObject? = null
    var deleted = false
}

internal class Remark(val id: String, val topicId: String, val authorId: String, var content: String, var score: Int?) {
    var audio: JsonObject? = null
    val createdTs = now()
    var deleted = false
}

internal class Notice(val id: String, val userId: String, val identifier: String?, val producer: String, val text: String) {
    var fromUserId: String? = null
    var redirect: String? = null
    val createdTs = now()
    var read = false
    var deleted = false
}

/** A purchase or recharge: the stand-in never settles one by itself, only a test's own call can. */
internal class Order(val number: String, val userId: String, val what: String, val amount: Double, val channel: String) {
    var state = "payment"
    var target: String? = null
}

internal class Bill(val number: String, val userId: String, val businessType: String, val total: String, val accountType: String) {
    val updatedAt = System.currentTimeMillis() / 1000
    var remarks: String? = null
    /** A VIP purchase: its months, until when it can be refunded (null: not refundable), and its refund bill once refunded. */
    var vipMonths: Int? = null
    var refundUntil: Long? = null
    /** The other bill of a refund: on the purchase its refund, on the refund the purchase. */
    var associated: String? = null
    var refundedAt: Long? = null
}

internal class Course(val id: String, val identifier: String, var title: String, val creatorId: String) {
    var intro = ""
    var detail = ""
    var cover = ""
    var priceRmb = "0"
    val lessons = mutableListOf<Lesson>()
    val joined = LinkedHashSet<String>()
    val ratings = mutableListOf<Rating>()
    val free get() = (priceRmb.toDoubleOrNull() ?: 0.0) <= 0.0
}

/** A group chat of a space; its NIM team has the same id. members: user id -> nickname in the chat (null: none). */
internal class GroupChat(val id: String, val identifier: String, var name: String, val ownerId: String) {
    var intro = ""
    var avatar = ""
    /** The app's chat types: 0 public (found in the space's explore list), 1 private (made with chosen members). */
    var chatType = 0
    /** 1: joining takes the owner's approval. */
    var audit = 0
    var limit = 200
    val members = LinkedHashMap<String, String?>()
    /** Applications to join, as the owner's chat assistant lists them. */
    val applies = LinkedHashMap<String, ChatApply>()
}

/** An application to join a group chat; status as the app's chat assistant reads it: 0 pending, 1 approved, 2 ignored. */
internal class ChatApply(val id: String, val chatId: String, val userId: String, val info: String) {
    var status = 0
    val createdTs = now()
}

internal class Lesson(val id: String, val courseId: String, var title: String) {
    var detail = ""
    var videoId = ""
    var audition = false
    var plays = 0
    val progress = HashMap<String, Int>()
}

internal class LessonComment(val id: String, val lessonId: String, val authorId: String, val content: String) {
    var parentId: String? = null
    var replyMemberId: String? = null
    var attachments: JsonObject? = null
    val createdTs = now()
    var deleted = false
}

internal class Rating(val id: String, val courseId: String, val memberId: String, var score: Int, var comment: String) {
    var createdTs = now()
}

internal class Goods(val id: String, val identifier: String, var info: JsonObject) {
    var onShelf = true
    var sort = 0
    var clicks = 0
    var views = 0
}

internal class Live(val id: String, val identifier: String, val hostId: String, var title: String) {
    var price = 0
    var startTs = System.currentTimeMillis() / 1000
    /** The app's broadcast codes: 1 upcoming, 2 on air, 3 over, 4 paused, 5 closed. */
    var status = 1
    var annunciate = 0
    var replay = 0
    var isPrivate = false
    val enrolled = LinkedHashSet<String>()
    val muted = LinkedHashSet<String>()
    val managers = LinkedHashSet<String>()
}

internal class VipPlan(val id: String, val identifier: String, var name: String) {
    /** price id -> (months, rmb, coins) */
    val prices = LinkedHashMap<String, Triple<Int, String, String>>()
    var body = ""
    var refundable = false
}

internal class Store {
    private var seq = 1000L
    fun newId() = (++seq).toString()
    fun newKey(prefix: String) = prefix + java.lang.Long.toString(System.nanoTime() % 1_000_000_000L + (++seq), 36)

    val users = LinkedHashMap<String, User>()
    val tokens = HashMap<String, String>()
    val smsCodes = HashMap<String, Pair<String, String>>()
    val spaces = LinkedHashMap<String, Space>()
    val applies = LinkedHashMap<String, Apply>()
    val topics = LinkedHashMap<String, Topic>()
    val comments = LinkedHashMap<String, Comment>()
    val labels = LinkedHashMap<String, Label>()
    val partitions = LinkedHashMap<String, Partition>()
    val activities = LinkedHashMap<String, Activity>()
    val subjects = LinkedHashMap<String, Subject>()
    val remarks = LinkedHashMap<String, Remark>()
    val notices = LinkedHashMap<String, Notice>()
    val orders = LinkedHashMap<String, Order>()
    val bills = mutableListOf<Bill>()
    val courses = LinkedHashMap<String, Course>()
    val lessonComments = LinkedHashMap<String, LessonComment>()
    val chats = LinkedHashMap<String, GroupChat>()
    val goods = LinkedHashMap<String, Goods>()
    val lives = LinkedHashMap<String, Live>()
    val vipPlans = LinkedHashMap<String, VipPlan>()
    val invitationCodes = LinkedHashSet<String>()
    /** The code each user last checked successfully: the creation screens do not send it again. */
    val checkedCodes = HashMap<String, String>()
    val files = HashMap<String, Pair<String, ByteArray>>()
    val reports = mutableListOf<JsonObject>()
    /** A phone or WeChat binding that met another account, kept until changeBind settles it: user -> (method, other user). */
    val pendingBind = HashMap<String, Pair<String, String>>()
    /** user -> identifiers in the order the user arranged the joined spaces */
    val spaceOrder = HashMap<String, List<String>>()
    /** user -> (rule name, experiences, coins, time) */
    val rewards = HashMap<String, MutableList<JsonObject>>()
    var baseUrl = ""
    var release: Release? = null
    var toast: JsonObject? = null
    /** uploaded video id -> title */
    val videos = HashMap<String, String>()

    val categories = listOf("1" to "Study", "2" to "Work", "3" to "Life", "4" to "Hobby")
    val themes = listOf(
        listOf("1", "FF7B5C", "FF5A5F", "FF5A5F"), listOf("2", "5CC8FF", "3D8BFF", "3D8BFF"),
        listOf("3", "6BE3A4", "28B872", "28B872"), listOf("4", "B78CFF", "7B4DFF", "7B4DFF")
    )

    fun userByPhone(phone: String?) = users.values.firstOrNull { phone != null && it.phone == phone }

    fun issueToken(u: User): String = ("t" + newId() + java.util.UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = u.id }

    fun space(identifier: String?): Space? = identifier?.let { spaces[it] }?.takeIf { !it.deleted }

    fun addMember(s: Space, userId: String, role: String = "member"): Member {
        val m = s.members[userId]
        if (m != null && m.active) return m
        return Member(userId, role).also { it.order = s.members.size; s.members[userId] = it }
    }

    fun level(exp: Int) = listOf(0, 10, 50, 150, 400, 1000, 2500).indexOfLast { exp >= it } + 1

    // ---- JSON forms ----

    fun avatar(url: String?) = obj("url" to (url ?: ""))

    /** UserInfo; inside a space the member's own name, avatar, role and counters are used. */
    fun userJson(u: User, s: Space? = null, self: Boolean = false): JsonObject {
        val m = s?.members?.get(u.id)
        val o = obj(
            "id" to u.id, "no" to u.no,
            "nickname" to (m?.nickname ?: u.nickname),
            "avatar" to avatar(m?.avatar ?: u.avatar),
            "bio" to u.bio,
            "created_ts" to (m?.joinedTs ?: u.createdTs)
        )
        if (self) {
            o.add("phone_number", toJson(u.phone)); o.add("country_code", toJson(u.countryCode))
            o.add("login_methods", toJson(u.loginMethods)); o.add("wechat_nickname", toJson(u.wechatNickname))
            o.addProperty("display_wallet", true)
            o.addProperty("topics_count", topics.values.count { it.authorId == u.id && !it.deleted && it.type != "Topic::CheckInNote" })
            o.addProperty("like_favorite_topics_count", topics.values.count { (u.id in it.likes || u.id in it.favorites) && !it.deleted })
        }
        if (s != null && m != null) {
            val mine = topics.values.filter { it.identifier == s.identifier && it.authorId == u.id && !it.deleted }
            o.addProperty("role", if (m.active) m.role else "anyone")
            o.addProperty("experiences", m.experiences)
            o.addProperty("suffer", m.experiences)
            o.addProperty("level", level(m.experiences))
            o.addProperty("today_sign_in", day() in m.signInDays)
            if (m.expireTs > 0) { o.addProperty("expire_ts", m.expireTs); o.addProperty("expired", m.expireTs <= now()) }
            o.addProperty("serial_sign_in_days", serialDays(m.signInDays))
            o.addProperty("topics_count", mine.count { it.type != "Topic::CheckInNote" })
            o.addProperty("check_in_notes_count", mine.count { it.type == "Topic::CheckInNote" })
            o.addProperty("favorited_topics_count", topics.values.count { it.identifier == s.identifier && u.id in it.favorites && !it.deleted })
            o.addProperty("is_vip", m.vipUntil > System.currentTimeMillis() / 1000)
            o.addProperty("deadline_alert", m.deadlineAlert)
            o.addProperty("notice", s.options.bool("notice_${u.id}") ?: true)
            m.exitedTs?.let { o.addProperty("exited_ts", it) }
            m.bannedUntil?.takeIf { it > now() }?.let { o.addProperty("ban_end_ts", it) }
            m.partitionId?.let { pid -> partitions[pid]?.let { o.add("partition", partitionJson(it)) } }
            if (m.role == "admin" || m.role == "co_admin") {
                o.addProperty("has_applies", applies.values.any { it.identifier == s.identifier && it.state == "pending" && !it.deleted })
            }
        }
        return o
    }

    fun serialDays(days: List<String>): Int {
        var n = 0
        var t = now()
        if (day(t) !in days) t -= 86400
        while (day(t) in days) { n++; t -= 86400 }
        return n
    }

    fun userOf(id: String?, s: Space? = null) = id?.let { users[it] }?.let { userJson(it, s) }

    fun themeJson(id: String?): JsonObject {
        val t = themes.firstOrNull { it[0] == id } ?: themes[0]
        return obj(
            "id" to t[0], "begin_color" to t[1], "end_color" to t[2], "element_color" to t[3], "element_color_dark" to t[3],
            "bubble_color_light" to t[1], "bubble_color_dark" to t[2], "check" to (t[0] == id), "size" to themes.size, "type" to "SETTING"
        )
    }

    fun preview(s: Space) = when {
        s.opt("preview_all") -> "all"
        s.opt("read") -> "top10"
        else -> "null"
    }

    fun spaceJson(s: Space, viewer: User?): JsonObject {
        val active = s.members.values.filter { it.active }
        val fee = if (s.kind == "pay") obj("amount" to s.feeAmount, "mode" to s.feeMode, "refund" to s.feeRefund, "refund_hours" to if (s.feeRefund) 72 else 0) else null
        val o = obj(
            "id" to s.id, "key" to s.identifier, "identifier" to s.identifier, "name" to s.name, "description" to s.description,
            "users_count" to active.size,
            "topics_count" to topics.values.count { it.identifier == s.identifier && !it.deleted },
            "icon" to avatar(s.icon), "bg_image" to avatar(s.bgImage),
            "blocked" to false, "blocked_days" to 0, "created_ts" to s.createdTs,
            "admin" to userOf(s.ownerId, s),
            "kind" to s.kind, "expired" to false,
            "join_mode" to (if (s.joinMode in listOf("free", "permission", "question", "nobody")) s.joinMode else "free"),
            "new_join_mode" to s.joinMode,
            "question" to s.question?.let { obj("content" to it) },
            "join_fee" to fee, "membership_fee" to fee,
            "theme_color" to themeJson(s.themeColorId),
            "share_url" to "$baseUrl/share/${s.identifier}",
            "is_recommend" to s.recommended,
            "must_pinned_label" to s.opt("must_pinned_label"),
            "allow_custom_label" to (s.options.bool("allow_custom_label") ?: true),
            "guide_confirmed" to s.opt("guide_confirmed"),
            "read" to s.opt("read"), "preview" to preview(s),
            "topic_share" to (s.options.bool("topic_share") ?: true),
            "chatroom" to s.opt("chatroom"), "expire_inform" to s.opt("expire_inform"),
            "custom_title" to s.opt("custom_title"),
            "sort_pattern" to (s.options.str("sort_pattern") ?: "created_ts")
        )
        val m = s.member(viewer?.id)
        if (viewer != null && m != null) o.add("me", userJson(viewer, s, true))
        return o
    }

    fun partitionJson(p: Partition) = obj(
        "id" to p.id, "name" to p.name, "desc" to p.desc, "avatar" to avatar(p.avatar), "hide" to p.hide,
        "label" to obj("must_pinned_label" to p.mustPinnedLabel, "allow_custom_label" to p.allowCustomLabel)
    )

    fun labelJson(l: Label) = obj(
        "id" to l.id, "key" to l.id, "name" to l.name, "owner" to l.owner, "pinned" to l.pinned, "type_name" to "normal",
        "topics_count" to topics.values.count { !it.deleted && l.id in it.labelIds },
        "member_ids" to l.memberIds, "partition" to l.partitionId?.let { partitions[it] }?.let { partitionJson(it) }
    )

    fun voteJson(v: Vote, viewer: User?) = obj(
        "id" to v.id, "title" to v.title, "vote_member_count" to v.options.flatMap { it.voters }.toSet().size,
        "options" to v.options.map { obj("id" to it.id, "name" to it.name, "sort" to it.sort, "member_count" to it.voters.size, "me_vote" to (viewer?.id in it.voters)) }
    )

    fun excerpt(body: String) = body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(140)

    fun topicJson(t: Topic, viewer: User?, withComments: Boolean = true): JsonObject {
        val s = spaces[t.identifier]
        val live = comments.values.filter { it.topicId == t.id && !it.deleted }
        val o = obj(
            "id" to t.id, "type" to t.type, "title" to t.title, "body" to t.body, "excerpt" to excerpt(t.body),
            "created_ts" to t.createdTs, "updated_ts" to t.updatedTs,
            "author" to userOf(t.authorId, s), "member" to userOf(t.authorId, s),
            "space" to s?.let { obj("id" to it.id, "identifier" to it.identifier, "name" to it.name, "icon" to avatar(it.icon), "kind" to it.kind, "new_join_mode" to it.joinMode) },
            "partition_id" to t.partitionId, "partition" to t.partitionId?.let { partitions[it] }?.let { partitionJson(it) },
            "labels" to t.labelIds.mapNotNull { labels[it] }.map { labelJson(it) },
            "attachments" to t.attachments,
            "vote" to t.vote?.let { voteJson(it, viewer) },
            "likes_count" to t.likes.size, "liked" to (viewer?.id in t.likes),
            "favorited" to (viewer?.id in t.favorites), "favorite" to (viewer?.id in t.favorites), "favoriteCount" to t.favorites.size,
            "comments_count" to live.size, "views_count" to t.views, "shareCount" to t.shares,
            "notice" to t.notice, "partition_notice" to t.partitionNotice, "highlighted" to t.highlighted, "display" to !t.hidden,
            "latest_liked_members" to t.likes.toList().takeLast(10).reversed().mapNotNull { userOf(it, s) },
            "activity_id" to t.activityId, "check_in_subject_id" to t.subjectId,
            "activity" to t.activityId?.let { activities[it] }?.let { a ->
                obj("id" to a.id, "title" to a.settings.str("title"), "desc" to a.settings.str("description"),
                    "check_ins_count" to topics.values.count { it.activityId == a.id && !it.deleted })
            },
            "checked_in_ts" to t.dakaDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)?.time?.div(1000.0) },
            "remarks" to remarks.values.filter { it.topicId == t.id && !it.deleted }.map { remarkJson(it) },
            "sum_tip_count" to 0, "sum_tip_outcome" to 0
        )
        if (withComments) o.add("latest_comments", arr(live.filter { it.parentId == null }.takeLast(3).map { commentJson(it, viewer, false) }))
        // a check-in note's card tells on how many days its author has checked in to that activity
        if (t.activityId != null) o.objOf("author")?.addProperty("check_in_days", topics.values.filter { it.activityId == t.activityId && it.authorId == t.authorId && !it.deleted }.mapNotNull { it.dakaDate }.toSet().size)
        return o
    }

    fun remarkJson(r: Remark) = obj(
        "id" to r.id, "content" to r.content, "score" to r.score, "audio" to r.audio,
        "author" to userOf(r.authorId, topics[r.topicId]?.let { spaces[it.identifier] }), "created_ts" to r.createdTs
    )

    fun commentJson(c: Comment, viewer: User?, withReplies: Boolean = true): JsonObject {
        val s = spaces[c.identifier]
        val replies = comments.values.filter { it.parentId == c.id && !it.deleted }
        val o = obj(
            "id" to c.id, "content" to c.content, "attachments" to c.attachments, "created_ts" to c.createdTs,
            "author" to userOf(c.authorId, s), "likes_count" to c.likes.size, "liked" to (viewer?.id in c.likes),
            "replies_count" to replies.size, "comment_id" to c.parentId,
            "comment_author" to c.parentId?.let { comments[it] }?.let { userOf(it.authorId, s) },
            "replied_member" to userOf(c.repliedMemberId, s),
            "sum_tip_outcome" to c.tipOutcome, "sum_tip_count" to if (c.tipOutcome > 0) 1 else 0
        )
        if (withReplies) o.add("replies", arr(replies.takeLast(3).map { commentJson(it, viewer, false) }))
        return o
    }

    fun applyJson(a: Apply) = obj(
        "id" to a.id, "state" to a.state, "new_state" to a.state, "question" to a.question, "answer" to a.answer,
        "created_ts" to a.createdTs, "space" to spaces[a.identifier]?.let { spaceJson(it, null) },
        "user" to userOf(a.userId, spaces[a.identifier]), "operator" to userOf(a.operatorId),
        "last_reply_content" to a.replies.lastOrNull()?.second,
        "has_history_applies" to applies.values.any { it.userId == a.userId && it.identifier == a.identifier && it.id != a.id }
    )

    fun activityJson(a: Activity, subjectDate: String? = null): JsonObject {
        val st = a.settings
        fun i(k: String) = st.int(k) ?: 0
        val notes = topics.values.filter { it.activityId == a.id && !it.deleted }
        val o = obj(
            "id" to a.id, "title" to st.str("title"), "description" to st.str("description"),
            "allowMulti" to i("allowMulti"), "allowMultiFormat" to (i("allowMulti") == 1),
            "dakaStatus" to a.status, "dakaStatusFormat" to (a.status == 1), "status" to a.status, "statusFormat" to (a.status == 1),
            "dakaTimeType" to i("dakaTimeType"), "dakaTimeTypeFormat" to (i("dakaTimeType") == 1),
            "dayStart" to st.str("dayStart"), "dayEnd" to st.str("dayEnd"),
            "expiryType" to i("expiryType"), "expiryEnd" to st.str("expiryEnd"),
            "noteRuleWord" to i("noteRuleWord"), "noteRuleImage" to i("noteRuleImage"), "noteRuleAudio" to i("noteRuleAudio"), "noteRuleVideo" to i("noteRuleVideo"),
            "partitionId" to a.partitionId, "partition" to a.partitionId?.let { partitions[it] }?.let { partitionJson(it) },
            "dayCount" to notes.mapNotNull { it.dakaDate }.toSet().size,
            "totalCount" to notes.size, "userCount" to notes.map { it.authorId }.toSet().size
        )
        val subj = subjects.values.filter { it.activityId == a.id && !it.deleted }
        (subj.firstOrNull { it.date == (subjectDate ?: day()) } ?: if (subjectDate == null) subj.lastOrNull() else null)
            ?.let { o.add("subject", subjectJson(it)) }
        return o
    }

    fun subjectJson(s: Subject) = obj(
        "id" to s.id, "activityId" to s.activityId, "subjectTitle" to s.title, "subjectText" to s.text,
        "subjectAbstract" to excerpt(s.text), "subjectDate" to s.date, "subjectStatus" to s.status,
        "subjectAttachments" to s.attachments, "partitionId" to activities[s.activityId]?.partitionId,
        "userCount" to topics.values.filter { it.subjectId == s.id && !it.deleted }.map { it.authorId }.toSet().size
    )
}
