/*
 * Describes one condition attached to a chat as a data class, so equality covers every constructor
 * property.
 */
package com.renrorel.german.ui.im.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class Condition(
    @SerializedName("condition_code")
    val conditionCode: String? = null,
    @SerializedName("condition_name")
    val conditionName: String,
    @SerializedName("condition_type")
    val conditionType: Int,
    val expression: Int,
    @SerializedName("group_num")
    var groupNum: Int,
    @SerializedName("value_limit")
    var valueLimit: Int
) : Serializable, Cloneable {

    /**
     * Each "X" in conditionName is replaced by valueLimit, so "X days" with valueLimit 3 reads "3
     * days".
     */
    val conditName: String
        get() = conditionName.replace("X", valueLimit.toString())

    /**
     * Object.clone makes a shallow field copy, and Cloneable keeps it from throwing; groupNum and
     * valueLimit can then be changed on the copy without touching the original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Condition {
        return super.clone() as Condition
    }
}
