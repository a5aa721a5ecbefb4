/*
 * Carries a coterie detail response and its color response together as one holder that is not
 * Serializable.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.CoterieDetailResponse

@Keep
class CoterieInfo(val coterieDetailResponse: CoterieDetailResponse, val colorResponse: CoterieColorResponse)
