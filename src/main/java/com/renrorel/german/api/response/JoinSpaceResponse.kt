/*
 * Extends BaseResponse with a read-only reference to an Apply list that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Apply
import com.renrorel.german.ui.base.BaseResponse

class JoinSpaceResponse : BaseResponse() {
    val applies = ArrayList<Apply>()
}
