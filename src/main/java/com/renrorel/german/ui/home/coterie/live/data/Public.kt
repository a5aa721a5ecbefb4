package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

/*
* {"annunciateStatus":1,"appointedCount":2,"appointedEndTime":1222000,"appointedStartTime":1222000,"broadcastStatus":0,"chargeMode":0,
* "cover":"","guestAvatar":"","guestId":"","guestName":"","liveId":"","liveLength":60,"playbackStatus":0,"price":0,"realityEndTime":1222000,
* "realityStartTime":1222000,"replayStatus":3,"showEndTime":1222000,"showStartTime":1222000,"title":"","total":0}
 */
data class Public(
    val annunciateStatus: Int,
    val appointedEndTime: Long,
    val appointedCount: Int,
    val appointedStartTime: Long,
    val broadcastStatus: Int,
    val chargeMode: Int,
    val cover: String?,
    val detailPageUrl: String?,
    var enroll: Boolean,
    val guestAvatar: String?,
    val guestId: String?,
    val guestName: String?,
    val liveId: String,
    val liveLength: Int,
    val duration: Int,
    val price: Int,
    val realityEndTime: Long,
    val realityStartTime: Long,
    val replayStatus: Int,
    val playbackStatus: Int,
    val showEndTime: Long,
    val showStartTime: Long,
    val title: String?,
    val total: Int,
    val watchCount: Int
) : Serializable
