/*
 * Pairs a CoterieAction with a CoterieDetailResponse in one data class with value equality.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.api.response.CoterieDetailResponse

@Keep
data class CoterieState(val coterieAction: CoterieAction, val coterieDetailResponse: CoterieDetailResponse)
