/*
 * Rx Function3 that merges label ids, an attachment and a string into one UploadPunchNoteObject,
 * taking card type and subject id from the model and the text fixed at construction.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import io.reactivex.functions.Function3

class PunchNoteCombiner(private val model: TypeEditorExtModel, private val text: String) : Function3<List<String>, UploadAttachmentObject.Companion.Att, String, UploadPunchNoteObject> {
    override fun apply(t1: List<String>, t2: UploadAttachmentObject.Companion.Att, t3: String): UploadPunchNoteObject {
        // Argument order differs from the parameters: t3 goes fourth and t1 fifth, after cardType,
        // text and subjectId.
        return UploadPunchNoteObject(model.cardType, text, model.subjectId, t3, t1, t2)
    }
}
