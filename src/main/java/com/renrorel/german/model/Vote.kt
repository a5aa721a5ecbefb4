/*
 * A vote with a title, its options and a participant count, which Gson maps from
 * vote_member_count.
 */
package com.renrorel.german.model

import com.google.gson.annotations.SerializedName

data class Vote(
    val title: String,
    @SerializedName("vote_member_count")
    var voteMemberCount: Int,//参加投票的人数
    val options: List<VoteOption>
) : KBaseData {
    /**
     * Because it is declared in the body, id is left out of equals, hashCode, toString and copy.
     */
    val id: String = ""
}
