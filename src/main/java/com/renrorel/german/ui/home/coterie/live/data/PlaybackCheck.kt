/*
 * Adds a status check on Public that combines two of its fields.
 */
package com.renrorel.german.ui.home.coterie.live.data

/**
 * 是否正在生成回放地址
 *
 * .playbackStatus == 2 and data.broadcastStatus == 3
 * */
fun Public.isGeneratePlayback(): Boolean {
    return playbackStatus == 2 && broadcastStatus == 3
}
