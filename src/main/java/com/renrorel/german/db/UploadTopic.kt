/*
 * Defines a Room row in table TOPIC_BACK_UPLOAD with most of DraftTopic's fields, replacing
 * attachments and uid with fileList and an integer isUpload flag.
 */
package com.renrorel.german.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The JvmName on isUpload makes its Java setter setIsUpload rather than Kotlin's default
 * setUpload.
 */
@Keep
@Entity(tableName = "TOPIC_BACK_UPLOAD")
data class UploadTopic(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var groupId: String = "",
    var title: String = "",
    var partitionId: String = "",
    var topicId: String = "",
    var content: String = "",
    var tags: String = "",
    var fileList: String = "",
    @set:JvmName("setIsUpload")
    var isUpload: Int = 0,
    var vote: String = "",
    var type: String = "0"

) :
    Serializable
