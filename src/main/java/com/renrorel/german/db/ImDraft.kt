/*
 * Defines a Room row holding at most one draft text per conversation, keyed by conversation id.
 */
package com.renrorel.german.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
class ImDraft : Serializable {

    @ColumnInfo(name = "id")
    @PrimaryKey
    var conversationId: String = ""

    @ColumnInfo(name = "content")
    var content: String? = null

    @ColumnInfo(name = "time")
    var time: Long = 0
}
