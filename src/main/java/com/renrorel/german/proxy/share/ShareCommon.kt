/*
 * Holds the target channel name and the content for each channel in one share action, which a
 * caller fills in before dispatch reads it.
 */
package com.renrorel.german.proxy.share

import android.app.Activity

import com.renrorel.german.utils.qq.QQShareLink
import com.renrorel.german.utils.wx.ShareLink

import java.io.Serializable
import java.lang.ref.WeakReference

data class ShareCommon(
    val shareTo: String
) : Serializable {
    /**
     * These fields start as null and are set later. The activity is held weakly, so a retained
     * ShareCommon does not keep it alive.
     */
    var weakReference: WeakReference<Activity>? = null
    var wxShareLink: ShareLink? = null
    var qqShareLink: QQShareLink? = null
    var wbShareText: String? = null
    var shareImgUrl: String? = null
}
