package com.renrorel.german.ui.im.holder

import android.content.Context
import com.werb.library.MoreViewHolder

/** The screen that shows a chat row (the click handlers of shared cards start from it). */
fun MoreViewHolder<*>.peekContext(): Context = containerView.context

fun MoreViewHolder<*>.getContext(): Context = containerView.context
