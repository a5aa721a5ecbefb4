package com.renrorel.german.ui.base

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ListResponse<T> : BaseResponse() {
    @SerializedName("data")
    private var dataValue: MutableList<T>? = mutableListOf()

    /** The list itself (callers add to it); a missing list is replaced by an empty one. */
    val data: MutableList<T>
        @JvmName("data") get() = dataValue ?: mutableListOf<T>().also { dataValue = it }

    /**
     * Never null: a missing data list yields an empty list.
     */
    fun getData(): List<T> {
        return data ?: mutableListOf()
    }

}
