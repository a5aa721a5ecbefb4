/*
 * Report with its reason, creator and reported topic, all nullable except created_ts, which
 * defaults to zero.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class ReportResponse : BaseResponse() {
    val created_ts: Double = 0.0
    val id: String? = null
    val reason: String? = null
    val user: UserInfo? = null
    val topic: ReportTopic? = null


    /**
     * Nested topic summary with a nullable id, excerpt and Coterie.
     */
    @Keep
    class ReportTopic {
        val id: String? = null
        val excerpt: String? = null
        val space : Coterie? = null
    }

}
