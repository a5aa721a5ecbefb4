/*
 * Helpers that wrap Gson JSON or a raw string in an OkHttp RequestBody using
 * AppUrlConfig.jsonMediaType, for the endpoints that take a RequestBody.
 */
package com.renrorel.german.network.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renrorel.german.utils.AppUrlConfig
import okhttp3.RequestBody

/**
 * Json 转RequetBody
 */
fun JsonObject.json2RequestBody(): RequestBody {
    return RequestBody.create(AppUrlConfig.jsonMediaType, this.toString())
}

/**
 * 先对 Json 执行 apply，再转 RequestBody
 */
fun JsonObject.json2RequestBody(apply: JsonObject.() -> Unit): RequestBody {
    // Runs apply on the receiver itself before serializing it, so the caller's JsonObject keeps
    // the added fields.
    return RequestBody.create(AppUrlConfig.jsonMediaType, this.apply(apply).toString())
}

/**
 * String 转 RequestBody
 */
fun String.string2RequestBody(): RequestBody {
    // The string is sent exactly as given, and nothing checks that it is valid JSON.
    return RequestBody.create(AppUrlConfig.jsonMediaType, this)
}


/**
 * List<String> -> JsonArray
 */
fun ArrayList<String>.toJsonArray(): JsonArray {
    // Copies the items in list order into a new Gson array; an empty list gives an empty array.
    val array = JsonArray()
    this.forEach {
        array.add(it)
    }
    return array
}
