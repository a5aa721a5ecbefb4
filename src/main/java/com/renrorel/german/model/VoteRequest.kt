/*
 * Serializable payload that sends an identifier with the chosen option, using option_id and
 * vote_id as Gson field names.
 */
package com.renrorel.german.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VoteRequest(

        val identifier: String,
        @SerializedName("option_id")
        val optionId: String,
        @SerializedName("vote_id")
        val voteId: String

): Serializable
