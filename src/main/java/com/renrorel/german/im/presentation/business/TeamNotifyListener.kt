/*
 * Callback taking a flag and a source string; from defaults to an empty string when callers omit
 * it.
 */
package com.renrorel.german.im.presentation.business

/**
 * 群组成员或者群信息发生变化时的通知
 */
interface TeamNotifyListener {

    fun onTeamNotify(flag: Boolean, from: String = "")
}
