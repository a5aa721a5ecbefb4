/*
 * Response listing ThemeColor entries, defaulting to an empty list when none are given.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.base.BaseResponse

class CoterieColorResponse(val theme_colors: List<ThemeColor> = arrayListOf()): BaseResponse()
