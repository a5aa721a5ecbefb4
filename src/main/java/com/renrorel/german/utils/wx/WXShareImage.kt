/*
 * Holds the local image path and target WeChat scene for an image share.
 */
package com.renrorel.german.utils.wx

data class WXShareImage(val imagePath: String, val shareType: WXShareType)
