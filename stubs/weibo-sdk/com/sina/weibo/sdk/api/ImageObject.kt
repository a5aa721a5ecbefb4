// Stand-in for the Weibo SDK 4.x (not served by Maven Central in this version): com.sina.weibo.sdk.api.ImageObject.
package com.sina.weibo.sdk.api

class ImageObject {
    var imagePath: String? = null
}
