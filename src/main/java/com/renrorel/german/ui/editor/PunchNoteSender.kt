/*
 * Rx function that sends a PunchNoteRequestModel to the create call for the model's activity and
 * returns the Topic response stream, which suits a flatMap step.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.PunchNoteRequestModel
import com.renrorel.german.model.Topic
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import io.reactivex.functions.Function
import io.reactivex.Observable
import retrofit2.Response

internal class PunchNoteSender(private val model: TypeEditorExtModel) : Function<PunchNoteRequestModel, Observable<Response<Topic>>> {

    override fun apply(t: PunchNoteRequestModel): Observable<Response<Topic>> = sendPunchNote(t)

    /**
     * activityId is read from the model on each call rather than at construction, so changes to
     * the model made before the call are picked up.
     */
    fun sendPunchNote(punchNoteRequestModel: PunchNoteRequestModel): Observable<Response<Topic>> {
        return SpaceActivityRequest
                .createPunchNote(model.activityId, punchNoteRequestModel)
    }
}
