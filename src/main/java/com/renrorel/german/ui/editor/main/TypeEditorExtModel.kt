/*
 * Carries the editor's punch context as one Serializable object, so it can be put in an Intent
 * extra or a Bundle. The nullable constructor arguments are turned into non-null defaults once,
 * when the object is built.
 */
package com.renrorel.german.ui.editor.main

import java.io.Serializable

/**
 * What a punch editor is opened for, beside the space: the punch activity and its subject, the
 * card type ("0" a punch of today, "1" a make-up punch on [date]), the day the note or subject is
 * for, the last day the subject may be set ([endDate], empty without a limit) and, when a score
 * comment is edited, the comment's id.
 */
class TypeEditorExtModel(
    activityId: String? = "",
    subjectId: String? = "",
    var subjectTitle: String? = null,
    cardType: String? = "0",
    var subjectDate: String? = null,
    date: String? = null,
    expiryDate: String? = "",
    var remark_id: String? = null
) : Serializable {
    var activityId: String = activityId ?: ""
    var subjectId: String = subjectId ?: ""
    /**
     * A null card type falls back to "0", the punch of today.
     */
    var cardType: String = cardType ?: "0"
    /**
     * Stored under the name endDate; a null expiryDate becomes empty.
     */
    var endDate: String = expiryDate ?: ""
    // an existing subject is opened with its day as subjectDate only (PunchHistoryThemeFragment)
    var date: String? = date ?: subjectDate

    /** The day a punch note is written for. */
    val punchDate: String?
        get() = date
}
