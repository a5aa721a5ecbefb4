package com.renrorel.german.widget.card

import com.renrorel.german.MyApp
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth

/**
 * 屏幕宽度-两边padding-5个item的间距
 */
val itemSize: Int =
    (MyApp.instance.screenWidth() - MyApp.instance.dp2px(64f + 4f)) / 5
