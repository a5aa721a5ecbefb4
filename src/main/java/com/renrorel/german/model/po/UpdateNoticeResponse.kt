/*
 * Response holding one UpdateNotice in its toast field; unlike most models here, it is not a data
 * class.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep

import com.renrorel.german.model.vo.UpdateNotice

@Keep
class UpdateNoticeResponse(
    val toast: UpdateNotice
)
