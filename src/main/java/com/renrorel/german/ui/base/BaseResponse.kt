package com.renrorel.german.ui.base

import com.renrorel.german.model.Meta
import java.io.Serializable

open class BaseResponse: Serializable {
    private val meta: Meta? = Meta()

    /**
     * Never null: a missing meta yields a fresh Meta.
     */
    fun getMeta(): Meta {
        return this.meta ?: Meta()
    }
}
