package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

@Keep
class ChatAssistantList : BaseResponse() {

    /**
     * Stays null when the response carries no list; only deserialization, not outside code,
     * assigns it.
     */
    var list: List<ChatAssistantItem>? = null
        private set

}
