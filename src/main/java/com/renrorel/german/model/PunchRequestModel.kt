/*
 * Serializable request payload for a punch task, where required settings are passed to the
 * constructor and optional ones are set afterwards through mutable properties. Only constructor
 * parameters take part in the generated equals, hashCode and copy. Two models that differ only in
 * dayStart or attachments therefore compare equal, and copy resets those later-set values to their
 * defaults.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.ui.editor.UploadAttachmentObject
import java.io.Serializable

@Keep
data class PunchRequestModel(val identifier: String,
                             val allowFill: String,
                             val allowMulti: String,
                             val autoTopic: String,
                             val dakaTimeType: String,
                             val expiryType: String,
                             val requiredNote: String,
                             val ownerJoin: String,
                             val title: String) : Serializable {

    var dayStart: String? = null
    var dayEnd: String? = null
    var description: String? = null
    var expiryEnd: String? = null
    var fillType: String? = null
    /**
     * The four note-rule flags are strings, and each one starts as "0".
     */
    var noteRuleWord: String = "0"
    var noteRuleImage: String = "0"
    var noteRuleAudio: String = "0"
    var noteRuleVideo: String = "0"
    var notice: String? = null
    var noticeTime: String? = null
    var body: String? = null
    var subjectDate: String? = null
    var subjectTitle: String = ""
    var status: Int = 0
    var defaultRule: Int = 1

    var attachments: UploadAttachmentObject.Companion.Att? = null
    var partition_id: String = ""

    var showInHome : Boolean = false

    /**
     * Lists the constructor values and most of the body properties, but defaultRule, partition_id
     * and showInHome do not appear.
     */
    override fun toString(): String {
        return "PunchRequestModel(identifier='$identifier', allowFill='$allowFill', allowMulti='$allowMulti', autoTopic='$autoTopic', dakaTimeType='$dakaTimeType', expiryType='$expiryType', requiredNote='$requiredNote', ownerJoin='$ownerJoin', title='$title', dayStart=$dayStart, dayEnd=$dayEnd, description=$description, expiryEnd=$expiryEnd, fillType=$fillType, noteRuleWord='$noteRuleWord', noteRuleImage='$noteRuleImage', noteRuleAudio='$noteRuleAudio', noteRuleVideo='$noteRuleVideo', notice=$notice, noticeTime=$noticeTime, body=$body, subjectDate=$subjectDate, subjectTitle='$subjectTitle', status=$status, attachments=$attachments)"
    }
}
