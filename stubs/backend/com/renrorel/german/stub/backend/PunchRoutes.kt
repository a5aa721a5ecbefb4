package com.renrorel.german.stub.backend

import com.google.gson.JsonObject
import java.util.Calendar

// Punch ("daka") check-ins: activities and their settings, daily subjects, check-in notes, remarks,
// calendar records and ranks.

private fun Call.activity(db: Store, key: String = "id"): Activity =
    db.activities[need(key)]?.takeIf { s("identifier") == null || it.identifier == s("identifier") } ?: throw ApiError(404, "not_found", "activity not found")

private fun Call.subject(db: Store, key: String = "id"): Subject =
    db.subjects[need(key)]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "subject not found")

private fun notesOf(db: Store, a: Activity) = db.topics.values.filter { it.activityId == a.id && it.type == "Topic::CheckInNote" && !it.deleted }

/** "2024-05", "2024-05-17", or epoch seconds/millis: the yyyy-MM-dd text it names (the day may be missing). */
private fun dateText(time: String?): String? {
    val t = time?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val n = t.toLongOrNull() ?: return t.replace('/', '-').replace('.', '-')
    return day(if (n > 100_000_000_000L) n / 1000.0 else n.toDouble())
}

private fun settingsJson(a: Activity): JsonObject {
    val o = a.settings.deepCopy()
    o.addProperty("identifier", a.identifier)
    o.addProperty("status", a.status)
    o.addProperty("partition_id", a.partitionId ?: "")
    o.addProperty("showInHome", a.settings.bool("showInHome") ?: true)
    return o
}

private fun saveSubject(db: Store, c: Call, a: Activity, subj: Subject?): Subject {
    val s = subj ?: Subject(db.newId(), a.id, "", "", day()).also { db.subjects[it.id] = it }
    (c.s("subject_title") ?: c.s("subjectTitle"))?.let { s.title = it }
    c.s("body")?.let { s.text = it }
    c.s("subjectDate")?.takeIf { it.isNotEmpty() }?.let { s.date = dateText(it)!! }
    c.s("subjectStatus")?.toIntOrNull()?.let { s.status = it }
    if (c.body.has("attachments")) s.attachments = attachmentsMap(c.body.get("attachments"))
    return s
}

/** [since]: only the check-ins of that day and later count (a week's or a month's rank). */
private fun ranks(db: Store, a: Activity, byScore: Boolean, since: String? = null): List<Triple<String, Int, Int>> =
    notesOf(db, a).filter { since == null || (it.dakaDate ?: "") >= since }.groupBy { it.authorId }.map { (uid, notes) ->
        val score = db.remarks.values.filter { r -> !r.deleted && notes.any { it.id == r.topicId } }.sumOf { it.score ?: 0 }
        Triple(uid, score, notes.mapNotNull { it.dakaDate }.toSet().size)
    }.sortedWith(if (byScore) compareByDescending<Triple<String, Int, Int>> { it.second }.thenByDescending { it.third } else compareByDescending<Triple<String, Int, Int>> { it.third }.thenByDescending { it.second })

internal fun Routes.punch(db: Store) {
    get("v2/spaces/{identifier}/activity") { c ->
        val s = c.space(db)
        val pid = c.s("partition_id")?.takeIf { it.isNotEmpty() && it != "null" }
        val a = db.activities.values.lastOrNull { it.identifier == s.identifier && it.status == 1 && (pid == null || it.partitionId == pid) }
            ?: return@get com.google.gson.JsonNull.INSTANCE // no running check-in: an empty answer, which the app shows as none
        db.activityJson(a)
    }
    post("v2/{identifier}/activities") { c ->
        val s = c.space(db)
        val me = c.me()
        c.can(s, "create_daka")
        val a = Activity(db.newId(), s.identifier, me.id)
        for ((k, v) in c.body.entrySet()) if (k != "attachments") a.settings.add(k, v)
        if (a.settings.str("title").isNullOrBlank()) throw ApiError(422, "invalid_params", "title is required")
        a.partitionId = c.s("partition_id")?.takeIf { db.partitions[it]?.identifier == s.identifier }
        db.activities[a.id] = a
        if (!c.s("subjectTitle").isNullOrBlank()) saveSubject(db, c, a, null)
        Topic(db.newId(), s.identifier, me.id).also {
            it.type = "Topic::Activity"; it.title = a.settings.str("title")!!; it.body = a.settings.str("description") ?: ""
            it.activityId = a.id; it.partitionId = a.partitionId; db.topics[it.id] = it
        }
        db.activityJson(a)
    }
    get("v2/{identifier}/activities/{id}") { c -> db.activityJson(c.activity(db), dateText(c.s("subject_date"))) }
    get("v2/{identifier}/activities/{id}/settings") { c -> settingsJson(c.activity(db)) }
    for (name in listOf("setting", "setting_multi", "setting_daka_time", "setting_auto_topic", "setting_expiry", "setting_fill", "setting_note", "setting_notice")) {
        post("v2/{identifier}/activities/{id}/$name") { c ->
            val a = c.activity(db)
            c.can(c.space(db), "create_daka")
            for ((k, v) in c.body.entrySet()) if (k != "identifier") a.settings.add(k, v)
            obj()
        }
    }
    post("v1/{identifier}/activities/{id}/showInHome") { c ->
        val a = c.activity(db)
        c.can(c.space(db), "create_daka")
        a.settings.addProperty("showInHome", c.body.bool("showInHome") ?: true)
        settingsJson(a)
    }
    fun setStatus(c: Call, status: Int): Topic? {
        val a = c.activity(db)
        c.can(c.space(db), "punch_card_finished")
        a.status = status
        return db.topics.values.firstOrNull { it.activityId == a.id && it.type == "Topic::Activity" }
    }
    post("v2/{identifier}/activities/{id}/restart") { c -> setStatus(c, 1); obj() }
    post("v2/{identifier}/activities/{id}/finish") { c -> setStatus(c, 0)?.let { db.topicJson(it, c.user) } ?: obj() }
    get("v2/activity/rules") { c ->
        val a = c.activity(db, "activityId")
        val st = a.settings
        obj("name" to (st.str("title") ?: ""), "partition_id" to (a.partitionId ?: ""), "data" to listOf(
            obj("rule_name" to "time", "rule_code" to "daka_time", "description" to if (st.str("dakaTimeType") == "0") "${st.str("dayStart")}-${st.str("dayEnd")}" else "any time", "visible" to true),
            obj("rule_name" to "multi", "rule_code" to "allow_multi", "description" to if (st.str("allowMulti") == "1") "several a day" else "once a day", "visible" to true),
            obj("rule_name" to "fill", "rule_code" to "allow_fill", "description" to if (st.str("allowFill") == "1") "missed days may be filled" else "no filling", "visible" to true)
        ))
    }

    // subjects
    get("v2/activities/{activity_id}/subjects") { c ->
        val a = c.activity(db, "activity_id")
        val status = c.s("subjectStatus")?.toIntOrNull()
        val word = c.s("like_word")?.takeIf { it.isNotEmpty() }
        val list = db.subjects.values.filter { it.activityId == a.id && !it.deleted && (status == null || it.status == status) && (word == null || it.date.contains(word) || it.title.contains(word)) }
            .sortedByDescending { it.date }
        val size = c.int("pageSize", 20)
        val p = c.int("pageNumber", 1).coerceAtLeast(1)
        paged("list", list.drop((p - 1) * size).take(size).map { db.subjectJson(it) }, list.size > p * size)
    }
    post("v2/activities/{activity_id}/subjects") { c ->
        val a = c.activity(db, "activity_id")
        c.can(db.space(a.identifier) ?: throw ApiError(404, "not_found_space", "space not found"), "create_daka")
        val date = dateText(c.s("subjectDate")) ?: day()
        if (db.subjects.values.any { it.activityId == a.id && it.date == date && !it.deleted }) throw ApiError(422, "subject_exists", "there is already a subject on $date")
        saveSubject(db, c, a, null)
        obj()
    }
    get("v2/activities/{activity_id}/subjects/detail_by_date") { c ->
        val a = c.activity(db, "activity_id")
        val date = dateText(c.need("subject_date"))
        db.subjects.values.firstOrNull { it.activityId == a.id && it.date == date && !it.deleted }?.let { db.subjectJson(it) }
            ?: throw ApiError(404, "not_found", "no subject on $date")
    }
    get("v2/activities/{activity_id}/subjects/save_flag") { c ->
        val a = c.activity(db, "activity_id")
        val date = dateText(c.s("subjectDate"))
        val s = db.subjects.values.firstOrNull { it.activityId == a.id && it.date == date && !it.deleted }
        // saveflag: whether a theme may still be saved on that day (the theme editor reads it)
        obj("exist" to (s != null), "flag" to (s != null), "saveflag" to (s == null), "subject_id" to s?.id, "subjectDate" to date)
    }
    post("v2/activities/{activity_id}/subjects/{id}") { c ->
        val a = c.activity(db, "activity_id")
        c.can(db.space(a.identifier)!!, "create_daka")
        saveSubject(db, c, a, c.subject(db))
        obj()
    }
    get("v2/activities/{activity_id}/subjects/{id}") { c -> db.subjectJson(c.subject(db)) }
    get("v2/subjects/{subject_id}/attachments/{id}") { c ->
        c.subject(db, "subject_id").attachments?.objOf("files")?.objOf(c.need("id"))?.also { it.addProperty("detail", true) }
            ?: throw ApiError(404, "not_found", "attachment not found")
    }
    post("v3/topic/activity/delSubject") { c ->
        val subj = c.subject(db)
        c.can(c.space(db), "create_daka")
        subj.deleted = true
        null
    }

    // check-in notes
    post("v2/{identifier}/activities/{activity_id}/check_in_notes") { c ->
        val s = c.space(db)
        val me = c.me()
        val a = c.activity(db, "activity_id")
        c.member(s)
        c.can(s, "punch_card_participation")
        if (a.status != 1) throw ApiError(422, "activity_finished", "this check-in has ended")
        val date = dateText(c.s("dakaDate")) ?: day()
        if (date > day()) throw ApiError(422, "invalid_date", "cannot check in for a future day")
        if (date != day() && a.settings.str("allowFill") != "1") throw ApiError(422, "fill_not_allowed", "missed days cannot be filled")
        if (a.settings.str("allowMulti") != "1" && notesOf(db, a).any { it.authorId == me.id && it.dakaDate == date }) throw ApiError(422, "already_checked_in", "already checked in on $date")
        val t = Topic(db.newId(), s.identifier, me.id)
        t.type = "Topic::CheckInNote"
        t.activityId = a.id
        t.dakaDate = date
        t.subjectId = c.s("subject_id") ?: db.subjects.values.firstOrNull { it.activityId == a.id && it.date == date && !it.deleted }?.id
        t.body = c.s("body") ?: ""
        t.partitionId = c.s("partition_id")?.takeIf { db.partitions[it]?.identifier == s.identifier } ?: a.partitionId
        t.labelIds = c.body.list("label_ids").filter { db.labels[it]?.identifier == s.identifier }.toMutableList()
        t.attachments = attachmentsMap(c.body.get("attachments"))
        db.topics[t.id] = t
        // the EXP toast, in the form the like and comment answers carry
        db.topicJson(t, me).also { it.add("toast", expToast(db, s, me.id, "check_in")) }
    }
    post("v2/{identifier}/activities/{activity_id}/check_in_notes/{id}") { c ->
        val t = c.topic(db)
        if (t.authorId != c.me().id) throw ApiError(403, "permission_denied", "only the author may edit")
        c.s("body")?.let { t.body = it }
        if (c.body.has("label_ids")) t.labelIds = c.body.list("label_ids").filter { db.labels[it]?.identifier == t.identifier }.toMutableList()
        if (c.body.has("attachments")) t.attachments = attachmentsMap(c.body.get("attachments"))
        t.updatedTs = now()
        db.topicJson(t, c.user)
    }
    post("v3/topic/activity/delPushCard") { c ->
        val t = c.topic(db)
        if (t.authorId != c.me().id) c.can(c.space(db), "delete_topic_and_comment")
        t.deleted = true
        obj()
    }
    fun highlight(c: Call, on: Boolean): Any {
        val t = c.topic(db)
        c.can(c.space(db), "remark_and_highlight")
        t.highlighted = on
        return db.topicJson(t, c.user)
    }
    post("v2/{identifier}/check_in_notes/{id}/highlight") { c -> highlight(c, true) }
    post("v2/{identifier}/check_in_notes/{id}/remove_highlight") { c -> highlight(c, false) }
    post("v2/{identifier}/remarks") { c ->
        val s = c.space(db)
        c.can(s, "remark_and_highlight")
        val t = c.topic(db)
        val r = Remark(db.newId(), t.id, c.me().id, c.s("content") ?: "", c.s("score")?.toIntOrNull())
        r.audio = c.body.objOf("audio")
        db.remarks[r.id] = r
        notify(db, t.authorId, s, "interact", "${c.me().nickname} remarked on your check-in", c.me().id)
        db.remarkJson(r)
    }
    post("v2/{identifier}/remarks/{id}") { c ->
        val r = db.remarks[c.need("id")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "remark not found")
        if (r.authorId != c.me().id) throw ApiError(403, "permission_denied", "only the author may edit")
        c.s("content")?.let { r.content = it }
        c.s("score")?.let { r.score = it.toIntOrNull() }
        c.body.objOf("audio")?.let { r.audio = it }
        db.remarkJson(r)
    }
    post("v3/topic/remark/delRemark") { c ->
        val r = db.remarks[c.need("id")]?.takeIf { !it.deleted } ?: throw ApiError(404, "not_found", "remark not found")
        if (r.authorId != c.me().id) c.can(c.space(db), "remark_and_highlight")
        r.deleted = true
        db.remarkJson(r)
    }

    // calendar and ranks
    get("v2/{identifier}/calendar/check_in_count") { c ->
        val s = c.space(db)
        val a = c.activity(db, "activity_id")
        val uid = c.s("user_id")?.takeIf { it.isNotEmpty() } ?: c.me().id
        val days = notesOf(db, a).filter { it.authorId == uid }.mapNotNull { it.dakaDate }.toSet()
        obj("partitionId" to a.partitionId, "userInfo" to db.userOf(uid, s), "dakaTotalCount" to "${days.size}",
            "dakaContinuCount" to "${db.serialDays(days.toList())}", "myCalendarPage" to (uid == c.user?.id))
    }
    fun calendar(c: Call, uid: String?): JsonObject {
        val s = c.space(db)
        val a = c.activity(db, "activity_id")
        val month = (dateText(c.s("time")) ?: day()).take(7)
        val mine = notesOf(db, a).filter { (uid == null || it.authorId == uid) }.mapNotNull { it.dakaDate }
        val days = mine.filter { it.startsWith(month) }.toSortedSet().toList()
        val cal = Calendar.getInstance()
        val allowFill = a.settings.str("allowFill") == "1"
        return obj(
            "partitionId" to a.partitionId, "coterie" to db.spaceJson(s, c.user), "spaceActivity" to db.activityJson(a),
            "expiryType" to (a.settings.int("expiryType") ?: 0),
            "year" to cal.get(Calendar.YEAR), "month" to cal.get(Calendar.MONTH) + 1, "day" to cal.get(Calendar.DAY_OF_MONTH),
            "activityStartTime" to day(a.createdTs), "activityEndTime" to (a.settings.str("expiryEnd") ?: ""),
            "list" to days.map { obj("dakaTime" to it) }, "days" to days,
            "allowFill" to allowFill, "surplusType" to if (allowFill) "fill" else "none",
            "surplusCount" to if (allowFill) (a.settings.int("fillCount") ?: 3) - mine.count { it < day() && uid != null } else 0,
            "myCalendarPage" to (uid == c.user?.id)
        )
    }
    get("v2/{identifier}/calendar/month_check_in_records") { c -> calendar(c, c.s("user_id")?.takeIf { it.isNotEmpty() } ?: c.me().id) }
    get("v2/{identifier}/calendar/surplus_check_in_count") { c -> calendar(c, c.user?.id) }
    get("v2/{identifier}/calendar/check_in_records") { c ->
        val a = c.activity(db, "activity_id")
        val date = dateText(c.s("time"))
        var notes = notesOf(db, a).filter { date == null || it.dakaDate?.startsWith(date) == true }
        c.s("user_id")?.takeIf { it.isNotEmpty() }?.let { uid -> notes = notes.filter { it.authorId == uid } }
        notes = if (c.s("sort") == "like" || c.s("sort") == "hot") notes.sortedByDescending { it.likes.size } else notes.sortedByDescending { it.createdTs }
        val me = c.user?.id
        val others = notes.filter { it.authorId != me }
        val (page, more) = c.page(others)
        paged("check_ins", page.map { db.topicJson(it, c.user) }, more,
            obj("total_count" to notes.size, "me" to notes.filter { it.authorId == me }.map { db.topicJson(it, c.user) }))
    }
    get("v2/{identifier}/calendar/user_check_in_records") { c ->
        val s = c.space(db)
        val a = c.activity(db, "activity_id")
        val key = c.s("nickname")?.lowercase()
        var list = ranks(db, a, false).filter { key == null || (db.users[it.first]?.nickname?.lowercase()?.contains(key) ?: false) }
        if (c.s("sort") == "enterTime") list = list.sortedByDescending { s.members[it.first]?.joinedTs ?: 0.0 }
        val size = c.int("pageSize", 10)
        val p = c.int("pageNumber", 1).coerceAtLeast(1)
        paged("list", list.drop((p - 1) * size).take(size).map { (uid, score, count) ->
            obj("member" to db.userOf(uid, s), "memberId" to uid, "nickname" to db.users[uid]?.nickname, "avatar" to db.users[uid]?.avatar,
                "dakaCount" to count, "score" to score, "lastDakaTime" to notesOf(db, a).filter { it.authorId == uid }.mapNotNull { it.dakaDate }.maxOrNull())
        }, list.size > p * size)
    }
    get("v2/{identifier}/scores/rank") { c ->
        val s = c.space(db)
        val a = c.activity(db, "activity_id")
        val weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 // days since Monday
        val since = when (c.s("type")) { "week" -> day(now() - 86_400.0 * weekday); "month" -> day().take(8) + "01"; else -> null }
        val list = ranks(db, a, c.s("type") != "count" && c.s("type") != "daka", since)
            .filter { a.settings.str("ownerJoin") != "0" || s.member(it.first)?.role !in listOf("admin", "co_admin") } // ownerJoin "0": admins not ranked
        val size = 20
        val p = c.int("pageNumber", 1).coerceAtLeast(1)
        val mine = list.indexOfFirst { it.first == c.user?.id }
        obj(
            "list" to list.drop((p - 1) * size).take(size).mapIndexed { i, (uid, score, count) -> obj("member" to db.userOf(uid, s), "score" to score, "dakaCount" to count, "rankNum" to (p - 1) * size + i + 1) },
            "map" to c.user?.let { u -> obj("me" to db.userOf(u.id, s), "score" to list.getOrNull(mine)?.second, "dakaCount" to (list.getOrNull(mine)?.third ?: 0), "rankNum" to mine + 1) },
            "dakaUserCount" to list.size, "meta" to obj("more" to (list.size > p * size))
        )
    }
}
