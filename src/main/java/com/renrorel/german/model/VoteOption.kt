/*
 * One vote choice, with Gson mapping member_count and me_vote onto the choice count and the
 * current user's selection flag.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class VoteOption(
    val id: String,
    var name: String,
    @SerializedName("member_count")
    var memberCount: Int,//选择该选项的人数
    var sort: Int,
    @SerializedName("me_vote")
    var meVote: Boolean,//是否已经选了该选项
): Serializable
