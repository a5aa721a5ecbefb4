/*
 * Each helper reads the activity's property at call time, so the extracted helpers see its current
 * topic and punch; toHexColor strips one leading '#', so "#1A2B3C" and "1A2B3C" both give
 * "1A2B3C".
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic

// The forms the extracted helpers of PunchNoteShareActivity (ShareClickListener, showPunchScoreToast) read its state by.

internal fun getTopic(activity: PunchNoteShareActivity): Topic? = activity.topic

internal fun getSpaceActivity(activity: PunchNoteShareActivity): SpaceActivity? = activity.spaceActivity

/** A theme colour (hex digits, with or without '#') as the hex digits the share templates take. */
internal fun String.toHexColor(): String = removePrefix("#")
