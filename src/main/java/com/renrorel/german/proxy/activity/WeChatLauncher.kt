/*
 * Implements ActivityLauncher by calling openWechatGetUserInfo on the referenced activity.
 */
package com.renrorel.german.proxy.activity

import android.app.Activity

import com.renrorel.german.utils.openWechatGetUserInfo

import java.lang.ref.WeakReference

class WeChatLauncher : ActivityLauncher {
    override fun open(weakReference: WeakReference<Activity>) {
        // The call is skipped when the reference is cleared.
        weakReference.get()?.openWechatGetUserInfo()
    }
}
