/*
 * Rx function that uploads an UploadPunchNoteObject, the output type of PunchNoteCombiner, for the
 * model's activity under the coterie identifier, returning the Topic response stream.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.Topic
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import io.reactivex.functions.Function
import io.reactivex.Observable
import retrofit2.Response

class PunchNoteUploader(private val model: TypeEditorExtModel,
                        private val activity: EditorPNoteActivity) : Function<UploadPunchNoteObject, Observable<Response<Topic>>> {

    override fun apply(t: UploadPunchNoteObject): Observable<Response<Topic>> {
        return uploadPunchNote(t)
    }

    fun uploadPunchNote(uploadPunchNoteObject: UploadPunchNoteObject): Observable<Response<Topic>> {
        // The identifier is read from the activity on every call; if getCoterie3() or its
        // identifier is null, the elvis fallback is sent instead of throwing.
        return SpaceActivityRequest
                .uploadPunchNote(activity.getCoterie3()?.identifier ?: "", model.activityId, uploadPunchNoteObject)
    }
}
