/*
 * Wraps one shared Gson instance behind synchronized methods for parsing and serialization;
 * parsing returns null for null, blank or unparsable input.
 */
package com.renrorel.german.utils.json

import com.google.gson.Gson

object GsonHelper {

    private val gson = Gson()

    @Synchronized
    fun <T> fromJson(clazz: Class<T>, json: String?): T? {
        if (json.isNullOrBlank()) {
            return null
        }

        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Synchronized
    fun toJson(any: Any): String {
        return gson.toJson(any)
    }
}
