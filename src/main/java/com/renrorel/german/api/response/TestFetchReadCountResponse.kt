/*
 * Holds read_nums, a list of Read entries that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.ui.base.BaseResponse

class TestFetchReadCountResponse: BaseResponse() {
    val read_nums: List<Read> = arrayListOf()
}
