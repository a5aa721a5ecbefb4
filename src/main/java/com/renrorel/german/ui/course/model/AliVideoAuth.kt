/*
 * Holds a play-auth string alongside error fields, an error code and a report flag.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

@Keep
data class AliVideoAuth(
    val error: Any,
    val errorCode: Int,
    val errorMessage: Any,
    val playAuth: String,
    val report: Boolean
)
