/*
 * Response holding the list of Coterie spaces passed to its constructor.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.BaseResponse

class SpaceListResponse(val spaces:List<Coterie>) : BaseResponse()
