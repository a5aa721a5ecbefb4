package com.renrorel.german.ui.home.coterie.punch.originate.event

/**
 * 时间范围事件
 */
class PunchTimeRangeEvent (
    val start: String,
    val end: String
)
