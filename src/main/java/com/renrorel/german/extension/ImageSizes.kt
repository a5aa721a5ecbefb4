/*
 * Sizes a single attached image against a three-column grid derived from the screen width. The
 * grid values are computed once, when the file loads.
 */
package com.renrorel.german.extension

import com.renrorel.german.MyApp
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.utils.screenWidth

private val spacing = dp2px(MyApp.instance, 6f)
private val contentWidth = screenWidth(MyApp.instance) - dp2px(MyApp.instance, 40f)

/** 一张图片的长度 */
private val cellWidth = (contentWidth - spacing * 2) / 3
private val twoCellWidth = cellWidth * 2 + spacing

/** 单图计算逻辑 */
fun AttachmentImage.one(): ImageSize {
    val _width: Int
    val _height: Int
    val ratio = width.toFloat() / height
    // For a landscape or square image, the width is two cells plus a gap and the height is scaled:
    // 1200×800 with twoCellWidth 600 gives 600×400. A portrait image swaps these roles, with a
    // width of at least 64 dp.
    if (ratio >= 1) {
        _width = twoCellWidth
        _height = (_width / ratio).toInt()
    } else {
        _height = twoCellWidth
        _width = (_height * ratio).toInt().takeIf { it >= dp2px(MyApp.instance, 64f) } ?: dp2px(MyApp.instance, 64f)
    }
    return ImageSize(_width, _height)
}
