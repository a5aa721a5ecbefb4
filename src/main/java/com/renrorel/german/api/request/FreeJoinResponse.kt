/*
 * Response extending BaseResponse that holds an invitation id and code, a usage limit starting at
 * 1, zeroed timestamps and an optional space.
 */
package com.renrorel.german.api.request

import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.BaseResponse

class FreeJoinResponse : BaseResponse() {
    private val id: String = ""
    private val code: String = ""
    private val usage_limit: Int = 1
    private var created_ts: Long = 0
    private var expires_at: Long = 0
    private var member_expires_at: Long = 0
    private var space: Coterie? = null
}
