/*
 * Response extending BaseResponse with an optional score notice string and an optional Toast.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Toast
import com.renrorel.german.ui.base.BaseResponse

class AddScoreResponse: BaseResponse() {
    val receive_score_notice: String? = null
    val toast: Toast? = null
}
