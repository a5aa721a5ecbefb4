package com.renrorel.german.stub.backend

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.imageio.ImageIO

// Spaces ("coterie"): lists, detail, joining and applications, settings, members, roles, permissions,
// labels, partitions and search.

internal val allPermissions = listOf(
    "create_topic", "create_comment", "set_notice", "digest", "delete_topic_and_comment", "change_topic_label",
    "set_partition_notice", "edit_pinned_label", "punch_card_participation", "create_daka", "mall_topic_create",
    "remark_and_highlight", "punch_card_finished", "invite_member", "ban_member", "remove_member", "create_group_chat",
    "create_private_chat", "delete", "view_partition", "unaudited_invitation", "change_topic_partition",
    "dispose_application", "create_public_group_chat", "create_private_group_chat", "mall_manage",
    "update_signin_stimulate", "update_liveness_stimulate", "update_card_stimulate", "create_update_partition",
    "delete_partition", "update_partition_admin", "update_partition_info", "update_partition_permission"
)

private val memberPermissions = setOf(
    "create_topic", "create_comment", "punch_card_participation", "invite_member",
    "create_private_chat", "view_partition", "create_private_group_chat"
)

internal fun roleOf(s: Space, userId: String?): String = s.member(userId)?.role ?: "anyone"

internal fun allowed(s: Space, userId: String?, code: String): Boolean {
    val role = roleOf(s, userId)
    if (role == "anyone") return false
    if (role == "admin") return true
    s.permissions[role]?.get(code)?.let { return it }
    return role == "co_admin" || code in memberPermissions
}

internal fun Call.space(db: Store): Space = db.space(s("identifier")) ?: throw ApiError(404, "not_found_space", "space not found")

internal fun Call.member(s: Space): Member = s.member(user?.id) ?: throw ApiError(403, "permission_denied", "join the space first")

internal fun Call.admin(s: Space): Member = member(s).also {
    if (it.role != "admin" && it.role != "co_admin") throw ApiError(403, "permission_denied", "only admins may do this")
}

internal fun Call.can(s: Space, code: String) {
    if (!allowed(s, user?.id, code)) throw ApiError(403, "no_permission", "no permission: $code",
        obj("msg" to "no permission: $code", "btn_text" to "OK", "jump_type" to "none", "rule_include_vip" to false, "identifier" to s.identifier))
}

/** An EXP rule: its name on My level, the EXP it gives and what it gives it for. */
internal class ExpRule(val name: String, val exp: Int, val per: String)

/**
 * The EXP rules the stand-in awards, under the codes My level's rule rows read (RuleCardHolder.bindData). My level
 * lists them; the routes give each rule's EXP by its code.
 */
internal val expRules = linkedMapOf(
    "day_sign_in" to ExpRule("sign in", 5, "a day"), "topic_create" to ExpRule("post", 3, "a topic"),
    "topic_like" to ExpRule("like", 1, "a like"), "topic_comment" to ExpRule("comment", 1, "a comment"),
    "topic_share" to ExpRule("share", 1, "a share"), "check_in" to ExpRule("check in", 2, "a check-in")
)

internal fun gainExp(db: Store, s: Space, userId: String, rule: String, exp: Int, coins: Int = 0) {
    val m = s.member(userId) ?: return
    m.experiences += exp
    db.rewards.getOrPut(userId) { mutableListOf() }.add(obj("rule_name" to (expRules[rule]?.name ?: rule), "experiences" to "$exp", "coins" to "$coins", "created_ts" to (System.currentTimeMillis() / 1000), "identifier" to s.identifier))
}

internal fun notify(db: Store, userId: String, s: Space?, producer: String, text: String, from: String? = null, redirect: String? = null) {
    if (userId == from) return
    val n = Notice(db.newId(), userId, s?.identifier, producer, text)
    n.fromUserId = from
    n.redirect = redirect
    db.notices[n.id] = n
}

private fun join(db: Store, s: Space, userId: String): Member {
    val m = db.addMember(s, userId)
    m.exitedTs = null
    notify(db, s.ownerId, s, "notification_helper", "${db.users[userId]?.nickname} joined ${s.name}", userId, "${db.baseUrl}/circle?identifier=${s.identifier}")
    return m
}

private fun leave(s: Space, userId: String) {
    if (s.ownerId == userId) throw ApiError(422, "owner_cannot_leave", "transfer or delete the space first")
    s.member(userId)?.let { it.exitedTs = now(); it.role = "member" }
}

private fun userStatus(s: Space, userId: String?): String {
    val m = userId?.let { s.members[it] }
    return when {
        m != null && m.active -> "joined"
        m != null && s.kind == "pay" -> "exited_and_has_expired"
        else -> "not_joined"
    }
}

private fun noticeJson(db: Store, t: Topic, viewer: User?) = db.topicJson(t, viewer, false).also { it.addProperty("read", true) }

private fun applyOf(db: Store, c: Call, key: String): Apply =
    db.applies[c.need(key)]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "application not found")

private fun decide(db: Store, c: Call, a: Apply, state: String) {
    val s = db.space(a.identifier) ?: throw ApiError(404, "not_found_space", "space not found")
    if (!allowed(s, c.user?.id, "dispose_application")) c.admin(s)
    if (a.state != "pending") throw ApiError(422, "apply_handled", "this application was already ${a.state}")
    a.state = state
    a.operatorId = c.user?.id
    if (state == "approved") join(db, s, a.userId)
    notify(db, a.userId, s, "notification_helper", "Your application to ${s.name} was $state", c.user?.id, "${db.baseUrl}/?identifier=${s.identifier}&applyId=${a.id}")
}

private fun members(db: Store, s: Space, c: Call, list: List<Member>): JsonObject {
    val (page, more) = c.page(list)
    val body = paged("members", page.mapNotNull { db.userOf(it.userId, s) }, more)
    body.addProperty("applies_count", db.applies.values.count { it.identifier == s.identifier && it.state == "pending" && !it.deleted })
    body.addProperty("has_applies", body.get("applies_count").asInt > 0)
    c.user?.let { u -> if (s.member(u.id) != null) body.add("me", db.userJson(u, s, true)) }
    return body
}

private fun qrPng(text: String): ByteArray {
    val h = text.hashCode()
    val img = BufferedImage(21, 21, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 21) for (y in 0 until 21) img.setRGB(x, y, if (((h ushr ((x * 21 + y) % 31)) and 1) == 1) 0 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** A group chat as ChatInfo / ChatInfoVo read it; show_type is what [viewer] may do: 0 open it (a member), 1 none (full), 2 apply (approval), 3 join. */
private fun chatJson(db: Store, chat: GroupChat, viewer: String): JsonObject {
    val s = db.spaces[chat.identifier]
    val show = when { viewer in chat.members -> 0; chat.members.size >= chat.limit -> 1; chat.audit == 1 -> 2; else -> 3 }
    return obj("id" to chat.id, "tid" to chat.id, "identifier" to chat.identifier, "chat_name" to chat.name, "avatar" to chat.avatar, "intro" to chat.intro,
        "chat_type" to chat.chatType, "master_id" to chat.ownerId, "members" to chat.members.keys.mapNotNull { db.userOf(it, s) },
        "chat_member_number" to chat.members.size, "limit_num" to chat.limit, "nickname" to (chat.members[viewer] ?: db.users[viewer]?.nickname ?: ""),
        "audit" to chat.audit, "conditions" to emptyList<Any>(), "condition_type" to 0, "is_condition" to 0, "show_type" to show, "create_time" to "")
}

/** [userId] joins the chat: its record and its NIM team. */
private fun joinChat(db: Store, chat: GroupChat, userId: String) {
    if (userId in chat.members) return
    chat.members[userId] = null
    com.netease.nimlib.standin.NimServer.get().addTeamMember(chat.id, userId, db.users[userId]?.nickname, null, null)
}

internal fun spaceList(db: Store, c: Call, spaces: List<Space>): JsonObject {
    val (page, more) = c.page(spaces)
    return paged("spaces", page.map { db.spaceJson(it, c.user) }, more)
}

private fun updateSpace(c: Call, s: Space) {
    c.admin(s)
    c.s("name")?.takeIf { it.isNotBlank() }?.let { s.name = it }
    (c.s("description") ?: c.s("rich_description"))?.let { s.description = it }
    c.s("icon")?.let { s.icon = it }
    c.s("bg_image")?.let { s.bgImage = it }
    c.s("theme_color_id")?.let { s.themeColorId = it }
    c.s("category_id")?.let { s.categoryId = it }
    c.s("sort_pattern")?.let { s.options.addProperty("sort_pattern", it) }
    attachmentsMap(c.body.get("attachments"))?.let { s.options.add("description_attachments", it) }
}

private fun setOptions(c: Call, s: Space) {
    val m = c.member(s)
    val isAdmin = m.role == "admin" || m.role == "co_admin"
    for ((k, v) in c.body.entrySet()) {
        if (k == "identifier") continue
        s.options.add(if (isAdmin) k else "${k}_${m.userId}", v)
    }
}

internal fun Routes.spaces(db: Store) {
    get("v2/categories") { _ -> obj("categories" to db.categories.map { (id, name) -> obj("id" to id, "name" to name, "image" to db.avatar("")) }) }
    get("v4/allThemes") { _ -> obj("theme_colors" to db.themes.map { db.themeJson(it[0]) }) }
    get("v2/settings") { _ -> obj("space_invitation_code" to db.invitationCodes.isNotEmpty()) }
    post("v2/check_invitation_codes") { c ->
        val code = c.s("invitation_code")
        val ok = code in db.invitationCodes
        if (ok && c.user != null) db.checkedCodes[c.user.id] = code!!
        obj("available" to ok)
    }

    post("v2/spaces") { c ->
        val me = c.me()
        if (db.invitationCodes.isNotEmpty()) {
            val code = c.s("invitation_code") ?: db.checkedCodes.remove(me.id)
            if (code == null || !db.invitationCodes.remove(code)) throw ApiError(422, "invalid_invitation_code", "a valid invitation code is required")
        }
        val s = createSpace(db, me, c.need("name"))
        s.kind = c.s("kind") ?: "free"
        s.joinMode = c.s("join_mode") ?: "free"
        s.themeColorId = c.s("theme_color_id")
        s.categoryId = c.s("category_id")
        c.s("icon")?.let { s.icon = it }
        c.body.objOf("join_fee")?.let { f -> s.feeAmount = f.str("amount"); s.feeMode = f.str("mode"); s.feeRefund = f.bool("refund") ?: false }
        db.spaceJson(s, me)
    }
    get("v2/spaces/{identifier}") { c -> db.spaceJson(c.space(db), c.user) }
    post("v2/spaces/{identifier}") { c -> val s = c.space(db); updateSpace(c, s); db.spaceJson(s, c.user) }
    patch("v2/spaces/{identifier}") { c -> val s = c.space(db); updateSpace(c, s); db.spaceJson(s, c.user) }
    get("v1/spaces/{identifier}/enter") { c ->
        val s = c.space(db)
        val u = c.user
        val m = s.member(u?.id)
        val notices = db.topics.values.filter { it.identifier == s.identifier && it.notice && !it.deleted }
        val plan = db.vipPlans.values.firstOrNull { it.identifier == s.identifier }
        obj(
            "space" to db.spaceJson(s, u), "user_status" to userStatus(s, u?.id),
            "me" to if (u != null && m != null) db.userJson(u, s, true) else null,
            "course_enabled" to db.courses.values.any { it.identifier == s.identifier },
            "notice_topics" to notices.map { noticeJson(db, it, u) }, "notice_topics_count" to notices.size,
            "latest_members" to s.members.values.filter { it.active }.takeLast(10).reversed().mapNotNull { db.userOf(it.userId, s) },
            "check_in_activity" to db.activities.values.any { it.identifier == s.identifier && it.status == 1 },
            "applies_count" to if (m?.role == "admin" || m?.role == "co_admin") db.applies.values.count { it.identifier == s.identifier && it.state == "pending" && !it.deleted } else 0,
            // the space's own labels come after its whole feed's label, as the app's feed tabs take the first
            "pinned_labels" to db.labels.values.filter { it.identifier == s.identifier && it.pinned }.sortedBy { it.order }.map { db.labelJson(it) }.let { if (it.isEmpty()) it else
                listOf(obj("id" to "whole", "key" to "whole", "name" to "all", "owner" to "members", "pinned" to true, "type_name" to "whole", "topics_count" to db.topics.values.count { t -> t.identifier == s.identifier && !t.deleted })) + it },
            "partitions" to db.partitions.values.filter { it.identifier == s.identifier }.map { db.partitionJson(it) },
            "partitions_count" to db.partitions.values.count { it.identifier == s.identifier },
            "permissions" to allPermissions.filter { allowed(s, u?.id, it) },
            "tip_allowed" to (s.options.bool("tip_allowed") ?: true), "tip_tax" to 0,
            "open_mall" to if (s.openMall) "opened" else "closed", "open_good_things" to s.openMall,
            "missed_topics_count" to 0,
            "vip" to plan?.let { obj("id" to it.id, "is_vip" to ((m?.vipUntil ?: 0) > System.currentTimeMillis() / 1000), "vip_expired_ts" to (m?.vipUntil ?: 0), "vip_name" to it.name, "vip_status" to 1, "vip_block" to 0) }
        )
    }
    fun joined(me: User): List<Space> {
        val order = db.spaceOrder[me.id] ?: emptyList()
        return db.spaces.values.filter { !it.deleted && it.member(me.id) != null }
            .sortedWith(compareBy({ order.indexOf(it.identifier).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { -(it.member(me.id)?.joinedTs ?: 0.0) }))
    }
    get("v4/space/joinSpaceList") { c -> spaceList(db, c, joined(c.me())) }
    get("v3/spaces/joined_spaces_identifiers") { c -> obj("identifiers" to db.spaces.values.filter { !it.deleted && it.member(c.me().id) != null }.map { it.identifier }) }
    post("v2/spaces/reorder") { c ->
        // ids: the numeric ids of the spaces whose place changed, in their new order; they take the places they held
        val me = c.me()
        val list = joined(me).toMutableList()
        val moved = c.body.list("ids").mapNotNull { id -> list.firstOrNull { it.id == id } }
        moved.map { list.indexOf(it) }.sorted().zip(moved).forEach { (i, space) -> list[i] = space }
        db.spaceOrder[me.id] = list.map { it.identifier }
        null
    }
    get("v2/recommended_spaces") { c -> spaceList(db, c, db.spaces.values.filter { !it.deleted && it.recommended && it.member(c.user?.id) == null }) }
    get("v2/search/spaces") { c ->
        val q = c.s("value")?.trim()?.lowercase() ?: ""
        spaceList(db, c, db.spaces.values.filter { !it.deleted && (it.name.lowercase().contains(q) || it.identifier.lowercase() == q || it.description.lowercase().contains(q)) })
    }

    // joining
    post("v2/spaces/{identifier}/free_join") { c ->
        val me = c.me()
        val s = c.space(db)
        if (s.kind == "pay") throw ApiError(402, "payment_required", "this space charges a fee to join")
        if (s.joinMode != "free") throw ApiError(422, "space_mode_error", "this space does not allow free joining")
        join(db, s, me.id)
        db.userJson(me, s, true)
    }
    post("v2/spaces/{identifier}/rejoin") { c ->
        val me = c.me()
        val s = c.space(db)
        if (s.kind == "pay") throw ApiError(402, "payment_required", "the membership has expired and must be paid again")
        join(db, s, me.id)
        obj()
    }
    post("v2/spaces/fee_join_the_spaces") { c ->
        val me = c.me()
        val s = c.space(db)
        // exchange_coin: what the app's pay dialog takes from the wallet (coins first, then the balance) for its price,
        // the fee in whole units; a wallet that covers the fee joins at once, anything less goes to an unpaid WeChat order
        val price = s.feeAmount?.toDoubleOrNull()?.toInt() ?: 0
        if (s.kind == "pay" && price > 0 && (c.s("exchange_coin")?.toDoubleOrNull() ?: 0.0) >= price) {
            if (me.coins + me.money < price) throw ApiError(402, "insufficient_balance", "not enough coins")
            val coins = minOf(me.coins, price.toDouble())
            me.coins -= coins
            me.money -= price - coins
            val b = Bill("J" + db.newId(), me.id, "join_space", "-$price", "token").also { it.remarks = s.identifier; db.bills.add(it) }
            join(db, s, me.id)
            return@post obj("order_no" to b.number)
        }
        val o = Order("J" + db.newId(), me.id, "join_space", s.feeAmount?.toDoubleOrNull() ?: 0.0, "wechat").also { it.target = s.identifier; db.orders[it.number] = it }
        // The WeChat pay request here is built from this store alone: appid and partnerid are
        // fixed text, prepayid and noncestr are both the local order number, and sign is empty. In
        // a real WeChat Pay app request, the prepay id comes from WeChat's own order call and the
        // sign is computed over the other fields.
        obj("order_no" to o.number, "pay_request" to obj("appid" to "stub", "partnerid" to "stub", "prepayid" to o.number, "package" to "Sign=WXPay", "noncestr" to o.number, "timestamp" to "${System.currentTimeMillis() / 1000}", "sign" to ""))
    }
    post("v4/spaces/add_apply_join") { c ->
        val me = c.me()
        val s = c.space(db)
        if (s.member(me.id) != null) throw ApiError(422, "already_joined", "already a member")
        if (s.joinMode !in listOf("permission", "question")) throw ApiError(422, "space_mode_error", "this space does not take applications")
        db.applies.values.filter { it.identifier == s.identifier && it.userId == me.id && it.state == "pending" }.forEach { it.state = "replaced" }
        val a = Apply(db.newId(), s.identifier, me.id, c.s("content"), s.question)
        db.applies[a.id] = a
        s.members.values.filter { it.active && (it.role == "admin" || it.role == "co_admin") }.forEach {
            notify(db, it.userId, s, "join_apply", "${me.nickname} applied to join ${s.name}", me.id, "${db.baseUrl}/applyList?identifier=${s.identifier}")
        }
        null
    }
    get("v2/join_requests") { c ->
        val me = c.me()
        val list = db.applies.values.filter { a -> !a.deleted && db.space(a.identifier)?.member(me.id)?.role.let { it == "admin" || it == "co_admin" } }.reversed()
        val (page, more) = c.page(list)
        paged("applies", page.map { db.applyJson(it) }, more)
    }
    get("v2/{identifier}/applies") { c ->
        val s = c.space(db)
        c.admin(s)
        val (page, more) = c.page(db.applies.values.filter { it.identifier == s.identifier && !it.deleted }.reversed())
        paged("applies", page.map { db.applyJson(it) }, more)
    }
    get("v4/notifications/join_space_apply_list") { c ->
        val s = c.space(db)
        c.admin(s)
        val (page, more) = c.page(db.applies.values.filter { it.identifier == s.identifier && !it.deleted }.reversed())
        paged("applies", page.map { db.applyJson(it) }, more)
    }
    get("v4/join/applyHistoryList") { c ->
        val list = db.applies.values.filter { it.identifier == c.s("identifier") && it.userId == c.s("userId") && it.id != c.s("applyId") && !it.deleted }.reversed()
        paged("applies", list.map { db.applyJson(it) }, false)
    }
    get("v2/{identifier}/member/apply") { c ->
        val s = c.space(db)
        val a = db.applies.values.lastOrNull { it.identifier == s.identifier && it.userId == c.need("member_id") && !it.deleted }
            ?: throw ApiError(404, "not_found", "no application")
        db.applyJson(a)
    }
    get("v4/join_requests/apply_info") { c -> db.applyJson(applyOf(db, c, "applyId")) }
    post("v2/join_requests/{apply_id}/approve") { c -> decide(db, c, applyOf(db, c, "apply_id"), "approved"); null }
    post("v4/join_requests/apply_reject") { c -> decide(db, c, applyOf(db, c, "applyId"), "rejected"); null }
    post("v4/join/ignoreApply") { c -> decide(db, c, applyOf(db, c, "applyId"), "ignored"); null }
    post("v3/joinRequest/del") { c ->
        val a = applyOf(db, c, "id")
        if (a.userId != c.me().id) c.admin(db.space(a.identifier) ?: throw ApiError(404, "not_found_space", "space not found"))
        a.deleted = true
        null
    }
    post("v4/join_requests/apply_replies") { c ->
        val me = c.me()
        val a = applyOf(db, c, "id")
        val r = Triple(me.id, c.need("content"), now())
        a.replies.add(r)
        val to = if (me.id == a.userId) db.space(a.identifier)?.ownerId else a.userId
        to?.let { notify(db, it, db.space(a.identifier), "join_apply", r.second, me.id, if (it == a.userId) "${db.baseUrl}/?identifier=${a.identifier}&applyId=${a.id}" else "${db.baseUrl}/applyList?identifier=${a.identifier}") }
        obj("apply_id" to a.id, "content" to r.second, "created_ts" to r.third, "user" to db.userOf(me.id))
    }
    get("v4/join/applyReplies") { c ->
        val a = applyOf(db, c, "id")
        obj("replies" to a.replies.map { obj("apply_id" to a.id, "content" to it.second, "created_ts" to it.third, "user" to db.userOf(it.first)) })
    }

    // leaving, closing, ownership
    post("v3/spaces/existSpace") { c -> leave(c.space(db), c.me().id); null }
    post("v3/spaces/destroySpace") { c ->
        val s = c.space(db)
        if (s.ownerId == c.me().id) s.deleted = true else leave(s, c.me().id)
        null
    }
    post("v2/spaces/{identifier}/terminate") { c ->
        val s = c.space(db)
        if (s.ownerId != c.me().id) throw ApiError(403, "permission_denied", "only the owner may close the space")
        s.deleted = true
        null
    }
    post("v2/spaces/{identifier}/renew") { c ->
        val s = c.space(db)
        val o = Order("R" + db.newId(), c.me().id, "renew_space", s.feeAmount?.toDoubleOrNull() ?: 0.0, "wechat").also { it.target = s.identifier; db.orders[it.number] = it }
        throw ApiError(402, "payment_required", "renewal order ${o.number} is waiting for payment")
    }
    post("v2/spaces/renewal/up") { c ->
        val me = c.me()
        val o = Order("R" + db.newId(), me.id, "renewal", c.body.dbl("amount") ?: 0.0, c.s("channel") ?: "wechat").also { it.target = c.s("identifier"); db.orders[it.number] = it }
        throw ApiError(402, "payment_required", "renewal order ${o.number} is waiting for payment")
    }
    post("v2/spaces/{identifier}/transfer") { c ->
        val s = c.space(db)
        if (s.ownerId != c.me().id) throw ApiError(403, "permission_denied", "only the owner may transfer the space")
        val to = s.member(c.need("member_id")) ?: throw ApiError(404, "not_found", "not a member")
        s.members[s.ownerId]?.role = "member"
        to.role = "admin"
        s.ownerId = to.userId
        null
    }
    post("v2/{identifier}/me/confirm_deadline_alert") { c -> c.member(c.space(db)).deadlineAlert = false; null }

    // settings
    post("v2/spaces/{identifier}/set_join_mode") { c ->
        val s = c.space(db)
        c.admin(s)
        s.joinMode = c.need("join_mode")
        c.body.objOf("question")?.str("content")?.let { s.question = it }
        null
    }
    post("v2/spaces/{identifier}/set_join_fee") { c ->
        val s = c.space(db)
        c.admin(s)
        c.s("join_mode")?.let { s.joinMode = it }
        c.body.objOf("join_fee")?.let { f ->
            s.kind = "pay"
            f.str("amount")?.let { s.feeAmount = it }
            f.str("mode")?.let { s.feeMode = it }
            f.bool("refund")?.let { s.feeRefund = it }
        }
        c.body.objOf("question")?.str("content")?.let { s.question = it }
        null
    }
    post("v2/spaces/{identifier}/set_bool_option") { c -> setOptions(c, c.space(db)); null }
    post("v2/spaces/{identifier}/notice_topic") { c -> setOptions(c, c.space(db)); null }
    post("v2/space_reports") { c ->
        val me = c.me()
        val r = obj("id" to db.newId(), "created_ts" to now(), "reason" to (c.s("reason") ?: c.s("flag")), "user" to db.userOf(me.id), "identifier" to c.s("identifier"))
        db.reports.add(r)
        r
    }

    // members and roles
    get("v2/{identifier}/members") { c ->
        val s = c.space(db)
        val all = s.members.values.toList()
        // the EXP [userId] gained in the last seven days, from the rewards each gain recorded
        fun weekExp(userId: String?) = db.rewards[userId].orEmpty().filter { it.str("identifier") == s.identifier && (it.dbl("created_ts") ?: 0.0) >= now() - 7 * 86400 }.sumOf { it.int("experiences") ?: 0 }
        val list = when (c.s("filter") ?: c.s("role")) {
            "admin", "admins" -> all.filter { it.active && (it.role == "admin" || it.role == "co_admin") }
            "co_admin" -> all.filter { it.active && it.role == "co_admin" }
            "expired", "exited" -> all.filter { !it.active }
            "banned" -> all.filter { it.active && (it.bannedUntil ?: 0.0) > now() }
            "vip" -> all.filter { it.active && it.vipUntil > System.currentTimeMillis() / 1000 }
            else -> all.filter { it.active }
        }.let { l ->
            when (c.s("sort")) {
                "experiences", "exp_total" -> l.sortedByDescending { it.experiences }
                "exp_weekly" -> l.sortedByDescending { weekExp(it.userId) }
                else -> l.sortedByDescending { it.joinedTs }
            }
        }
        members(db, s, c, list).also { b ->
            if (c.s("sort")?.startsWith("exp") == true) b.objOf("me")?.addProperty("rank", list.indexOfFirst { it.userId == c.user?.id } + 1)
            // the weekly rows (and the member's own) carry the week's EXP in place of the total
            if (c.s("sort") == "exp_weekly") (b.getAsJsonArray("members").map { it.asJsonObject } + listOfNotNull(b.objOf("me"))).forEach { it.addProperty("experiences", weekExp(it.str("id"))) }
        }
    }
    get("v2/{identifier}/members/search") { c ->
        val s = c.space(db)
        val q = c.s("value")?.lowercase() ?: ""
        members(db, s, c, s.members.values.filter { it.active && (db.users[it.userId]?.let { u -> (it.nickname ?: u.nickname).lowercase().contains(q) || u.no.lowercase() == q } ?: false) })
    }
    get("v4/group_chat/chat_member_info") { c -> val s = c.space(db); members(db, s, c, s.members.values.filter { it.active }) }
    post("v4/group_chat/chat_info") { c ->
        val s = c.space(db)
        val me = c.member(s).userId
        val chat = db.chats[c.need("tid")]?.takeIf { it.identifier == s.identifier } ?: throw ApiError(404, "not_found", "chat not found")
        if (me !in chat.members) throw ApiError(403, "permission_denied", "not in this chat")
        chatJson(db, chat, me)
    }
    // group chats: each kept as a record here and as the NIM team of the same id
    fun chatOf(c: Call): GroupChat = db.chats[c.s("chat_id") ?: c.s("chatId") ?: ""] ?: throw ApiError(404, "not_found", "chat not found")
    fun chatsOf(c: Call) = c.space(db).let { s -> c.member(s); db.chats.values.filter { it.identifier == s.identifier } }
    fun vos(list: List<GroupChat>, me: String) = obj("chatInfoVos" to list.map { chatJson(db, it, me) })
    post("v4/group_chat/save_chat") { c ->
        val me = c.me()
        val s = c.space(db)
        val b = c.body
        val nim = com.netease.nimlib.standin.NimServer.get()
        val chat = b.str("chat_id")?.let { id ->
            db.chats[id]?.also { if (it.ownerId != me.id) throw ApiError(403, "permission_denied", "only the chat's owner may edit it") } ?: throw ApiError(404, "not_found", "chat not found")
        } ?: run {
            val type = b.int("chat_type") ?: 0
            c.can(s, if (type == 1) "create_private_group_chat" else "create_public_group_chat")
            val others = b.list("member_ids").filter { it != me.id && s.member(it) != null }
            val name = b.str("chat_name")?.takeIf { it.isNotBlank() } ?: (listOf(me.id) + others).mapNotNull { db.users[it]?.nickname }.joinToString(", ")
            GroupChat(db.newId(), s.identifier, name, me.id).also { chat ->
                chat.chatType = type
                db.chats[chat.id] = chat
                nim.createTeam(chat.id, name, "", obj("identifier" to s.identifier, "type" to "all", "chat_type" to if (type == 1) "private" else "public").toString(), me.id, me.nickname, null)
                chat.members[me.id] = null
                others.forEach { joinChat(db, chat, it) }
            }
        }
        b.str("chat_name")?.takeIf { it.isNotBlank() }?.let { chat.name = it }
        b.str("intro")?.let { chat.intro = it }
        b.str("avatar")?.let { chat.avatar = it }
        b.int("audit")?.let { chat.audit = it }
        b.int("limit_num")?.let { chat.limit = it }
        b.str("nickname")?.let { chat.members[me.id] = it }
        nim.updateTeam(chat.id, chat.name, chat.avatar, null)
        obj("chat_id" to chat.id)
    }
    post("v4/group_chat/completion_status") { c -> val chat = chatOf(c); obj("completion_status" to 1, "tid" to chat.id) }
    post("v4/group_chat/select_open_chat") { c -> vos(chatsOf(c).filter { it.chatType == 0 }, c.me().id) }
    post("v4/group_chat/select_my_chat") { c -> val me = c.me().id; vos(chatsOf(c).filter { me in it.members }, me) }
    post("v4/group_chat/select_one_chat") { c -> chatJson(db, chatOf(c), c.me().id) }
    post("v4/group_chat/apply") { c ->
        val me = c.me()
        val chat = chatOf(c)
        val s = db.space(chat.identifier) ?: throw ApiError(404, "not_found_space", "space not found")
        c.member(s)
        if (me.id in chat.members) return@post null
        if (chat.members.size >= chat.limit) throw ApiError(422, "chat_full", "this chat is full")
        if (chat.audit == 1) {
            chat.applies.values.filter { it.userId == me.id && it.status == 0 }.forEach { chat.applies.remove(it.id) }
            ChatApply(db.newId(), chat.id, me.id, c.s("apply_info") ?: "").also { chat.applies[it.id] = it }
            notify(db, chat.ownerId, s, "chat_helper", "${me.nickname} applied to join ${chat.name}", me.id)
        } else joinChat(db, chat, me.id)
        null
    }
    post("v4/group_chat/apply_group_chat_verify") { c ->
        val me = c.me()
        val id = c.need("chat_assistant_id")
        val chat = db.chats.values.firstOrNull { id in it.applies } ?: throw ApiError(404, "not_found", "application not found")
        if (chat.ownerId != me.id) c.admin(db.space(chat.identifier) ?: throw ApiError(404, "not_found_space", "space not found"))
        val a = chat.applies.getValue(id)
        if (a.status != 0) throw ApiError(422, "apply_handled", "this application was already handled")
        a.status = c.int("apply_status", 0)
        if (a.status == 1) joinChat(db, chat, a.userId)
        null
    }
    post("v4/group_chat/exit_chat") { c ->
        val me = c.me()
        val chat = chatOf(c)
        if (chat.ownerId == me.id) throw ApiError(422, "owner_cannot_leave", "transfer or dissolve the chat first")
        if (me.id !in chat.members) throw ApiError(422, "not_in_chat", "not in this chat")
        chat.members.remove(me.id)
        com.netease.nimlib.standin.NimServer.get().removeTeamMember(chat.id, me.id, null)
        null
    }
    post("v4/group_chat/dissolve_chat") { c ->
        val chat = chatOf(c)
        if (chat.ownerId != c.me().id) c.admin(db.space(chat.identifier) ?: throw ApiError(404, "not_found_space", "space not found"))
        db.chats.remove(chat.id)
        com.netease.nimlib.standin.NimServer.get().dismissTeam(chat.id)
        null
    }
    get("v4/member/findOtherMemberInfo") { c -> val s = c.space(db); db.userOf(c.need("id"), s) ?: throw ApiError(404, "not_found", "user not found") }
    get("v2/im/fetch_token") { c ->
        // the user's IM account (its id) and a token the IM server (the NIM stand-in) accepts for it
        val me = c.me()
        val token = "im" + db.newId()
        com.netease.nimlib.standin.NimServer.get().registerAccount(me.id, token)
        obj("info" to obj("accid" to me.id, "token" to token))
    }
    get("v2/im/{identifier}/profile/{accid}") { c -> val s = c.space(db); db.userOf(c.need("accid"), s) ?: throw ApiError(404, "not_found", "user not found") }
    get("v2/{identifier}/member_checking/{user_id}") { c ->
        val s = c.space(db)
        c.admin(s)
        val paid = db.orders.values.filter { it.userId == c.need("user_id") && it.target == s.identifier && it.state == "completed" }.sumOf { it.amount }
        obj("refundable" to (paid > 0 && s.feeRefund), "amount" to paid, "refund_hours" to if (s.feeRefund) 72 else 0)
    }
    post("v2/{identifier}/co_admins") { c ->
        val s = c.space(db)
        if (s.ownerId != c.me().id) throw ApiError(403, "permission_denied", "only the owner may set co-admins")
        c.body.list("member_ids").forEach { id -> s.member(id)?.takeIf { it.role == "member" }?.role = "co_admin" }
        members(db, s, c, s.members.values.filter { it.active && it.role == "co_admin" })
    }
    post("v3/spaces/delCoAdmin") { c ->
        val s = c.space(db)
        if (s.ownerId != c.me().id) throw ApiError(403, "permission_denied", "only the owner may remove co-admins")
        s.member(c.need("id"))?.takeIf { it.role == "co_admin" }?.role = "member"
        null
    }
    post("v3/spaces/removeMember") { c ->
        val s = c.space(db)
        c.can(s, "remove_member")
        val id = c.need("id")
        if (id == s.ownerId) throw ApiError(422, "owner_cannot_leave", "the owner cannot be removed")
        s.member(id)?.let { it.exitedTs = now(); it.role = "member" }
        if (c.s("remove_data")?.let { truthy(it) } == true) db.topics.values.filter { it.identifier == s.identifier && it.authorId == id }.forEach { it.deleted = true }
        obj()
    }
    post("v2/{identifier}/banneds") { c ->
        val s = c.space(db)
        c.can(s, "ban_member")
        val m = s.member(c.need("id")) ?: throw ApiError(404, "not_found", "not a member")
        val days = c.s("banned_days")?.toDoubleOrNull() ?: 1.0
        m.bannedUntil = if (days <= 0) Double.MAX_VALUE else now() + days * 86400 // 0 days: for good
        obj()
    }
    post("v3/im/relieveBanned") { c ->
        val s = c.space(db)
        c.can(s, "ban_member")
        s.member(c.need("id"))?.bannedUntil = null
        null
    }
    post("v2/{identifier}/me") { c ->
        val me = c.me()
        val s = c.space(db)
        val m = c.member(s)
        c.s("nickname")?.takeIf { it.isNotBlank() }?.let { m.nickname = it }
        c.s("avatar")?.let { m.avatar = it }
        db.userJson(me, s, true)
    }
    post("v4/member/destroyAvatar") { c -> val s = c.space(db); c.member(s).avatar = null; null }
    get("v1/qrcodes/members/{id}/wxapp") { c -> Raw("image/png", qrPng("${db.baseUrl}/members/${c.need("id")}")) }

    // levels and sign-in
    post("v2/sign_in") { c ->
        val me = c.me()
        val s = c.space(db)
        val m = c.member(s)
        if (day() in m.signInDays) throw ApiError(422, "already_signed_in", "already signed in today")
        m.signInDays.add(day())
        val before = db.level(m.experiences)
        val gain = expRules.getValue("day_sign_in").exp
        gainExp(db, s, me.id, "day_sign_in", gain)
        val level = db.level(m.experiences)
        val next = listOf(0, 10, 50, 150, 400, 1000, 2500).getOrElse(level) { m.experiences }
        val serial = db.serialDays(m.signInDays)
        obj(
            // a day cell's code is its day number, as remind_day names the day just signed in (the one the dialog highlights)
            "remind_serial" to obj("remind_suffer" to gain, "remind_day" to "$serial", "remind_uvw" to 0),
            "serials" to (1..7).map { obj("rule_code" to "$it", "suffer_num" to gain, "uvw_conch_num" to 0, "description" to "day $it", "sort" to it, "rule_type" to 1, "is_sign" to (it <= serial), "high_light" to (it == serial)) },
            "additions" to emptyList<Any>(),
            "toast" to obj("add_exp" to gain, "add_coin" to 0, "level" to level, "next_level" to level + 1, "next_exp" to next, "total_exp" to m.experiences, "title" to "Lv$level", "reach_level_flag" to (level > before))
        )
    }
    get("v2/spaces/my_level") { c ->
        val s = c.space(db)
        val m = s.member(c.s("member_id")) ?: c.member(s)
        val th = listOf(0, 10, 50, 150, 400, 1000, 2500)
        obj(
            "level" to db.level(m.experiences), "title" to "Lv${db.level(m.experiences)}", "experiences" to m.experiences,
            "update_time" to db.rewards[m.userId]?.lastOrNull()?.get("created_ts")?.asDouble,
            "rules" to listOf(obj("name" to "daily", "partition_id" to "", "data" to expRules.map { (code, rule) ->
                obj("rule_name" to rule.name, "rule_code" to code, "description" to "+${rule.exp} ${rule.per}", "complete_msg" to if (code == "day_sign_in" && day() in m.signInDays) "done" else "", "limit" to emptyList<Any>(), "visible" to true)
            })),
            "level_rules" to th.mapIndexed { i, e -> obj("level" to i + 1, "suffer" to e, "sort" to i + 1, "title" to "Lv${i + 1}", "level_img" to "") }
        )
    }
    get("v2/reward_detail") { c ->
        val me = c.me()
        val list = (db.rewards[me.id] ?: mutableListOf()).filter { it.str("identifier") == c.s("identifier") }.reversed()
        val (page, more) = c.page(list)
        paged("list", page, more)
    }

    // permissions
    get("v3/permission/group_permissions") { c ->
        val s = c.space(db)
        val role = c.need("role_code")
        obj("permissions" to allPermissions.map { code ->
            val on = if (role == "admin") true else s.permissions[role]?.get(code) ?: (role == "co_admin" || code in memberPermissions)
            obj("accredit" to if (on) 1 else 0, "accredit_options" to listOf(obj("name" to "allow", "value" to 1, "disabled" to false), obj("name" to "forbid", "value" to 0, "disabled" to (role == "admin"))),
                "function_type" to 1, "function_type_name" to "space", "group_id" to role, "permission_code" to code, "permission_id" to code, "permission_name" to code)
        })
    }
    post("v3/permission/update") { c ->
        val s = c.space(db)
        if (s.ownerId != c.me().id) throw ApiError(403, "permission_denied", "only the owner may change permissions")
        val role = c.need("group_id")
        if (role == "admin") throw ApiError(422, "invalid_params", "the owner's permissions are fixed")
        s.permissions.getOrPut(role) { HashMap() }[c.need("permission_id")] = (c.int("accredit", 0) == 1)
        null
    }
    post("v3/permission/check") { c ->
        val s = c.space(db)
        val code = c.need("permission_code")
        val ok = allowed(s, c.user?.id, code)
        obj("name" to code, "is_authorized" to ok, "current_member_role" to roleOf(s, c.user?.id), "time" to System.currentTimeMillis(),
            "message_detail" to if (ok) null else obj("msg" to "no permission: $code", "btn_text" to "OK", "jump_type" to "none", "rule_include_vip" to false, "rule_list" to emptyList<String>(), "identifier" to s.identifier))
    }
    post("v3/permission/checks") { c ->
        val s = c.space(db)
        obj("permissions" to c.body.list("permission_codes").filter { allowed(s, c.user?.id, it) }, "role" to roleOf(s, c.user?.id))
    }

    // labels
    fun labelsOf(c: Call) = db.labels.values.filter { it.identifier == c.space(db).identifier }
    fun label(c: Call, key: String = "id") = db.labels[c.need(key)]?.takeIf { it.identifier == c.s("identifier") } ?: throw ApiError(404, "not_found", "label not found")
    get("v2/{identifier}/labels") { c -> val (p, more) = c.page(labelsOf(c)); paged("labels", p.map { db.labelJson(it) }, more) }
    get("v2/{identifier}/pinned_labels") { c -> val (p, more) = c.page(labelsOf(c).filter { it.pinned }.sortedBy { it.order }); paged("labels", p.map { db.labelJson(it) }, more) }
    get("v3/topic/{identifier}/pinned_labels") { c ->
        val pid = c.s("partition_id")?.takeIf { it.isNotEmpty() }
        paged("labels", labelsOf(c).filter { it.pinned && (pid == null || it.partitionId == pid) }.sortedBy { it.order }.map { db.labelJson(it) }, false)
    }
    post("v3/topic/{identifier}/labels") { c ->
        val s = c.space(db)
        c.member(s)
        val name = c.need("name").trim()
        val pid = c.s("partition_id")
        val l = labelsOf(c).firstOrNull { it.name == name && it.partitionId == pid }
            ?: Label(db.newId(), s.identifier, name).also { it.partitionId = pid; db.labels[it.id] = it }
        db.labelJson(l)
    }
    post("v3/topic/{identifier}/pinned_labels") { c ->
        val s = c.space(db)
        c.can(s, "edit_pinned_label")
        val l = Label(db.newId(), s.identifier, c.need("name")).also {
            it.pinned = true; it.partitionId = c.s("partition_id")?.takeIf { p -> p.isNotEmpty() }
            it.owner = c.s("owner") ?: "members"; it.memberIds = c.body.list("member_ids")
            it.order = labelsOf(c).count { l -> l.pinned }
            db.labels[it.id] = it
        }
        db.labelJson(l)
    }
    post("v3/topic/{identifier}/pinned_labels/{id}/rename") { c -> c.can(c.space(db), "edit_pinned_label"); label(c).name = c.need("name"); null }
    post("v3/topic/{identifier}/pinned_labels/reorder") { c ->
        c.can(c.space(db), "edit_pinned_label")
        c.body.list("ids").forEachIndexed { i, id -> db.labels[id]?.order = i }
        null
    }
    post("v3/topic/{identifier}/pinned_labels/{id}/set_owner") { c ->
        c.can(c.space(db), "edit_pinned_label")
        val l = label(c)
        c.s("owner")?.let { l.owner = it }
        l.memberIds = c.body.list("member_ids")
        db.labelJson(l)
    }
    post("v3/topic/{identifier}/pinned_labels/{id}/unpin") { c ->
        c.can(c.space(db), "edit_pinned_label")
        val l = label(c)
        l.pinned = false
        obj("topics_count" to db.topics.values.count { !it.deleted && l.id in it.labelIds })
    }
    get("v3/topic/{identifier}/pinned_labels/{id}/members") { c -> obj("members" to label(c).memberIds.mapNotNull { db.userOf(it, c.space(db)) }) }
    get("v2/{identifier}/pinned_labels/{label_id}/members") { c -> obj("members" to label(c, "label_id").memberIds.mapNotNull { db.userOf(it, c.space(db)) }) }
    post("v3/topics/updateLabels") { c ->
        val t = db.topics[c.need("topic_id")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "topic not found")
        val s = db.space(t.identifier) ?: throw ApiError(404, "not_found_space", "space not found")
        if (t.authorId != c.me().id) c.can(s, "change_topic_label")
        t.labelIds = c.body.list("label_ids").filter { db.labels[it]?.identifier == s.identifier }.toMutableList()
        obj()
    }
    post("v3/prec/partition/switch/label_set") { c ->
        val s = c.space(db)
        c.admin(s)
        val p = db.partitions[c.need("partition_id")] ?: throw ApiError(404, "not_found", "partition not found")
        val on = c.body.bool("on") ?: false
        when (c.need("name")) {
            "must_pinned_label" -> p.mustPinnedLabel = on
            "allow_custom_label" -> p.allowCustomLabel = on
            else -> throw ApiError(422, "invalid_params", "unknown switch")
        }
        obj("status" to on)
    }

    // partitions
    get("v3/prec/partition/partition_list_client") { c ->
        val s = c.space(db)
        val all = db.partitions.values.filter { it.identifier == s.identifier && (it.hide == 0 || s.member(c.user?.id)?.role in listOf("admin", "co_admin")) }
        val (p, more) = c.page(all)
        obj("data" to p.map { db.partitionJson(it) }, "total" to all.size, "meta" to obj("more" to more))
    }
    get("v3/prec/partition/enter") { c ->
        val s = c.space(db)
        val p = db.partitions[c.need("partition_id")]?.takeIf { it.identifier == s.identifier } ?: throw ApiError(404, "not_found", "partition not found")
        val u = c.user
        val notices = db.topics.values.filter { it.partitionId == p.id && it.partitionNotice && !it.deleted }
        obj(
            "partition" to db.partitionJson(p), "me" to u?.takeIf { s.member(it.id) != null }?.let { db.userJson(it, s, true) },
            "notice_topics" to notices.map { noticeJson(db, it, u) }, "notice_topics_count" to notices.size,
            "check_in_activity" to db.activities.values.any { it.partitionId == p.id && it.status == 1 },
            "admins" to p.adminIds.mapNotNull { db.userOf(it, s) }, "partition_admin_ids" to p.adminIds,
            "permissions" to allPermissions.filter { allowed(s, u?.id, it) || (u?.id in p.adminIds) },
            "pinned_labels" to db.labels.values.filter { it.partitionId == p.id && it.pinned }.sortedBy { it.order }.map { db.labelJson(it) }
        )
    }
    get("v3/member/partitions/admins") { c ->
        val s = c.space(db)
        obj("admins" to (db.partitions[c.need("partition_id")]?.adminIds ?: emptyList<String>()).mapNotNull { db.userOf(it, s) })
    }

    // search inside a space
    fun searchTopics(c: Call): JsonObject {
        val s = c.space(db)
        val q = c.s("value")?.lowercase() ?: ""
        val pid = c.s("partition_id")?.takeIf { it.isNotEmpty() }
        val lid = c.s("label_id")?.takeIf { it.isNotEmpty() }
        val pinnedOnly = c.s("only_pinned_labels")?.let { truthy(it) } == true
        val topics = db.topics.values.filter { t ->
            t.identifier == s.identifier && !t.deleted && (pid == null || t.partitionId == pid) && (lid == null || lid in t.labelIds) &&
                (!pinnedOnly || t.labelIds.any { db.labels[it]?.pinned == true }) &&
                (t.title.lowercase().contains(q) || t.body.lowercase().contains(q))
        }.reversed()
        val labels = db.labels.values.filter { it.identifier == s.identifier && it.name.lowercase().contains(q) && (pid == null || it.partitionId == pid) }
        val (page, more) = c.page(topics)
        val lc = c.int("labels_count", 25)
        return obj(
            "topics" to page.map { t -> obj("id" to t.id, "body" to db.excerpt(t.title + " " + t.body), "created_ts" to t.createdTs, "author" to db.userOf(t.authorId, s),
                "partition" to t.partitionId?.let { db.partitions[it] }?.let { db.partitionJson(it) }) },
            "labels" to labels.take(lc).map { db.labelJson(it) },
            "meta" to obj("topics_more" to more, "labels_more" to (labels.size > lc))
        )
    }
    get("v2/{identifier}/search") { c -> searchTopics(c) }
    get("v2/{identifier}/topics/search") { c -> searchTopics(c) }
    get("v2/{identifier}/labels/search") { c ->
        val q = c.s("value")?.lowercase() ?: ""
        val pid = c.s("partition_id")?.takeIf { it.isNotEmpty() }
        val (p, more) = c.page(labelsOf(c).filter { it.name.lowercase().contains(q) && (pid == null || it.partitionId == pid) })
        paged("labels", p.map { db.labelJson(it) }, more)
    }

    get("v3/common/parse") { c ->
        val url = c.need("url")
        val u = try { URI(url) } catch (e: Exception) { throw ApiError(422, "invalid_url", "not a link") }
        val title = listOfNotNull(u.host, u.path?.trim('/')?.takeIf { it.isNotEmpty() }).joinToString("/")
        obj("title" to title, "titleFormat" to title, "desc" to url, "image_url" to null)
    }
}
