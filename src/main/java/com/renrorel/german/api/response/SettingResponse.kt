/*
 * Response holding a single boolean flag, space_invitation_code.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class SettingResponse(val space_invitation_code: Boolean): BaseResponse()
