/*
 * An empty subclass of BaseResponse; all its fields and behavior come from there.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.ui.base.BaseResponse

class GetVerifyCodeResponse : BaseResponse()
