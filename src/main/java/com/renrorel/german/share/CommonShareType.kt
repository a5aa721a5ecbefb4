/*
 * Kinds of content a share entry can send: link, image or mini program.
 */
package com.renrorel.german.share

enum class CommonShareType {
    LINK, IMAGE, MINI  //链接，图片，小程序
}
