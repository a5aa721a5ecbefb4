package com.renrorel.german.ui.im.event

/**
 * 空事件
 */
class EmptyEvent
