package com.renrorel.german.widget.float_

import com.renrorel.german.ui.course.VideoOperatorView

/*
 * Forms the course float view calls on the player controls.
 */

/** Whether the video is playing now. */
internal fun VideoOperatorView.isStarted(): Boolean = isStart
