/*
 * Response type that carries a list of Tip objects on top of the BaseResponse base.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

@Keep
class Tips(
    val tips: List<Tip>
) : BaseResponse()
