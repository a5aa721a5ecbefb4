/*
 * Response type that adds no fields of its own to BaseResponse.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class ReJoinPaySpaceResponse : BaseResponse() {
}
