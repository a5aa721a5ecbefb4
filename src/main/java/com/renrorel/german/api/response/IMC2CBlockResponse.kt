/*
 * Subclasses BaseResponse without adding any fields, members or constructor parameters.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class IMC2CBlockResponse : BaseResponse()
