/*
 * Serializable response carrying a single Vip detail.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class MemberDetailResponse(
    val vip : Vip
): Serializable
