// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.api.WeiboMultiMessage.
package com.sina.weibo.sdk.api

class WeiboMultiMessage {
    var textObject: TextObject? = null
    var imageObject: ImageObject? = null
}
