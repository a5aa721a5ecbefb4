package com.renrorel.german.stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

// Shared JSON helpers of the backend stand-in.

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), toJson(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    is Array<*> -> toJson(v.toList())
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().also { o -> pairs.forEach { (k, v) -> if (v != null) o.add(k, toJson(v)) } }

internal fun arr(items: Iterable<Any?>): JsonArray = toJson(items) as JsonArray

internal fun parseJson(text: String): JsonElement? =
    try { if (text.isBlank()) null else JsonParser.parseString(text) } catch (e: Exception) { null }

/** A field as text, whatever its JSON type; arrays and objects come back as their JSON. */
internal fun JsonObject.str(key: String): String? {
    val e = get(key) ?: return null
    return when {
        e.isJsonNull -> null
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

internal fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toDoubleOrNull()?.toInt()

internal fun JsonObject.dbl(key: String): Double? = str(key)?.trim()?.toDoubleOrNull()

internal fun JsonObject.bool(key: String): Boolean? = str(key)?.let { truthy(it) }

internal fun JsonObject.objOf(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/** A list field: a JSON array, or a string holding one (some callers send `"[\"a\"]"`). */
internal fun JsonObject.list(key: String): List<String> {
    var e: JsonElement = get(key) ?: return emptyList()
    if (e.isJsonPrimitive) e = parseJson(e.asString)?.takeIf { it.isJsonArray } ?: return listOf(e.asString)
    if (!e.isJsonArray) return emptyList()
    return e.asJsonArray.filter { !it.isJsonNull }.map { if (it.isJsonPrimitive) it.asString else it.toString() }
}

internal fun truthy(s: String): Boolean = s.trim().lowercase().let { it == "true" || it == "1" || it == "on" || it == "yes" }

/**
 * Upload lists (`{"images":[{...,"index":0}]}`) become the maps the app reads, keyed by each item's
 * index as text (the app's TopicHtmlParser.convertAttachments does the same).
 */
internal fun attachmentsMap(att: JsonElement?): JsonObject? {
    if (att == null || !att.isJsonObject) return null
    val out = JsonObject()
    for ((kind, v) in att.asJsonObject.entrySet()) {
        when {
            v.isJsonArray -> {
                val m = JsonObject()
                v.asJsonArray.forEachIndexed { i, item ->
                    val key = item.takeIf { it.isJsonObject }?.asJsonObject?.str("index") ?: "$i"
                    m.add(key.substringBefore('.'), item)
                }
                out.add(kind, m)
            }
            v.isJsonObject -> out.add(kind, v)
        }
    }
    return out
}
