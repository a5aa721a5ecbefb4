package com.renrorel.german.ui.base

import androidx.annotation.Keep

@Keep
class ListResponse<T> : BaseResponse() {
    private val data: MutableList<T>? = mutableListOf()

    /**
     * Never null: a missing data list yields an empty list.
     */
    fun getData(): List<T> {
        return data ?: mutableListOf()
    }

}
