/*
 * Label data returned as a BaseResponse: constructor fields come from the server, and the body
 * holds client-side flags that equals and hashCode ignore.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

@Keep
data class Label(
    val id: String,
    var name: String,
    var owner: Role,
    val topics_count: Int
) : BaseResponse(), Cloneable {

    var pinned: Boolean = false

    /** [pinned] under the name some callers read and set. */
    var isPinned: Boolean
        get() = pinned
        /**
         * Without this name the setter would compile to setPinned and clash with the setter of
         * pinned.
         */
        @JvmName("setIsPinned") set(value) {
            pinned = value
        }

    var isClicked: Boolean = false
    var edit: Boolean = false
    var member_ids: Array<String>? = null
    var partition: Partition? = null
    var type_name: String? = null

    /**
     * Object.clone makes a shallow copy, so the copy shares its member_ids array and its partition
     * with the original.
     */
    public override fun clone(): Label {
        return super.clone() as Label
    }

    var key: String = ""
}
