/*
 * Response type for a password change, adding nothing to BaseResponse.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class ChangePwdResponse : BaseResponse()
