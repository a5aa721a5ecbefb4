/*
 * Holds an update prompt or announcement sent by the server and decides whether its dialog should
 * appear, by comparing it with the id and shown count kept in SessionStore. isNotice picks which
 * stored pair is used: checkNoticeId with checkNoticeCount, or checkUpdateId with
 * checkUpdateCount. isShow only reads that pair and updateCount writes it, so callers are expected
 * to check isShow and call updateCount when the dialog is shown. A forced prompt (close == 1)
 * skips the count limit.
 */
package com.renrorel.german.model.vo

import android.webkit.URLUtil
import androidx.annotation.Keep
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.logDebug
import java.io.Serializable

@Keep
class UpdateNotice : Serializable {
    var button: String? = null
    /**
     * Only the value 1 marks a forced prompt through isForce, which makes isShow true whatever the
     * stored count is.
     */
    var close: Int = 0
    var image: String? = null
    var texts: List<String>? = null
    var title: String? = null
    /**
     * hasNewVersion requires this to be 1.
     */
    var type: Int = 0
    var url: String? = null

    // 增加 id 标识
    var id: String? = null

    // 该id已经出现的次数
    var count = -1

    /**
     * Chooses which SessionStore id and count pair isShow and updateCount read and write.
     */
    var isNotice: Boolean = false

    /**
     * 是否手动检查更新
     */
    var manual: Boolean = false

    constructor()

    val isNotEmpty: Boolean
        get() = id.isNullOrEmpty().not()

    /**
     * True only for a non-empty id, type 1 and a url that URLUtil accepts as http or https.
     */
    fun hasNewVersion(): Boolean {
        return id.isNullOrEmpty().not() && type == 1 && URLUtil.isNetworkUrl(url)
    }

    val isShow: Boolean
        get() {
            logDebug("UpdateNotice", "isShow $this ")
            var isShowDialog = false
            if (id.isNullOrEmpty().not()) {
                if (isNotice) {
                    logDebug("UpdateNotice","isShow id ${SessionStore.checkNoticeId} count ${SessionStore.checkNoticeCount}")
                    isShowDialog = when {
                        SessionStore.checkNoticeId != id -> true
                        isForce -> true
                        // For the same id, a stored count of 0 always shows; otherwise the dialog
                        // shows while the stored count does not exceed count. For example, with
                        // count 3 it shows at stored 2 or 3 but not at 4.
                        SessionStore.checkNoticeId == id -> SessionStore.checkNoticeCount == 0 || SessionStore.checkNoticeCount <= count
                        else -> false
                    }
                } else {
                    logDebug("UpdateNotice","isShow id ${SessionStore.checkUpdateId} count ${SessionStore.checkUpdateCount}")
                    isShowDialog = when {
                        SessionStore.checkUpdateId != id -> true
                        isForce -> true
                        SessionStore.checkUpdateId == id -> SessionStore.checkUpdateCount == 0 || SessionStore.checkUpdateCount <= count
                        else -> false
                    }
                }


            }

            logDebug("UpdateNotice", "isShow dialog show is $isShowDialog ")

            return isShowDialog
        }

    /**
     * 构建 弹窗缓存数据
     */
    fun updateCount() {
        logDebug("UpdateNotice", "updateCount $this ")
        // With the default count of -1, nothing is recorded in SessionStore.
        if (count < 0) {
            return
        }
        if (id != null) {
            if (isNotice) {
                logDebug("UpdateNotice","updateCount before update id ${SessionStore.checkNoticeId} count ${SessionStore.checkNoticeCount}")
                // 公告栏
                if (SessionStore.checkNoticeId == id) {
                    // id 相等
                    if (count != 0) {
                        // A stored -1 is treated as never shown, so the first increment sets 1.
                        if (SessionStore.checkNoticeCount == -1) {
                            SessionStore.checkNoticeCount = 1
                        } else {
                            SessionStore.checkNoticeCount++
                        }
                    } else {
                        // A count of 0 keeps the stored count at 0, which isShow always treats as
                        // showable.
                        SessionStore.checkNoticeCount = 0
                    }
                } else {
                    // A different id restarts tracking: the new id is stored and its count starts
                    // at 0 for zero-count or forced prompts, so they show again, and at 1
                    // otherwise.
                    SessionStore.checkNoticeId = id.orEmpty()

                    SessionStore.checkNoticeCount = if (count == 0 || isForce) {
                        // 如果是1 强制更新的，当下次点击的时候立刻弹出
                        0
                    } else {
                        1
                    }
                }
                logDebug("UpdateNotice","updateCount after update id ${SessionStore.checkNoticeId} count ${SessionStore.checkNoticeCount}")
            } else {
                logDebug("UpdateNotice","updateCount before update id ${SessionStore.checkUpdateId} count ${SessionStore.checkUpdateCount}")
                // For updates, a repeated id increments the stored count whatever count is, so a
                // zero count keeps 0 only on the first sighting.
                if (SessionStore.checkUpdateId == id) {
                    if (SessionStore.checkUpdateCount == -1) {
                        SessionStore.checkUpdateCount = 1
                    } else {
                        SessionStore.checkUpdateCount++
                    }
                } else {
                    SessionStore.checkUpdateId = id.orEmpty()

                    SessionStore.checkUpdateCount = if (count == 0 || isForce) {
                        // 如果是1 强制更新的，当下次点击的时候立刻弹出
                        0
                    } else {
                        1
                    }
                }
                logDebug("UpdateNotice","updateCount after update id ${SessionStore.checkUpdateId} count ${SessionStore.checkUpdateCount}")
            }

        }
    }

    /**
     * 是否是强制更新
     */
    val isForce: Boolean
        get() = close == 1

    override fun toString(): String {
        return "UpdateNotice(button=$button, close=$close, image=$image, texts=$texts, title=$title, type=$type, url=$url, id=$id, count=$count, isNotice=$isNotice)"
    }
}
