/*
 * Data-class response wrapping a list of Category entries on top of BaseResponse.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Category
import com.renrorel.german.ui.base.BaseResponse

data class CategoriesResponse(
        val categories: List<Category>
) : BaseResponse()
