// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.api.TextObject.
package com.sina.weibo.sdk.api

class TextObject {
    var text: String? = null
}
