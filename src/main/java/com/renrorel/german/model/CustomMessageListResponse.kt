/*
 * Response holding a private CustomMessage list that starts empty.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.notify.CustomMessage

class CustomMessageListResponse: BaseResponse() {
    private val customMessages: List<CustomMessage> = arrayListOf()
}
