/*
 * Waits the given number of milliseconds, then shows a colored toast announcing the score. The
 * toast text comes from the punch_succeed string and the current topic's space identifier.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.text.Spanned
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.punch2.PunchToast as SpannedToaster
import kotlinx.coroutines.delay

/**
 * 获得 Score 提示
 */
suspend fun showPunchScoreToast(delay: Long, score: String, activity: PunchNoteShareActivity) {
    delay(delay)
    // A missing topic or space falls back to a single-space identifier.
    val identifier = getTopic(activity)?.space?.identifier ?: " "
    val text = String.format(MyApp.instance.string(R.string.punch_succeed), score)

    val buildColoredText: Spanned =
        ImageUrlUtils.buildColoredText(identifier, text, score.length)

    SpannedToaster.show(buildColoredText)
}
