/*
 * Response type that adds a list of reward record items to what BaseResponse carries.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep

import com.renrorel.german.ui.base.BaseResponse

import java.io.Serializable

@Keep
data class RewardRecord(
        val list: List<RewardRecordItem>
) : BaseResponse(), Serializable
