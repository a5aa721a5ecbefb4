/*
 * Holds a live session's access details, including stream URLs, IM signature and room, with
 * broadcast status, watch count and ban flag kept mutable.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class AccessLiveResponse(
    var broadcastStatus: Int,
    val coverUrl: String?,
    var curLiveWatchCount: Int,
    val curMemberRole: String?,
    val curSystemTime: Int,
    val datumStatus: Int,
    val datumTranscode: TranscodeFile?,
    val datumTransUrl: String?,
    val expiredTime: Int,
    val isJoin: Boolean,
    val lastPauseLiveRole: String?,
    val liveDetailUrl: String?,
    val liveId: String,
    val liveStartTime: Int,
    val memberId: String,
    val pullUrl: String,
    val pushUrl: String,
    val title: String?,
    val userImSign: String,
    val roomId: Int,
    var isBanned: Boolean
) : Serializable {
    /**
     * Renamed JVM setter avoids clashing with setBanned, which Kotlin already generates for
     * isBanned.
     */
    @set:JvmName("setBannedFlag")
    var banned: Boolean
        get() = isBanned
        set(value) {
            isBanned = value
        }
}
