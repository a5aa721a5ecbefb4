package com.renrorel.german.extension

import android.view.View

/** The rounded box a card draws behind an expandable block (the topic card's tips): corners of [radius], filled with [backgroundColor]. */
fun View.addExpandView(radius: Float, backgroundColor: Int) = shapeBg(radius, backgroundColor)
