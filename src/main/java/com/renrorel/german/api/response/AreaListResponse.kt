/*
 * Response carrying a list of Partition entries and a total that defaults to zero.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Partition
import com.renrorel.german.ui.base.BaseResponse

class AreaListResponse(val data: List<Partition>, val total: Int = 0) : BaseResponse() {

}
