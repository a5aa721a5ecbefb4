/*
 * Serializable holder for a mutable list of member ids and an optional owner.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class LabeMemberId(var member_ids : MutableList<String>,var owner : String? = null) : Serializable {

}
