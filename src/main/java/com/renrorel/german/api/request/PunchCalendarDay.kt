/*
 * One calendar entry holding a mutable dakaTime string.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
class PunchCalendarDay(
    var dakaTime: String
)
