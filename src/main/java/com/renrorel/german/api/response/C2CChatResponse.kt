/*
 * Response adding a single im_c2c_group_id string to the BaseResponse fields.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class C2CChatResponse(val im_c2c_group_id: String) : BaseResponse()
