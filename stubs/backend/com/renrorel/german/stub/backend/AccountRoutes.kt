package com.renrorel.german.stub.backend

import com.google.gson.JsonObject
import java.security.SecureRandom

// Accounts: SMS codes, login, registration, profile, password and bindings.

private val random = SecureRandom()

/** Fields may come flat or inside `mobile` (JSON bodies and Koala forms nest them as `mobile[...]`). */
private fun Call.mobile(key: String): String? = body.objOf("mobile")?.str(key) ?: s(key)

private fun validPhone(phone: String?) = phone != null && phone.length in 5..15 && phone.all { it.isDigit() }

/** Checks [code] against the last code sent to [phone]; [consume] makes it single-use. */
internal fun checkCode(db: Store, phone: String?, code: String?, consume: Boolean = true) {
    val sent = phone?.let { db.smsCodes[it] }
    if (sent == null || code == null || sent.first != code.trim()) throw ApiError(422, "invalid_verification_code", "verification code is wrong or expired")
    if (consume) db.smsCodes.remove(phone)
}

private fun loggedIn(db: Store, u: User): JsonObject =
    db.userJson(u, self = true).also { it.add("access_token", obj("token" to db.issueToken(u))) }

private fun existJson(db: Store, u: User) = obj(
    "id" to u.id, "no" to u.no, "nickname" to u.nickname, "avatar" to db.avatar(u.avatar),
    "phoneNumber" to u.phone, "countryCode" to u.countryCode, "loginMethods" to u.loginMethods,
    "wechatNickname" to u.wechatNickname, "balance" to "%.2f".format(u.money), "registrationTime" to u.createdTs.toInt(),
    "createdSpacesCount" to db.spaces.values.count { it.ownerId == u.id && !it.deleted },
    "joinedSpacesCount" to db.spaces.values.count { !it.deleted && it.member(u.id) != null },
    "topicsCount" to db.topics.values.count { it.authorId == u.id && !it.deleted }
)

private fun bindPhone(db: Store, me: User, phone: String, country: String?, password: String?): JsonObject {
    val other = db.userByPhone(phone)
    if (other != null && other.id != me.id) {
        db.pendingBind[me.id] = "mobile" to other.id
        return obj("bindSuccess" to false, "changeBindMethod" to "mobile", "user" to existJson(db, other))
    }
    me.phone = phone
    me.countryCode = country ?: me.countryCode ?: "86"
    if (!password.isNullOrEmpty()) me.password = password
    return obj("bindSuccess" to true)
}

internal fun Routes.accounts(db: Store) {
    post("v2/verification_codes") { c ->
        val phone = c.need("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "invalid phone number")
        val reason = c.s("reason") ?: "registration"
        if (reason == "reset_password" && db.userByPhone(phone) == null) throw ApiError(404, "user_not_found", "no account with this phone number")
        db.smsCodes[phone] = "%06d".format(random.nextInt(1_000_000)) to reason
        null
    }
    post("v2/verification_codes/check") { c ->
        val sent = db.smsCodes[c.need("phone_number")]
        obj("active" to (sent != null && sent.first == c.s("code")?.trim()))
    }
    post("v2/validates/phone_number") { c ->
        val phone = c.s("phone_number")
        val u = db.userByPhone(phone)
        val code = when {
            !validPhone(phone) -> "invalid"
            u == null -> "unused"
            u.password.isNullOrEmpty() -> "no_password_set"
            else -> "already_used"
        }
        obj("code" to code, "validate" to (code != "invalid"))
    }
    post("v2/validates/three_party_mobile") { c ->
        val phone = c.s("phone_number")
        val u = db.userByPhone(phone)
        val code = when {
            !validPhone(phone) -> "invalid"
            u == null -> "unused"
            u.wechatCode != null -> "bound"
            else -> "unbound"
        }
        obj("code" to code, "validate" to (code != "invalid"))
    }
    post("v2/login") { c ->
        val wechat = c.body.objOf("wechat")?.str("code")
        if (wechat != null) {
            val u = db.users.values.firstOrNull { it.wechatCode == wechat }
                ?: newUser(db, "WeChat user").also { it.wechatCode = wechat; it.wechatNickname = it.nickname }
            return@post loggedIn(db, u)
        }
        val phone = c.mobile("phone_number")
        val u = db.userByPhone(phone) ?: throw ApiError(404, "user_not_found", "no account with this phone number")
        val vcode = c.mobile("verification_code")
        if (vcode != null) checkCode(db, phone, vcode)
        else if (u.password.isNullOrEmpty() || u.password != c.mobile("password")) throw ApiError(422, "invalid_password", "wrong phone number or password")
        loggedIn(db, u)
    }
    post("v2/register") { c ->
        val phone = c.mobile("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "invalid phone number")
        checkCode(db, phone, c.s("verification_code"))
        val u = db.userByPhone(phone) ?: newUser(db, "User ${phone!!.takeLast(4)}").also { it.phone = phone }
        u.countryCode = c.mobile("country_code") ?: u.countryCode ?: "86"
        c.mobile("password")?.takeIf { it.isNotEmpty() }?.let { u.password = it }
        c.body.objOf("app")?.str("code")?.takeIf { it.isNotEmpty() }?.let { u.wechatCode = it }
        loggedIn(db, u)
    }
    post("v3/register/mobile") { c ->
        val phone = c.mobile("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "invalid phone number")
        if (db.userByPhone(phone)?.password?.isNotEmpty() == true) throw ApiError(422, "already_used", "this phone number is already registered")
        checkCode(db, phone, c.s("verification_code"))
        val u = db.userByPhone(phone) ?: newUser(db, c.s("nickname") ?: "User").also { it.phone = phone }
        c.s("nickname")?.takeIf { it.isNotBlank() }?.let { u.nickname = it }
        u.countryCode = c.mobile("country_code") ?: "86"
        u.password = c.mobile("password")
        u.gender = c.s("gender")
        c.s("avatar")?.let { u.avatar = it }
        loggedIn(db, u)
    }
    post("v3/register/wechat") { c ->
        val phone = c.mobile("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "invalid phone number")
        checkCode(db, phone, c.s("verification_code"))
        val code = c.body.objOf("app")?.str("code")
        val u = db.userByPhone(phone) ?: newUser(db, "User ${phone!!.takeLast(4)}").also { it.phone = phone }
        u.countryCode = c.mobile("country_code") ?: u.countryCode ?: "86"
        c.mobile("password")?.takeIf { it.isNotEmpty() }?.let { u.password = it }
        if (!code.isNullOrEmpty()) u.wechatCode = code
        loggedIn(db, u)
    }
    post("v2/user/password") { c ->
        val phone = c.s("phone_number") ?: c.user?.phone
        val u = db.userByPhone(phone) ?: throw ApiError(404, "user_not_found", "no account with this phone number")
        checkCode(db, phone, c.s("verification_code"))
        u.password = c.s("new_password") ?: c.need("password")
        null
    }
    post("v2/user/mobile") { c ->
        val me = c.me()
        val phone = c.need("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "invalid phone number")
        val old = c.s("old_verification_code")
        if (old != null) {
            checkCode(db, me.phone, old)
            checkCode(db, phone, c.s("new_verification_code"))
        } else checkCode(db, phone, c.s("verification_code"))
        bindPhone(db, me, phone, c.s("country_code"), c.s("password"))
    }
    post("v3/user/mobile") { c ->
        val me = c.me()
        val phone = c.need("phone_number")
        checkCode(db, phone, c.s("verification_code"))
        bindPhone(db, me, phone, c.s("country_code"), null)
    }
    post("v3/user/changeBind") { c ->
        val me = c.me()
        val (method, otherId) = db.pendingBind.remove(me.id) ?: throw ApiError(422, "no_pending_bind", "nothing to change")
        val other = db.users.getValue(otherId)
        when (c.s("changeBindMethod") ?: method) {
            "wechat" -> { me.wechatCode = other.wechatCode; other.wechatCode = null }
            else -> { me.phone = other.phone; me.countryCode = other.countryCode; other.phone = null }
        }
        obj()
    }
    post("v2/user/wechat") { c ->
        val me = c.me()
        val code = c.body.objOf("app")?.str("code") ?: c.need("code")
        val other = db.users.values.firstOrNull { it.wechatCode == code && it.id != me.id }
        if (other != null) {
            db.pendingBind[me.id] = "wechat" to other.id
            return@post obj("bindSuccess" to false, "changeBindMethod" to "wechat", "user" to existJson(db, other))
        }
        me.wechatCode = code
        me.wechatNickname = me.wechatNickname ?: me.nickname
        obj("bindSuccess" to true)
    }
    post("v3/user/relieveWeChat") { c ->
        val me = c.me()
        checkCode(db, me.phone, c.s("verification_code"))
        me.wechatCode = null
        me.wechatNickname = null
        null
    }
    post("v3/user/logout") { c ->
        c.token?.let { db.tokens.remove(it) }
        null
    }
    get("v2/user") { c -> db.userJson(c.me(), self = true) }
    patch("v2/user") { c ->
        val me = c.me()
        c.s("nickname")?.takeIf { it.isNotBlank() }?.let { me.nickname = it }
        c.s("bio")?.let { me.bio = it }
        c.s("gender")?.let { me.gender = it }
        (c.body.objOf("avatar")?.str("url") ?: c.s("avatar"))?.let { me.avatar = it }
        db.userJson(me, self = true)
    }
    post("v2/user/set_avatar") { c ->
        val me = c.me()
        me.avatar = c.need("avatar")
        db.userJson(me, self = true)
    }
}
