/*
 * Extends BaseResponse with two nullable push payloads that only this class can set.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.base.BaseResponse

class PushResponse : BaseResponse() {
    var space_topics_push: List<GroupPushInfo>? = null
        private set
    var user_interact_push: NormalPushResponse? = null
        private set
}
