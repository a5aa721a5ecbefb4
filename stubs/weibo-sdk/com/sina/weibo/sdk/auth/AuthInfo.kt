// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.auth.AuthInfo.
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, val appKey: String?, val redirectUrl: String?, val scope: String?)
