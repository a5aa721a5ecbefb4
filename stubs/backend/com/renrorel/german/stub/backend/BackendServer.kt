package com.renrorel.german.stub.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stands in for the app's own backend, which cannot be had: a small HTTP server on this machine's
 * loopback that keeps everything in memory and answers the app's Retrofit and Koala requests in the
 * JSON shapes its models read. Success bodies are plain model JSON; failures carry a non-2xx status
 * and the app's error envelope `{"error":{"code":..,"message":..}}` (see RxTransformers.handleResponse
 * and model.Error). Paths are served both under `/api/` (AppUrlConfig.apiBaseUrl) and without it
 * (the requests built on AppUrlConfig.baseUrl). A request is identified by `Authorization: token <t>`,
 * with the token this server issued at login; any other token is a visitor.
 *
 * Payments never settle here: every purchase, recharge or paid sign-up stays unpaid unless a test calls
 * [markPaid] itself.
 */
class BackendServer {
    internal val db = Store()
    private val routes = Routes()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The token the app's configuration may use as its visitor token. */
    val visitorToken = "visitor"

    init {
        routes.accounts(db)
        routes.spaces(db)
        routes.topics(db)
        routes.punch(db)
        routes.misc(db)
    }

    /**
     * Starts on 127.0.0.1 and returns the base URL, e.g. `http://127.0.0.1:40123`: at a free port first, then at that
     * same port for every later server in this JVM, since the app's request objects keep the base URL they met first.
     */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        port = s.address.port
        s.createContext("/") { ex -> handle(ex) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        db.baseUrl = "http://127.0.0.1:${s.address.port}"
        return db.baseUrl
    }

    companion object {
        private var port = 0
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- seeding and read-back for the callers that start it ----

    class SeededUser(val id: String, val token: String)

    fun seedUser(phone: String, password: String, name: String, countryCode: String = "86"): SeededUser = synchronized(db) {
        val u = db.userByPhone(phone) ?: newUser(db, name).also { it.phone = phone; it.countryCode = countryCode }
        u.password = password
        SeededUser(u.id, db.issueToken(u))
    }

    /** A space owned by [ownerId]; [joinMode] is free, permission, question or nobody; [kind] free or pay. */
    fun seedSpace(ownerId: String, name: String, joinMode: String = "free", kind: String = "free", identifier: String? = null, question: String? = null): String = synchronized(db) {
        createSpace(db, db.users.getValue(ownerId), name, identifier).also { s ->
            s.joinMode = joinMode; s.kind = kind; s.question = question
            if (kind == "pay") { s.feeAmount = "9.90"; s.feeMode = "permanent" }
        }.identifier
    }

    fun seedMember(identifier: String, userId: String, role: String = "member") = synchronized(db) {
        db.addMember(db.spaces.getValue(identifier), userId, role); Unit
    }

    fun seedTopic(identifier: String, authorId: String, title: String, body: String): String = synchronized(db) {
        Topic(db.newId(), identifier, authorId).also { it.title = title; it.body = body; db.topics[it.id] = it }.id
    }

    /** A video on the video service, as an upload leaves it, made the only attachment of [topicId]; returns its VideoId. */
    fun seedVideo(topicId: String, title: String): String = synchronized(db) {
        val id = db.newId()
        db.files[id] = "video/mp4" to ByteArray(0)
        db.videos[id] = title
        db.topics.getValue(topicId).attachments = obj("videos" to obj("0" to obj("video_id" to id, "title" to title, "cover_url" to "", "pass" to true)))
        id
    }

    /** [userId]'s pending application to join the space, with [answer] to its question. */
    fun seedApply(identifier: String, userId: String, answer: String = ""): String = synchronized(db) {
        Apply(db.newId(), identifier, userId, answer, db.spaces.getValue(identifier).question).also { db.applies[it.id] = it }.id
    }

    fun seedInvitationCode(code: String) = synchronized(db) { db.invitationCodes.add(code); Unit }

    fun seedCourse(identifier: String, creatorId: String, title: String, priceRmb: String = "0", lessons: List<String> = listOf("Lesson 1")): String = synchronized(db) {
        val c = Course(db.newId(), identifier, title, creatorId).also { it.priceRmb = priceRmb }
        lessons.forEach { t -> c.lessons.add(Lesson(db.newId(), c.id, t).also { it.videoId = "v" + it.id }) }
        db.courses[c.id] = c
        c.id
    }

    /** A group chat of the space as the backend makes one: its record and its NIM team, both holding the owner and [memberIds]. */
    fun seedChat(identifier: String, ownerId: String, name: String, vararg memberIds: String): String = synchronized(db) {
        val chat = GroupChat(db.newId(), identifier, name, ownerId).also { db.chats[it.id] = it }
        val nim = com.netease.nimlib.standin.NimServer.get()
        nim.createTeam(chat.id, name, "", obj("identifier" to identifier, "type" to "all", "chat_type" to "public").toString(), ownerId, db.users[ownerId]?.nickname, null)
        chat.members[ownerId] = null
        memberIds.forEach { chat.members[it] = null; nim.addTeamMember(chat.id, it, db.users[it]?.nickname, null, null) }
        chat.id
    }

    fun seedGoods(identifier: String, title: String, price: String): String = synchronized(db) {
        val id = db.newId()
        db.goods[id] = Goods(id, identifier, obj("goodsInfoId" to id, "goodsTitle" to title, "zkFinalPrice" to price, "reservePrice" to price, "identifier" to identifier))
        id
    }

    fun seedLive(identifier: String, hostId: String, title: String, price: Int = 0): String = synchronized(db) {
        Live(db.newId(), identifier, hostId, title).also { it.price = price; db.lives[it.id] = it }.id
    }

    fun seedVip(identifier: String, name: String, months: Int = 1, rmb: String = "30", coins: String = "300", refundable: Boolean = false): String = synchronized(db) {
        val v = VipPlan(db.newId(), identifier, name).also { it.refundable = refundable }
        v.prices[db.newId()] = Triple(months, rmb, coins)
        db.vipPlans[v.id] = v
        v.id
    }

    fun seedPartition(identifier: String, name: String, adminIds: List<String> = emptyList()): String = synchronized(db) {
        Partition(db.newId(), identifier, name).also { it.adminIds.addAll(adminIds); db.partitions[it.id] = it }.id
    }

    /** Makes [versionCode] the latest release; its APK is served at the URL the upgrade check returns. */
    fun publishVersion(versionCode: Int, notes: List<String>, force: Boolean = false, apk: ByteArray = ByteArray(0)) = synchronized(db) {
        val id = db.newId()
        db.files[id] = "application/vnd.android.package-archive" to apk
        db.release = Release(versionCode, notes, force, id)
    }

    /** An announcement shown through the toast view. */
    fun publishNotice(title: String, texts: List<String>) = synchronized(db) {
        db.toast = obj("id" to db.newId(), "title" to title, "texts" to texts, "type" to 0, "close" to 0)
    }

    /** The last SMS code the server sent to [phone], as the phone would have received it. */
    fun lastSmsCode(phone: String): String? = synchronized(db) { db.smsCodes[phone]?.first }

    fun userIdOf(token: String): String? = synchronized(db) { db.tokens[token] }

    /** The role [userId] holds in the space, or null when not (or no longer) a member. */
    fun roleIn(identifier: String, userId: String): String? = synchronized(db) { db.spaces.getValue(identifier).member(userId)?.role }

    /** The space's applications to join as (applicant id, state, answer). */
    fun applies(identifier: String): List<Triple<String, String, String?>> = synchronized(db) { db.applies.values.filter { it.identifier == identifier && !it.deleted }.map { Triple(it.userId, it.state, it.answer) } }

    /** The spaces [userId] owns, by name. */
    fun spacesOwnedBy(userId: String): List<String> = synchronized(db) { db.spaces.values.filter { it.ownerId == userId && !it.deleted }.map { it.name } }

    /** The live topics of a space as (author id, title, body), oldest first. */
    fun topicsIn(identifier: String): List<Triple<String, String, String>> = synchronized(db) { db.topics.values.filter { it.identifier == identifier && !it.deleted }.map { Triple(it.authorId, it.title, it.body) } }

    /** The [field] of each attachment of [kind] (images, videos, ...) of the space's live topics, e.g. the pictures' url. */
    fun attachedIn(identifier: String, kind: String, field: String): List<String> = synchronized(db) { db.topics.values.filter { it.identifier == identifier && !it.deleted }.flatMap { t -> t.attachments?.objOf(kind)?.entrySet()?.mapNotNull { it.value.asJsonObject.str(field) } ?: emptyList() } }

    /** The live comments and replies on a topic as (author id, content), oldest first. */
    fun commentsOn(topicId: String): List<Pair<String, String>> = synchronized(db) { db.comments.values.filter { it.topicId == topicId && !it.deleted }.map { it.authorId to it.content } }

    /** The coins tipped on a topic, one entry a tip. */
    fun tipsOn(topicId: String): List<Int> = synchronized(db) { db.comments.values.filter { it.topicId == topicId && it.tipOutcome > 0 }.map { it.tipOutcome } }

    /** What [userId]'s wallet holds (coins, withdrawable balance), and the Alipay account withdrawals go to. */
    fun seedWallet(userId: String, coins: Double = 0.0, money: Double = 0.0, alipay: String = "") = synchronized(db) {
        db.users.getValue(userId).let { it.coins = coins; it.money = money; it.alipayAccount = alipay; it.alipayName = if (alipay.isEmpty()) "" else it.nickname }
    }

    /** [userId]'s coins and withdrawable balance. */
    fun wallet(userId: String): Pair<Double, Double> = synchronized(db) { db.users.getValue(userId).let { it.coins to it.money } }

    fun orders(userId: String): List<Pair<String, String>> = synchronized(db) { db.orders.values.filter { it.userId == userId }.map { it.number to it.state } }

    /** A test's own settlement of an order: the only way anything here becomes paid. */
    fun markPaid(orderNo: String) = synchronized(db) { settle(db, db.orders.getValue(orderNo)) }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        var status = 200
        var out: ByteArray
        var type = "application/json; charset=utf-8"
        try {
            val path = ex.requestURI.path.trim('/').split('/').map { it.trim() }.filter { it.isNotEmpty() }
                .let { if (it.firstOrNull() == "api") it.drop(1) else it }
            if (ex.requestMethod == "GET" && path.size >= 2 && path[0] == "files") {
                val f = synchronized(db) { db.files[path.drop(1).joinToString("/")] } ?: throw ApiError(404, "not_found", "no such file")
                type = f.first
                out = f.second
            } else if (ex.requestMethod == "PUT") {
                // An OSS PutObject signed with an STS credential v2/aliyun_sts_tokens issued (key id "stub-<user>", the
                // user's token as security token): the bytes are kept under the object key and served at /files/<key>.
                val owner = synchronized(db) { ex.requestHeaders.getFirst("x-oss-security-token")?.let { db.tokens[it] } }
                val bytes = ex.requestBody.readBytes()
                // Only the access key id before the colon is compared with the owner of the
                // security token. The signature after the colon is never checked, and the
                // expiration issued with the credential is never enforced. Aliyun OSS recomputes
                // each request's signature with the key secret and rejects a mismatch or an
                // expired token with its own error codes; here every rejection comes back as
                // InvalidAccessKeyId.
                if (owner == null || ex.requestHeaders.getFirst("Authorization")?.startsWith("OSS stub-$owner:") != true) {
                    status = 403
                    type = "application/xml"
                    out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code><Message>The OSS Access Key Id you provided does not exist in our records.</Message><RequestId>${java.util.UUID.randomUUID()}</RequestId><HostId>localhost</HostId></Error>".toByteArray()
                } else {
                    synchronized(db) { db.files[path.joinToString("/")] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to bytes }
                    ex.responseHeaders.add("ETag", "\"${java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }}\"")
                    out = ByteArray(0)
                }
            } else {
                val (route, params) = routes.find(ex.requestMethod, path)
                    ?: throw ApiError(404, "not_found", "no route for ${ex.requestMethod} /${path.joinToString("/")}")
                val result = synchronized(db) { route.handler(readCall(ex, params)) }
                if (result is Raw) {
                    type = result.type
                    out = result.bytes
                } else out = (result ?: JsonObject()).toString().toByteArray()
            }
        } catch (e: ApiError) {
            status = e.status
            out = obj("error" to obj("code" to e.code, "message" to e.message, "message_detail" to e.detail)).toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            out = obj("error" to obj("code" to "server_error", "message" to (e.message ?: e.toString()))).toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun readCall(ex: HttpExchange, params: Map<String, String>): Call {
        val query = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            query[k] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val raw = ex.requestBody.readBytes()
        val ctype = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = JsonObject()
        when {
            ctype.startsWith("multipart/") -> readMultipart(raw, ctype, body)
            ctype.startsWith("application/x-www-form-urlencoded") -> String(raw).split('&').filter { it.isNotEmpty() }.forEach {
                putField(body, URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
            else -> parseJson(String(raw))?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) -> body.add(k, v) }
        }
        // A Koala request object sent whole as JSON carries its form fields under "params".
        body.objOf("params")?.entrySet()?.toList()?.forEach { (k, v) -> if (!body.has(k)) putField(body, k, if (v.isJsonPrimitive) v.asString else v) }
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("token")?.trim()
        val user = token?.let { db.tokens[it] }?.let { db.users[it] }
        return Call(params, query, body, user, token)
    }

    /** `mobile[phone_number]=x` becomes `{"mobile":{"phone_number":"x"}}`, as a JSON body would carry it. */
    private fun putField(body: JsonObject, key: String, value: Any) {
        val m = Regex("^([^\\[]+)\\[([^\\]]+)]$").find(key)
        if (m != null) {
            val inner = body.objOf(m.groupValues[1]) ?: JsonObject().also { body.add(m.groupValues[1], it) }
            inner.add(m.groupValues[2], toJson(value))
        } else body.add(key, toJson(value))
    }

    private fun readMultipart(raw: ByteArray, ctype: String, body: JsonObject) {
        val boundary = ctype.substringAfter("boundary=").trim('"')
        val text = String(raw, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (head.isEmpty()) continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) {
                val id = db.newId()
                val partType = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
                db.files[id] = partType to content.toByteArray(Charsets.ISO_8859_1)
                putField(body, name, "${db.baseUrl}/files/$id")
            } else putField(body, name, String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        }
    }
}

/** A non-JSON answer, e.g. an image. */
internal class Raw(val type: String, val bytes: ByteArray)

internal class ApiError(val status: Int, val code: String, override val message: String, val detail: JsonObject? = null) : Exception(message)

internal class Call(val path: Map<String, String>, val query: Map<String, String>, val body: JsonObject, val user: User?, val token: String?) {
    /** A parameter from the path, the query or the body, in that order. */
    fun s(name: String): String? = path[name] ?: query[name] ?: body.str(name)
    fun need(name: String): String = s(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError(422, "invalid_params", "$name is required")
    fun int(name: String, default: Int) = s(name)?.toDoubleOrNull()?.toInt() ?: default
    fun me(): User = user ?: throw ApiError(401, "unauthorized", "please log in")
    /** 1-based page of [items], with the page size from per_page/pageSize. */
    fun <T> page(items: List<T>, pageKey: String = "page", sizeKey: String = "per_page", defaultSize: Int = 25): Pair<List<T>, Boolean> {
        val size = int(sizeKey, defaultSize).coerceAtLeast(1)
        val p = int(pageKey, 1).coerceAtLeast(1)
        val from = (p - 1) * size
        return items.drop(from).take(size) to (items.size > from + size)
    }
}

internal class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?) {
    val literals = parts.count { !it.startsWith("{") }
}

internal class Routes {
    private val all = mutableListOf<Route>()
    fun get(p: String, h: (Call) -> Any?) = add("GET", p, h)
    fun post(p: String, h: (Call) -> Any?) = add("POST", p, h)
    fun patch(p: String, h: (Call) -> Any?) = add("PATCH", p, h)
    private fun add(m: String, p: String, h: (Call) -> Any?) { all.add(Route(m, p.split('/'), h)) }

    /** The matching route with the most literal segments, so `v2/spaces/reorder` wins over `v2/spaces/{identifier}`. */
    fun find(method: String, path: List<String>): Pair<Route, Map<String, String>>? =
        all.filter { it.method == method && it.parts.size == path.size }
            .filter { r -> r.parts.indices.all { i -> r.parts[i].startsWith("{") || r.parts[i] == path[i] } }
            .maxByOrNull { it.literals }
            ?.let { r -> r to r.parts.indices.filter { r.parts[it].startsWith("{") }.associate { r.parts[it].trim('{', '}') to path[it] } }
}

/** A paged list body with the app's BaseResponse meta. */
internal fun paged(key: String, items: List<JsonElement>, more: Boolean, extra: JsonObject? = null): JsonObject {
    val o = extra ?: JsonObject()
    o.add(key, arr(items))
    o.add("meta", obj("more" to more, "lastId" to (items.lastOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.str("id") ?: "")))
    return o
}

internal fun newUser(db: Store, name: String): User {
    val id = db.newId()
    return User(id, "U$id", name).also { db.users[id] = it }
}

internal fun createSpace(db: Store, owner: User, name: String, identifier: String? = null): Space {
    val key = identifier ?: db.newKey("s")
    val s = Space(db.newId(), key, name, owner.id)
    db.spaces[key] = s
    db.addMember(s, owner.id, "admin")
    return s
}
