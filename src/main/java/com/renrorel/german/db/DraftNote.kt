/*
 * Room entity stored in the table DRAFT_PUNCH, whose text columns all default to empty strings.
 */
package com.renrorel.german.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Keep
@Entity(tableName = "DRAFT_PUNCH")
data class DraftNote(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var groupId: String = "",
    var partitionId: String = "",
    var activityId: String = "",
    var subjectId: String = "",
    var punchDate: String = "",
    var cardType: String = "",
    var content: String = "",
    var tags: String = "",
    var attachments: String = "") : Serializable
