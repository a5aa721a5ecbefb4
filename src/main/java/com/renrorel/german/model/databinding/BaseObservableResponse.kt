/*
 * Serves as a base for data-binding response objects, which are observable through BaseObservable
 * and Serializable, each holding its own Meta.
 */
package com.renrorel.german.model.databinding

import androidx.annotation.Keep
import androidx.databinding.BaseObservable
import com.renrorel.german.model.Meta
import java.io.Serializable

@Keep
open class BaseObservableResponse : BaseObservable(), Serializable {

    private val meta: Meta = Meta()

    fun getMeta(): Meta {
        return meta
    }
}
