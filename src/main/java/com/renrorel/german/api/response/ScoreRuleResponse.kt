/*
 * Response carrying an optional list of ItemList entries; data stays null unless filled.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class ScoreRuleResponse: BaseResponse() {
    var data: List<ItemList>? = null
}
