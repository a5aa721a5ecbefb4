/*
 * Defines a Room row in table DRAFT_TOPIC for a topic draft, where every field except the id is a
 * non-null string that defaults to empty, and type defaults to "0".
 */
package com.renrorel.german.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Because autoGenerate is on, an id of 0 counts as unset, so Room assigns a new id when the row is
 * inserted.
 */
@Keep
@Entity(tableName = "DRAFT_TOPIC")
data class DraftTopic(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var groupId: String = "",
    var title: String = "",
    var partitionId: String = "",
    var topicId: String = "",
    var content: String = "",
    var tags: String = "",
    var vote: String = "",
    var uid: String = "",
    var attachments: String = "",
    var type: String = "0"
) :
    Serializable
