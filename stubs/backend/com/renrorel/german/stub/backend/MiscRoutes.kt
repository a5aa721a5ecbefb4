package com.renrorel.german.stub.backend

import com.google.gson.JsonObject

// Notifications, push settings, upgrade and notices, sharing, upload/play credentials, app config,
// wallet and bills, VIP, courses, mall goods and live lists. Nothing bought here is ever paid by the
// server itself: purchases make an order that stays in state "payment" until a test settles it.

internal class Release(val versionCode: Int, val notes: List<String>, val force: Boolean, val apkId: String)

private val rechargeItems = listOf(Triple(1, 6.0, 60.0), Triple(2, 30.0, 300.0), Triple(3, 98.0, 1000.0))

/** Completes an order as if its payment had arrived; called only through BackendServer.markPaid. */
/** An amount as the app's bill list reads it: a whole number where it is one (it parses a bill's total as an Int). */
private fun amountText(v: Double): String = java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

internal fun settle(db: Store, o: Order) {
    if (o.state == "completed") return
    o.state = "completed"
    val u = db.users.getValue(o.userId)
    db.bills.add(Bill(o.number, u.id, o.what, "-" + amountText(o.amount), "cny"))
    when (o.what) {
        "recharge" -> u.coins += rechargeItems.firstOrNull { it.first.toString() == o.target }?.third ?: o.amount * 10
        "join_space", "renew_space", "renewal" -> db.space(o.target)?.let { s -> db.addMember(s, u.id).exitedTs = null }
        "course" -> db.courses[o.target]?.joined?.add(u.id)
        "live" -> db.lives[o.target]?.enrolled?.add(u.id)
        "vip" -> o.target?.split('|')?.let { (identifier, months) -> db.space(identifier)?.member(u.id)?.let { grantVip(it, months.toInt() * 30) } }
        "tip" -> db.users[o.target]?.let { it.money += o.amount }
    }
}

private fun grantVip(m: Member, days: Int) {
    val nowS = System.currentTimeMillis() / 1000
    m.vipUntil = maxOf(m.vipUntil, nowS) + days * 86400L
}

private fun unpaid(db: Store, userId: String, what: String, amount: Double, channel: String, target: String?): Order =
    Order("O" + db.newId(), userId, what, amount, channel).also { it.target = target; db.orders[it.number] = it }

private fun shareInfo(title: String, desc: String, link: String, image: String? = null) =
    obj("title" to title, "desc" to desc, "link" to link, "imageUrl" to image, "saveImageUrl" to image, "saveImageTitle" to title, "supportCopyLink" to true, "shareType" to "LINK")

private fun walletJson(db: Store, u: User) = obj(
    "balance" to u.money, "frozen" to false, "pending_in_balance" to 0.0, "token" to u.coins,
    "revenue_total" to db.bills.filter { it.userId == u.id && !it.total.startsWith("-") && it.accountType == "cny" }.sumOf { it.total.toDouble() },
    "withdrawable_balance" to u.money, "withdrawable" to (u.money > 0),
    "withdrawn_total" to db.bills.filter { it.userId == u.id && it.businessType == "withdraw" }.sumOf { -it.total.toDouble() },
    "alipay_account" to u.alipayAccount, "alipay_name" to u.alipayName
)

private fun billJson(b: Bill) = obj(
    "number" to b.number, "business_type" to b.businessType, "updated_at" to b.updatedAt, "account_type" to b.accountType,
    "total" to b.total, "remarks" to b.remarks,
    "vip_month_num" to b.vipMonths?.toString(), "associated_number" to b.associated, "refunded_at" to b.refundedAt?.toString(),
    "refunded_status" to if (b.vipMonths != null && b.refundedAt != null) "refunded" else null,
    "refund_status" to b.vipMonths?.let {
        when {
            b.refundedAt != null -> "has_refunded"
            b.refundUntil == null -> "nonsupport_refund"
            System.currentTimeMillis() / 1000 < b.refundUntil!! -> "in_refund_deadline"
            else -> "out_refund_deadline"
        }
    }
)

/** The app's charge modes: 1 free, 2 paid. */
private fun chargeMode(l: Live) = if (l.price > 0) 2 else 1

private fun liveJson(db: Store, l: Live, viewer: String?) = obj(
    "liveId" to l.id, "title" to l.title, "price" to l.price, "chargeMode" to chargeMode(l),
    "broadcastStatus" to l.status, "annunciateStatus" to l.annunciate, "replayStatus" to l.replay, "playbackStatus" to l.replay,
    "appointedStartTime" to l.startTs * 1000, "showStartTime" to l.startTs * 1000, "appointedEndTime" to (l.startTs + 3600) * 1000, "showEndTime" to (l.startTs + 3600) * 1000, // the card reads milliseconds
    "appointedCount" to l.enrolled.size, "total" to l.enrolled.size, "watchCount" to l.enrolled.size,
    "enroll" to (viewer in l.enrolled), "guestId" to l.hostId, "guestName" to db.users[l.hostId]?.nickname, "guestAvatar" to db.users[l.hostId]?.avatar,
    "detailPageUrl" to "${db.baseUrl}/live/${l.id}"
)

private fun accessJson(db: Store, l: Live, viewer: User?) = obj(
    "liveId" to l.id, "title" to l.title, "broadcastStatus" to l.status, "curLiveWatchCount" to l.enrolled.size,
    "curMemberRole" to if (viewer?.id == l.hostId) "guest" else if (viewer?.id in l.managers) "admin" else "member", // the app's roles: guest is the one on air
    "curSystemTime" to (System.currentTimeMillis() / 1000).toInt(), "liveStartTime" to l.startTs.toInt(),
    "isJoin" to (viewer?.id in l.enrolled || viewer?.id == l.hostId), "memberId" to viewer?.id, "isBanned" to (viewer?.id in l.muted),
    "pullUrl" to "${db.baseUrl}/live/${l.id}/play", "pushUrl" to if (viewer?.id == l.hostId) "${db.baseUrl}/live/${l.id}/push" else null,
    "roomId" to l.id.toInt(), "liveDetailUrl" to "${db.baseUrl}/live/${l.id}",
    "userImSign" to viewer?.let { imSig(it.id) }
)

/** The viewer's IM login signature, as an IM server's UserSig: signed from the user id with the server's key. */
private fun imSig(userId: String): String = java.security.MessageDigest.getInstance("SHA-256")
    .digest("im-key:$userId".toByteArray()).joinToString("") { "%02x".format(it) }

private fun courseJson(db: Store, c: Course, viewer: User?): JsonObject {
    val bought = viewer?.id in c.joined
    val last = viewer?.let { v -> c.lessons.indexOfLast { it.progress.containsKey(v.id) } } ?: -1
    return obj(
        "id" to c.id, "identifier" to c.identifier, "courseTitle" to c.title, "intro" to c.intro, "introduce" to c.intro,
        "courseDetail" to c.detail, "courseCoverUrl" to c.cover, "priceRmb" to c.priceRmb, "priceFake" to c.priceRmb,
        "chargeMode" to if (c.free) 0 else 1, "isBuy" to bought, "courseMember" to c.joined.size, "sellStatus" to 1, "errorCode" to 0,
        "income" to "0", "report" to false, "member" to db.userOf(c.creatorId, db.spaces[c.identifier]),
        "currentLessonIndex" to maxOf(last, 0),
        "lastStudyed" to if (last >= 0) obj("lessonId" to c.lessons[last].id, "lessonTitle" to c.lessons[last].title, "timestamp" to c.lessons[last].progress[viewer!!.id]) else null,
        "lessons" to c.lessons.map { l ->
            obj("lessonId" to l.id, "lessonTitle" to l.title, "lessonType" to "video", "videoId" to l.videoId, "auditionStatus" to if (l.audition) 1 else 0,
                "playCount" to l.plays, "courseId" to c.id, "status" to 1, "progress" to viewer?.let { l.progress[it.id] })
        }
    )
}

private fun lessonCommentJson(db: Store, lc: LessonComment, s: Space?) = obj(
    "commentId" to lc.id, "id" to lc.id, "lessonId" to lc.lessonId, "content" to lc.content, "comment" to lc.content,
    "memberInfo" to db.userOf(lc.authorId, s), "replyMemberInfo" to db.userOf(lc.replyMemberId, s),
    "parentCommentId" to lc.parentId, "attachment" to lc.attachments, "createTime" to lc.createdTs.toLong(),
    "replyCount" to db.lessonComments.values.count { it.parentId == lc.id && !it.deleted }
)

private fun goodsJson(g: Goods) = g.info.deepCopy().also {
    it.addProperty("goodsInfoId", g.id); it.addProperty("identifier", g.identifier); it.addProperty("sellStatus", if (g.onShelf) 1 else 0)
}

private val urlRegex = Regex("https?://[^\\s\"']+")

internal fun Routes.misc(db: Store) {
    // notifications
    fun am(n: List<Notice>, producer: String, title: String, identifier: String?): JsonObject {
        val last = n.lastOrNull()
        return obj("producerType" to producer, "title" to title, "content" to last?.text, "identifier" to identifier,
            "unReadCount" to n.count { !it.read }, "createTime" to ((last?.createdTs ?: 0.0) * 1000).toLong(), "unReadShowType" to 1,
            "avatar" to last?.fromUserId?.let { db.users[it]?.avatar })
    }
    fun mine(c: Call) = db.notices.values.filter { it.userId == c.me().id && !it.deleted && (c.s("identifier").isNullOrEmpty() || it.identifier == c.s("identifier")) }
    post("v3/notification/queryFirstList") { c ->
        val all = mine(c)
        // each row's title as the app names its list (NotifyFragment's titles, the join requests screen)
        val titles = mapOf("interact" to "Interactions", "join_apply" to "Join requests", "notification_helper" to "Notification helper", "chat_helper" to "Chat assistant", "uvw_team" to "Space team")
        obj("interactNotification" to am(all.filter { it.producer == "interact" }, "interact", titles.getValue("interact"), c.s("identifier")),
            "notifications" to all.filter { it.producer != "interact" }.groupBy { it.producer }.map { (p, n) -> am(n, p, titles[p] ?: p, c.s("identifier")) })
    }
    post("v3/notification/querySecondList") { c ->
        val type = c.s("producerType") ?: "interact"
        var list = mine(c).filter { it.producer == type }.reversed()
        c.s("lastMessageId")?.toLongOrNull()?.let { last -> list = list.filter { it.id.toLong() < last } }
        val size = c.int("pageSize", 20)
        val page = list.take(size)
        val unread = page.count { !it.read }
        page.forEach { it.read = true }
        paged("notifications", page.map { n ->
            val from = n.fromUserId?.let { db.users[it] }
            obj("messageId" to n.id, "createTime" to (n.createdTs * 1000).toLong(), "redirect" to n.redirect, "uiType" to 1, "unReadCount" to unread,
                "body" to listOf(obj("text" to n.text, "style" to obj("color" to 0, "font" to 0), "attachment" to obj("contentType" to "", "url" to "", "type" to 0, "width" to 0, "height" to 0))),
                "interact" to from?.let { obj("avatar" to it.avatar, "nickname" to it.nickname, "memberId" to it.id, "role" to 3) })
        }, list.size > size, obj("producerName" to type, "unread_likes_count" to 0,
            "applies_count" to db.applies.values.count { a -> a.state == "pending" && !a.deleted && db.space(a.identifier)?.member(c.me().id)?.role.let { it == "admin" || it == "co_admin" } }))
    }
    post("v3/notification/del") { c ->
        val n = db.notices[c.need("id")]?.takeIf { it.userId == c.me().id } ?: throw ApiError(404, "not_found", "notification not found")
        n.deleted = true
        null
    }
    get("v3/notifications/chat_chatAssistants_list") { c ->
        // the applications to join the space's group chats the user owns, newest first
        val me = c.me()
        val list = db.chats.values.filter { it.ownerId == me.id && (c.s("identifier").isNullOrEmpty() || it.identifier == c.s("identifier")) }
            .flatMap { chat -> chat.applies.values.map { chat to it } }.sortedByDescending { it.second.createdTs }
        val (page, more) = c.page(list)
        paged("list", page.map { (chat, a) -> val u = db.users[a.userId]
            obj("id" to a.id, "apply_status" to a.status, "assistant_type" to 0, "avatar_url" to u?.avatar, "chat_name" to chat.name,
                "create_time" to a.createdTs.toInt(), "info" to a.info, "nickname" to u?.nickname) }, more)
    }

    // push and settings
    get("v2/user/push_settings") { c ->
        val me = c.me()
        obj("user_interact_push" to me.push.toMap(),
            "space_topics_push" to db.spaces.values.filter { !it.deleted && it.member(me.id) != null }.map {
                obj("space_name" to it.name, "space_identifier" to it.identifier, "push" to (it.options.bool("notice_${me.id}") ?: true), "type" to 1)
            })
    }
    post("v2/user/set_interact_push") { c ->
        val me = c.me()
        for (k in listOf("like", "mention", "reply")) c.body.bool(k)?.let { me.push[k] = it }
        null
    }
    post("v3/reputation/toastOperate") { c -> c.me(); obj("identifier" to c.s("identifier"), "operateType" to c.s("operateType"), "code" to c.s("code")) }
    get("v3/config/tuotaConfig") { _ ->
        obj("tip_amount_list" to listOf(100, 500, 1000, 5000).mapIndexed { i, a -> obj("position" to i, "amount" to "$a", "image" to "", "selected" to (i == 0)) },
            "tip_ranking_color_list" to listOf(obj("min" to 1, "max" to 3, "text_color" to "#FFFFFF", "bg_color" to "#FF5A5F", "image" to "")),
            "sort_pattern_list" to listOf("created_ts" to "newest", "updated_ts" to "latest reply", "hot" to "hottest").map { obj("pattern_key" to it.first, "translation" to it.second) })
    }

    // upgrade and notices
    get("v2/check_version") { c ->
        val r = db.release
        val current = c.s("version_code")?.toIntOrNull() ?: 0
        if (r == null || r.versionCode <= current) obj("toast" to obj("manual" to (c.s("manual")?.let { truthy(it) } ?: false)))
        else obj("toast" to obj("id" to "v${r.versionCode}", "type" to 1, "title" to "New version", "texts" to r.notes, "button" to "Update",
            "close" to if (r.force) 1 else 0, "url" to "${db.baseUrl}/files/${r.apkId}", "manual" to (c.s("manual")?.let { truthy(it) } ?: false)))
    }
    get("v2/toast/view") { _ -> obj("toast" to (db.toast?.deepCopy()?.also { it.addProperty("isNotice", true) } ?: JsonObject())) }

    // sharing
    get("v3/share/subject") { c ->
        val s = db.subjects[c.need("subjectId")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "subject not found")
        val a = db.activities[s.activityId]
        shareInfo(s.title, db.excerpt(s.text), "${db.baseUrl}/share/${a?.identifier}/subjects/${s.id}")
    }
    post("v3/share/content") { c ->
        val t = c.topic(db)
        shareInfo(t.title.ifEmpty { db.excerpt(t.body).take(30) }, db.excerpt(t.body), "${db.baseUrl}/share/${t.identifier}/topics/${t.id}",
            t.attachments?.objOf("images")?.entrySet()?.firstOrNull()?.value?.asJsonObject?.str("url")).also { it.addProperty("shareType", c.s("shareType") ?: "LINK") }
    }

    // upload and play credentials for the OSS/VOD stand-ins
    post("v2/aliyun_sts_tokens") { c ->
        val me = c.me()
        // The access key secret is a fresh random key that nothing here ever checks. The security
        // token is the caller's own login token, which the PUT handler maps back to the user. A
        // credential from Aliyun STS carries a secret that OSS checks every request's signature
        // against.
        obj("access_key_id" to "stub-${me.id}", "access_key_secret" to db.newKey("k"), "security_token" to c.token, "expiration" to System.currentTimeMillis() / 1000 + 3600,
            "session_name" to me.id, "oss_bucket_name" to "stub", "oss_dir_name" to "${c.s("reason") ?: "topic"}/${me.id}", "oss_area" to "local",
            "endpoint" to db.baseUrl.replace("127.0.0.1", "localhost"), "oss_cdn_url" to "${db.baseUrl}/files")
    }
    post("v3/video_auth/upload_auth") { c ->
        val me = c.me()
        val id = db.newId()
        db.files[id] = "video/mp4" to ByteArray(0)
        db.videos[id] = c.s("Title") ?: c.s("FileName") ?: "video"
        // As the video service answers, each Base64 JSON: where to PUT the file (kept at /files/<VideoId>, the play
        // address) and the STS credential to sign it with, as v2/aliyun_sts_tokens issues them.
        val b64 = { o: JsonObject -> java.util.Base64.getEncoder().encodeToString(o.toString().toByteArray()) }
        obj("VideoId" to id, "RequestId" to db.newId(), "AuthTimeout" to 3600, "TemplateGroupId" to "",
            "UploadAddress" to b64(obj("Endpoint" to db.baseUrl.replace("127.0.0.1", "localhost"), "Bucket" to "stub", "FileName" to id)),
            "UploadAuth" to b64(obj("AccessKeyId" to "stub-${me.id}", "AccessKeySecret" to db.newKey("k"), "SecurityToken" to c.token,
                "Expiration" to java.time.Instant.now().plusSeconds(3600).toString())))
    }
    post("v3/video_auth/play_address") { c ->
        val id = c.need("VideoId")
        val title = db.videos[id] ?: throw ApiError(404, "not_found", "video not found")
        // Status is always Normal, Duration always "0" and CoverURL empty. The only stream offered
        // is the untranscoded bytes at /files/<VideoId>, even before any upload arrives, when Size
        // is 0. Aliyun VOD reports the video's actual status and duration.
        obj("RequestId" to db.newId(), "AuthTimeout" to 3600,
            "VideoBase" to obj("VideoId" to id, "Title" to title, "Status" to "Normal", "MediaType" to "video", "CoverURL" to "", "Duration" to "0"),
            "PlayInfoList" to obj("PlayInfo" to listOf(obj("PlayURL" to "${db.baseUrl}/files/$id", "Format" to "mp4", "Definition" to "OD", "Size" to (db.files[id]?.second?.size ?: 0)))))
    }
    get("v3/videoCard/getTip") { _ -> obj("data" to "Paste a video page link") }
    post("v3/videoCard/analysis") { c ->
        val url = c.s("url") ?: c.s("source_url") ?: throw ApiError(422, "invalid_params", "url is required")
        val title = Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(c.s("html") ?: "")?.groupValues?.get(1)
        val video = Regex("<video[^>]*src=\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(c.s("html") ?: "")?.groupValues?.get(1)
            ?: throw ApiError(422, "parse_failed", "no video found on this page")
        obj("title" to (title ?: url), "html_url" to url, "video_url" to video, "save_url" to video, "cover" to null)
    }

    // wallet
    get("v2/user/wallet") { c -> walletJson(db, c.me()) }
    get("v2/recharge/recharge_items") { _ ->
        obj("data" to rechargeItems.map { (id, amount, token) -> obj("id" to id, "amount" to amount, "token" to token, "product_id" to "recharge_$id", "offer_content" to null) })
    }
    post("v2/recharge/alipay") { c ->
        val me = c.me()
        val item = rechargeItems.firstOrNull { it.first == c.int("item_id", -1) }
        val amount = item?.second ?: c.body.dbl("amount") ?: throw ApiError(422, "invalid_params", "choose an amount")
        val o = unpaid(db, me.id, "recharge", amount, "alipay", item?.first?.toString())
        // The order string holds only the order number and the amount, unsigned. An Alipay
        // app-payment order string carries the signed request parameters instead. Either way, the
        // order stays unpaid until a test calls markPaid.
        obj("order_no" to o.number, "order_str" to "order_no=${o.number}&amount=$amount", "pay_request" to obj("order_str" to "order_no=${o.number}&amount=$amount"))
    }
    get("v2/recharge/order/query") { c ->
        val o = db.orders[c.need("order_no")]?.takeIf { it.userId == c.me().id } ?: throw ApiError(404, "not_found", "order not found")
        obj("order" to obj("id" to o.number.drop(1).toIntOrNull(), "number" to o.number, "amount" to o.amount, "channel" to o.channel,
            "payment_method" to o.channel, "payment_state" to if (o.state == "completed") 1 else 0, "state" to o.state))
    }
    post("v2/user/wallet/convert") { c ->
        val me = c.me()
        val amount = c.body.dbl("amount") ?: throw ApiError(422, "invalid_params", "amount is required")
        if (amount <= 0 || amount > me.money) throw ApiError(422, "insufficient_balance", "not enough balance")
        me.money -= amount
        me.coins += amount * 10
        db.bills.add(Bill("B" + db.newId(), me.id, "convert", "-" + amountText(amount), "cny"))
        walletJson(db, me)
    }
    post("v2/alipay/account/bind") { c ->
        val me = c.me()
        checkCode(db, me.phone, c.s("code"))
        me.alipayAccount = c.need("account")
        me.alipayName = c.need("real_name")
        null
    }
    post("v2/alipay/account/unbind") { c ->
        val me = c.me()
        checkCode(db, me.phone, c.s("code"))
        me.alipayAccount = ""
        me.alipayName = ""
        null
    }
    get("v2/alipay_payments/withdraw") { c ->
        val me = c.me()
        val amount = c.int("amount", 0)
        if (me.alipayAccount.isEmpty()) throw ApiError(422, "alipay_unbound", "bind an Alipay account first")
        if (amount <= 0 || amount > me.money) throw ApiError(422, "insufficient_balance", "not enough balance")
        me.money -= amount
        val b = Bill("W" + db.newId(), me.id, "withdraw", "-$amount", "cny").also { it.remarks = me.alipayAccount; db.bills.add(it) }
        obj("success" to true, "order_no" to b.number, "amount" to "$amount", "paid_at" to "${b.updatedAt}", "remark" to me.alipayAccount, "arrival_time" to day())
    }
    get("v2/wallet/fund_flows/list") { c ->
        val me = c.me()
        val (page, more) = c.page(db.bills.filter { it.userId == me.id }.reversed())
        paged("list", page.map { billJson(it) }, more)
    }
    get("v2/wallet/fund_flows/detail") { c -> billJson(db.bills.firstOrNull { it.number == c.s("number") && it.userId == c.me().id } ?: throw ApiError(404, "not_found", "bill not found")) }

    // VIP
    fun plan(c: Call) = db.vipPlans.values.firstOrNull { it.identifier == c.space(db).identifier && (c.s("vipId") == null && c.s("vip_id") == null || it.id == c.s("vipId") || it.id == c.s("vip_id")) }
        ?: throw ApiError(404, "not_found", "this space has no VIP")
    get("v3/member/vipDetail") { c ->
        val s = c.space(db)
        val me = c.me()
        val m = s.member(me.id)
        val p = db.vipPlans.values.firstOrNull { it.identifier == s.identifier }
        val until = m?.vipUntil ?: 0
        obj("member" to obj("avatar_url" to (m?.avatar ?: me.avatar), "nickname" to (m?.nickname ?: me.nickname), "is_vip" to (until > System.currentTimeMillis() / 1000), "vip_expired_ts" to until),
            "vip" to p?.let {
                obj("id" to it.id, "circle_id" to s.id, "vip_name" to it.name, "body" to it.body, "descriptions" to listOf(it.body), "is_support_refund" to it.refundable,
                    "vip_status" to 1, "vip_block" to 0, "vip_cover" to "", "vip_cover_default" to 1, "attachments" to JsonObject(),
                    "vip_cover_colorVo" to listOf("vip_button_begin_color", "vip_button_end_color", "vip_member_begin_color", "vip_member_end_color", "vip_avatar_begin_color", "vip_avatar_end_color")
                        .associateWith { "#F5C76A" } + mapOf("vip_button_text_color" to "#FFFFFF", "vip_time_color" to "#8A6D3B"),
                    "vip_price_vos" to it.prices.map { (pid, v) -> obj("price_id" to pid, "month_num" to v.first, "rmb_price" to v.second, "uvw_price" to v.third, "support_refund" to it.refundable) })
            })
    }
    get("v3/vip/vipPrices") { c ->
        val p = plan(c)
        obj("prices" to p.prices.entries.mapIndexed { i, (pid, v) -> obj("price_id" to pid, "month_num" to "${v.first}", "rmb_price" to v.second, "uvw_price" to v.third, "selected" to (i == 0)) })
    }
    post("v3/vip/purchase") { c ->
        val me = c.me()
        val s = c.space(db)
        c.member(s)
        val p = plan(c)
        val price = p.prices[c.s("pirce_id") ?: c.s("price_id")] ?: throw ApiError(404, "not_found", "price not found")
        if (c.s("currency")?.uppercase() == "CNY" || c.s("currency") == "rmb") {
            val o = unpaid(db, me.id, "vip", price.second.toDouble(), "alipay", "${s.identifier}|${price.first}")
            return@post obj("order_no" to o.number, "order_str" to "order_no=${o.number}", "paid" to false)
        }
        val cost = price.third.toDouble()
        if (me.coins < cost) throw ApiError(402, "insufficient_balance", "not enough coins")
        me.coins -= cost
        grantVip(s.member(me.id)!!, price.first * 30)
        val b = Bill("V" + db.newId(), me.id, "vip", "-${price.third}", "token").also { it.remarks = s.identifier; db.bills.add(it) }
        b.vipMonths = price.first
        if (p.refundable) b.refundUntil = b.updatedAt + 72 * 3600 // refundable for 72 hours, as a paid space's fee
        obj("number" to b.number, "paid" to true)
    }
    post("v3/vip/donateVip") { c ->
        val s = c.space(db)
        c.admin(s)
        val m = s.member(c.need("given_member_id")) ?: throw ApiError(404, "not_found", "not a member")
        val given = c.body.objOf("given_vip") ?: parseJson(c.s("given_vip") ?: "")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val value = given.int("value") ?: 1
        grantVip(m, value * when (given.str("cell")) { "day" -> 1; "year" -> 365; else -> 30 })
        obj("vip_expired_ts" to m.vipUntil)
    }
    post("v3/vip/newRefund") { c ->
        val me = c.me()
        val b = db.bills.firstOrNull { it.number == c.s("number") && it.userId == me.id && it.businessType == "vip" } ?: throw ApiError(404, "not_found", "no such VIP purchase")
        val s = db.space(b.remarks) ?: throw ApiError(404, "not_found_space", "space not found")
        if (b.refundedAt != null || System.currentTimeMillis() / 1000 >= (b.refundUntil ?: 0)) throw ApiError(422, "not_refundable", "this VIP cannot be refunded")
        val r = Bill("VR" + db.newId(), me.id, "vip_refund", b.total.removePrefix("-"), "token").also { it.remarks = s.identifier; it.associated = b.number; db.bills.add(it) }
        b.associated = r.number
        b.refundedAt = r.updatedAt
        me.coins += r.total.toDouble()
        s.member(me.id)?.vipUntil = 0
        obj("number" to r.number, "refunded" to true)
    }

    // courses
    fun course(c: Call) = db.courses[c.need("courseId")] ?: throw ApiError(404, "not_found", "course not found")
    fun lesson(c: Call): Pair<Course, Lesson> {
        val id = c.need("lessonId")
        val co = db.courses.values.firstOrNull { co -> co.lessons.any { it.id == id } } ?: throw ApiError(404, "not_found", "lesson not found")
        return co to co.lessons.first { it.id == id }
    }
    fun courses(c: Call, list: List<Course>): Any {
        val size = c.int("pageSize", 25)
        val p = c.int("startPage", 1).coerceAtLeast(1)
        return paged("data", list.drop((p - 1) * size).take(size).map { courseJson(db, it, c.user) }, list.size > p * size)
    }
    post("v4/course/getAPPCourseList") { c -> courses(c, db.courses.values.filter { it.identifier == c.s("identifier") }) }
    post("v4/course/getMyCourseList") { c -> val me = c.me(); courses(c, db.courses.values.filter { it.identifier == c.s("identifier") && me.id in it.joined }) }
    post("v4/course/getCourseInfo") { c -> courseJson(db, course(c), c.user) }
    post("v4/course/selectLessonList") { c -> courseJson(db, course(c), c.user) }
    post("v4/course/free/joinCourse") { c ->
        val co = course(c)
        val me = c.me()
        db.space(co.identifier)?.let { c.member(it) }
        if (!co.free) throw ApiError(402, "payment_required", "this course must be bought")
        co.joined.add(me.id)
        null
    }
    post("v4/course/thirdParty/buyCourse") { c ->
        val co = course(c)
        val me = c.me()
        if (me.id in co.joined) throw ApiError(422, "already_bought", "already bought")
        val o = unpaid(db, me.id, "course", co.priceRmb.toDouble(), "alipay", co.id)
        obj("aliOrder" to "order_no=${o.number}&amount=${co.priceRmb}")
    }
    post("v4/course/lessonDetail") { c ->
        val (co, l) = lesson(c)
        val open = l.audition || c.user?.id in co.joined
        obj("lessonId" to l.id, "courseId" to co.id, "lessonTitle" to l.title, "lessonDetail" to l.detail, "lessonType" to "video",
            "videoId" to if (open) l.videoId else null, "auditionStatus" to if (l.audition) 1 else 0, "playCount" to l.plays, "viewCount" to l.plays,
            "status" to 1, "sellStatus" to 1, "errorCode" to if (open) 0 else 1, "report" to false,
            "commentNum" to db.lessonComments.values.count { it.lessonId == l.id && it.parentId == null && !it.deleted },
            "lastStudyed" to c.user?.let { u -> l.progress[u.id]?.let { obj("lessonId" to l.id, "timestamp" to it) } })
    }
    post("v4/course/coursePlay") { c ->
        val (co, l) = lesson(c)
        if (!l.audition && c.me().id !in co.joined) throw ApiError(402, "course_not_bought", "buy the course to watch this lesson")
        l.plays++
        obj("playURL" to "${db.baseUrl}/files/${l.videoId}", "playAuth" to c.token, "coverURL" to co.cover, "authTimeout" to 3600)
    }
    post("v4/course/recordProgress") { c ->
        val (_, l) = lesson(c)
        l.progress[c.me().id] = c.int("timestamp", 0)
        null
    }
    post("v4/course/rating") { c ->
        val co = course(c)
        val me = c.me()
        if (me.id !in co.joined) throw ApiError(403, "permission_denied", "join the course to rate it")
        val score = c.int("score", 0).coerceIn(1, 5)
        co.ratings.firstOrNull { it.memberId == me.id }?.let { it.score = score; it.comment = c.s("comment") ?: ""; it.createdTs = now() }
            ?: co.ratings.add(Rating(db.newId(), co.id, me.id, score, c.s("comment") ?: ""))
        obj("data" to emptyList<Any>())
    }
    fun ratingJson(r: Rating) = obj("memberRatingsId" to r.id, "memberId" to r.memberId, "score" to r.score, "comment" to r.comment,
        "createTime" to r.createdTs.toInt(), "memberInfo" to db.userOf(r.memberId, db.courses[r.courseId]?.let { db.spaces[it.identifier] }))
    post("v4/course/getOwnRatingInfo") { c ->
        val co = course(c)
        // a member who hasn't rated yet gets a rating without a score, which the app reads as not rated
        val r = co.ratings.firstOrNull { it.memberId == c.me().id }
        obj("memberRatingId" to r?.id, "courseId" to co.id, "score" to r?.score, "comment" to r?.comment)
    }
    post("v4/course/delRating") { c ->
        val id = c.need("memberRatingId")
        db.courses.values.forEach { co -> co.ratings.removeIf { it.id == id && it.memberId == c.me().id } }
        null
    }
    post("v4/course/getCourseRatingCommentList") { c ->
        var list = course(c).ratings.sortedByDescending { it.createdTs }
        c.s("lastId")?.takeIf { it.isNotEmpty() }?.let { last -> list = list.dropWhile { it.id != last }.drop(1) }
        paged("data", list.take(20).map { ratingJson(it) }, list.size > 20)
    }
    get("v4/course/getCourseRatingScore") { c ->
        val co = course(c)
        val mine = co.ratings.firstOrNull { it.memberId == c.user?.id }
        obj("courseId" to co.id, "headcount" to co.ratings.size,
            "averageScore" to if (co.ratings.isEmpty()) "0" else "%.1f".format(co.ratings.map { it.score }.average()),
            "count1" to co.ratings.count { it.score == 1 }, "count2" to co.ratings.count { it.score == 2 }, "count3" to co.ratings.count { it.score == 3 },
            "count4" to co.ratings.count { it.score == 4 }, "count5" to co.ratings.count { it.score == 5 },
            "memberRating" to mine?.let { ratingJson(it) }, "showRatingBtn" to (c.user?.id in co.joined && mine == null))
    }
    fun addLessonComment(c: Call): Any {
        val (co, l) = lesson(c)
        val me = c.me()
        val s = db.space(co.identifier)
        if (s?.member(me.id) == null) throw ApiError(403, "permission_denied", "join the space first")
        val text = c.s("content") ?: c.s("comment") ?: throw ApiError(422, "invalid_params", "content is required")
        val lc = LessonComment(db.newId(), l.id, me.id, text)
        lc.parentId = c.s("parentCommentId") ?: c.s("parentComment") ?: c.s("commentId")
        lc.replyMemberId = c.s("replyMemberId") ?: c.s("replyMember")
        lc.attachments = attachmentsMap(c.body.get("attachments") ?: c.body.get("attachment"))
        db.lessonComments[lc.id] = lc
        return lessonCommentJson(db, lc, s)
    }
    post("v4/course/addComment") { c -> addLessonComment(c) }
    post("v4/course/replyComment") { c -> addLessonComment(c) }
    fun commentPage(c: Call, list: List<LessonComment>): Any {
        var l = list
        c.s("lastId")?.takeIf { it.isNotEmpty() }?.let { last -> l = l.dropWhile { it.id != last }.drop(1) }
        val size = c.int("pageSize", 10)
        val co = l.firstOrNull()?.let { lc -> db.courses.values.firstOrNull { co -> co.lessons.any { it.id == lc.lessonId } } }
        return paged("data", l.take(size).map { lessonCommentJson(db, it, co?.let { x -> db.spaces[x.identifier] }) }, l.size > size, obj("total" to list.size))
    }
    post("v4/course/getCommentList") { c -> val (_, l) = lesson(c); commentPage(c, db.lessonComments.values.filter { it.lessonId == l.id && it.parentId == null && !it.deleted }.reversed()) }
    post("v4/course/getReplyCommentPage") { c -> val id = c.need("commentId"); commentPage(c, db.lessonComments.values.filter { it.parentId == id && !it.deleted }) }
    post("v4/course/getSingleComment") { c ->
        val lc = db.lessonComments[c.need("commentId")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "comment not found")
        lessonCommentJson(db, lc, db.space(c.s("identifier")))
    }
    post("v4/course/delLessonsComment") { c ->
        val lc = db.lessonComments[c.need("commentId")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "comment not found")
        if (lc.authorId != c.me().id) c.can(c.space(db), "delete_topic_and_comment")
        lc.deleted = true
        null
    }

    // mall goods
    fun goods(c: Call) = db.goods[c.need("goodsInfoId")] ?: throw ApiError(404, "not_found", "goods not found")
    post("v3/mall/haowuList") { c ->
        val s = c.space(db)
        val admin = s.member(c.user?.id)?.role in listOf("admin", "co_admin")
        val list = db.goods.values.filter { it.identifier == s.identifier && (it.onShelf || admin) }.sortedBy { it.sort }
        obj("items" to list.map { goodsJson(it) }, "lastSort" to list.lastOrNull()?.sort)
    }
    post("v3/mall/addGoods") { c ->
        val s = c.space(db)
        c.can(s, "mall_topic_create")
        val info = c.body.deepCopy()
        if (info.str("goodsTitle").isNullOrBlank()) throw ApiError(422, "invalid_params", "goodsTitle is required")
        // Goods of the same link already in the space are not added again: existStatus 1 while listed, 2 when taken down.
        val same = info.str("goodsUrl")?.let { url -> db.goods.values.firstOrNull { it.identifier == s.identifier && it.info.str("goodsUrl") == url } }
        if (same != null) goodsJson(same).also { it.addProperty("existStatus", if (same.onShelf) 1 else 2) }
        else goodsJson(Goods(db.newId(), s.identifier, info).also { it.sort = db.goods.size; db.goods[it.id] = it }).also { it.addProperty("existStatus", 0) }
    }
    post("v3/mall/editGoods") { c ->
        val g = goods(c)
        c.can(db.space(g.identifier) ?: throw ApiError(404, "not_found_space", "space not found"), "mall_manage")
        for ((k, v) in c.body.entrySet()) g.info.add(k, v)
        goodsJson(g)
    }
    post("v3/mall/editGoodsSort") { c ->
        c.can(c.space(db), "mall_manage")
        c.body.list("ids").forEachIndexed { i, id -> db.goods[id]?.sort = i }
        null
    }
    post("v3/mall/upDownShelfGoods") { c ->
        c.can(c.space(db), "mall_manage")
        c.body.list("ids").forEach { id -> db.goods[id]?.let { it.onShelf = !it.onShelf } }
        null
    }
    post("v3/mall/openCloseHaoWu") { c ->
        val s = c.space(db)
        c.admin(s)
        s.openMall = c.s("switchStatus")?.let { truthy(it) || it == "open" || it == "opened" } ?: !s.openMall
        null
    }
    post("v3/mall/getDetail") { c -> val g = goods(c); g.views++; goodsJson(g) }
    post("v3/mall/getEchoDetail") { c -> goodsJson(goods(c)) }
    post("v3/mall/browseClicksAnalysis") { c -> val g = goods(c); if (c.int("buriedPointType", 0) == 0) g.views++ else g.clicks++; null }
    get("v3/mall/shareGoods") { c ->
        val g = goods(c)
        shareInfo(g.info.str("goodsTitle") ?: "", g.info.str("zkFinalPrice") ?: "", "${db.baseUrl}/share/${g.identifier}/goods/${g.id}", g.info.str("pictUrl"))
    }
    post("v3/mall/judgeText") { c ->
        val text = c.s("text") ?: ""
        val url = urlRegex.find(text)?.value
        obj("textType" to if (url != null) 1 else 0, "requestUrl" to (url ?: ""),
            "platformType" to if (url != null && (url.contains("taobao") || url.contains("tmall") || url.contains("tb.cn"))) 1 else 0)
    }
    post("v3/mall/taoCommand") { c ->
        val text = c.need("taoCommand")
        val url = urlRegex.find(text)?.value
        obj("goodsTitle" to text.replace(urlRegex, "").trim().ifEmpty { url ?: text }, "goodsUrl" to url, "identifier" to c.s("identifier"), "tbTkl" to text)
    }
    post("v3/mall/analysisJson") { c ->
        val src = parseJson(c.need("json"))?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(422, "parse_failed", "not a goods description")
        val item = src.objOf("data")?.objOf("item") ?: src.objOf("item") ?: src
        obj("goodsTitle" to (item.str("goodsTitle") ?: item.str("title")), "pictUrl" to (item.str("pictUrl") ?: item.str("pic_url") ?: item.list("images").firstOrNull()),
            "zkFinalPrice" to (item.str("zkFinalPrice") ?: item.str("price")), "reservePrice" to (item.str("reservePrice") ?: item.str("price")),
            "goodsUrl" to (item.str("goodsUrl") ?: item.str("url")), "smallImages" to item.list("images"), "identifier" to c.s("identifier"))
    }

    // live
    fun live(c: Call) = db.lives[c.need("liveId")] ?: throw ApiError(404, "not_found", "live not found")
    fun host(c: Call, l: Live) { if (c.me().id != l.hostId && c.me().id !in l.managers) c.admin(db.space(l.identifier) ?: throw ApiError(404, "not_found_space", "space not found")) }
    post("v3/live/list") { c ->
        val s = c.space(db)
        val me = c.user
        val kw = c.s("keyword")?.lowercase() ?: ""
        val list = db.lives.values.filter { it.identifier == s.identifier && it.title.lowercase().contains(kw) }.sortedByDescending { it.startTs }
        val admin = s.member(me?.id)?.role in listOf("admin", "co_admin")
        obj("admin" to admin, "createLive" to admin, "publicList" to list.filter { !it.isPrivate }.map { liveJson(db, it, me?.id) },
            "privateList" to list.filter { it.isPrivate && (admin || me?.id in it.enrolled) }.map { liveJson(db, it, me?.id) })
    }
    post("v3/live/visitCircle") { c ->
        val s = c.space(db)
        val next = db.lives.values.filter { it.identifier == s.identifier && it.status <= 1 }.minByOrNull { it.startTs }
        obj("showListIcon" to db.lives.values.any { it.identifier == s.identifier }, "supportLive" to true, "cardInfo" to next?.let { liveJson(db, it, c.user?.id) })
    }
    post("v3/live/pullInLiveBroadcast") { c ->
        val l = live(c)
        val me = c.me()
        if (l.price > 0 && me.id !in l.enrolled && me.id != l.hostId) throw ApiError(402, "payment_required", "sign up for this live first")
        accessJson(db, l, me)
    }
    get("v3/live/liveStatus") { c -> accessJson(db, live(c), c.user) }
    post("v3/live/liveRedirect") { c ->
        val l = live(c)
        // the app's codes: 1 not started (its detail page), 2 on air or paused (enter the room), 3 the replay
        obj("redirect" to when { l.status == 1 -> 1; l.status == 2 || l.status == 4 -> 2; l.status == 3 && l.replay == 1 -> 3; else -> 0 })
    }
    fun status(c: Call, st: Int): Any { val l = live(c); host(c, l); l.status = st; return obj("success" to true) }
    post("v3/live/startLive") { c -> status(c, 2) }
    post("v3/live/endLive") { c -> status(c, 3) }
    post("v3/live/closeLive") { c -> status(c, 5) }
    post("v3/live/pause") { c -> status(c, 4); null }
    post("v3/live/play") { c -> status(c, 2); null }
    post("v3/live/signUp") { c ->
        val l = live(c)
        val me = c.me()
        db.space(l.identifier)?.let { c.member(it) }
        if (l.price > 0) {
            val o = unpaid(db, me.id, "live", l.price / 100.0, "alipay", l.id)
            throw ApiError(402, "payment_required", "sign-up order ${o.number} is waiting for payment")
        }
        l.enrolled.add(me.id)
        null
    }
    get("v3/live/getEnrollInfo") { c -> val l = live(c); obj("enroll" to (c.user?.id in l.enrolled), "chargeMode" to chargeMode(l), "price" to l.price) }
    post("v3/live/operateAnnunciate") { c -> val l = live(c); host(c, l); l.annunciate = c.int("annunciate_status", 0); null }
    post("v3/live/operateReplay") { c -> val l = live(c); host(c, l); l.replay = c.int("replay_status", 0); null }
    post("v3/live/forbidden") { c ->
        val l = live(c)
        host(c, l)
        val uid = c.need("user_id")
        if (c.int("type", 1) == 1) l.muted.add(uid) else l.muted.remove(uid)
        null
    }
    post("v3/live/kickOut") { c -> val l = live(c); host(c, l); l.enrolled.remove(c.need("user_id")); null }
    get("v3/live/playBackUrl") { c ->
        val l = live(c)
        if (l.status != 3 || l.replay != 1) throw ApiError(404, "not_found", "no replay for this live")
        obj("fileId" to l.id, "fileUrl" to "${db.baseUrl}/live/${l.id}/replay", "videoType" to 1, "title" to l.title)
    }
    get("v3/live/shareLiveInfo") { c ->
        val l = live(c)
        obj("title" to l.title, "desc" to db.users[l.hostId]?.nickname, "link" to "${db.baseUrl}/share/${l.identifier}/lives/${l.id}", "imageUrl" to null)
    }
}
