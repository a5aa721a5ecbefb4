/*
 * Serializable pair of title and description text for one bill detail.
 */
package com.renrorel.german.model.vo

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class BillDetail(
    val title: String,
    val desc: String
) : Serializable
