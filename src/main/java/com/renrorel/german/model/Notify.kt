/*
 * Serializable notification; each val is fixed by its initializer at null or 0.0, so in plain
 * Kotlin code only read can change.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import com.renrorel.german.ui.login.UserInfo

import java.io.Serializable

@Keep
class Notify : Serializable {
    val space: Coterie? = null
    val body: NotifyBody? = null
    /**
     * The object holds two attachment fields of different types, NewNotifyAtt and NotifyAtt.
     */
    val new_attachment: NewNotifyAtt? = null
    val attachment: NotifyAtt? = null
    val kind: String? = null
    val title: String? = null
    val id: String? = null
    val created_ts: Double = 0.0
    val notifiers: List<UserInfo>? = null
    var read: Boolean = false
    val redirect: Redirect? = null
}
