package com.renrorel.german.utils.qq

import android.app.Activity

/** The receiver form of shareLink (proxy/share/ShareDispatch). */
fun QQShareLink.shareLink(activity: Activity?) = shareLink(this, activity)
