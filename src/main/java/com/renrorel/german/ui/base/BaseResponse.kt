/*
 * Base of Gson-read responses; its meta is never null to callers.
 */
package com.renrorel.german.ui.base

import com.google.gson.annotations.SerializedName
import com.renrorel.german.model.Meta
import java.io.Serializable

open class BaseResponse: Serializable {
    @SerializedName("meta")
    private val metaValue: Meta? = Meta()

    /** Never null, like getMeta() (callers read `response.meta`). */
    @get:JvmName("meta")
    val meta: Meta get() = getMeta()

    fun getMeta(): Meta {
        // An explicit JSON null leaves metaValue null, so this falls back to a new Meta.
        return this.metaValue ?: Meta()
    }
}
