/*
 * Wraps the punch API for activities, subjects, punch notes and remarks, all on one Retrofit
 * client built on first use of the object. Most functions forward their arguments, some in a
 * different order than they take them. A few build query maps or JSON bodies first. The block at
 * the end adds alternate names that only delegate, and two of them overload existing names by
 * parameter types.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.model.AddPunchScoreRequestModel
import com.renrorel.german.model.ChangePunchScoreRequestModel
import com.renrorel.german.model.CreateSubjectRequestModel
import com.renrorel.german.model.FixSubjectRequestModel
import com.renrorel.german.model.PunchNoteRequestModel
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.PunchApi
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.UploadPunchNoteObject
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

object SpaceActivityRequest {

    /**
     * Every function in the object goes through this single client.
     */
    private val api: PunchApi = RetrofitFactory.createClient(AppUrlConfig.baseUrl).create(PunchApi::class.java)

    // 活动详情
    fun fetchActivity(identifier: String, activityId: String, subjectDate: String? = null): Observable<Response<SpaceActivity>> {

        // Both a null and an empty subjectDate leave the map empty, so the server gets no
        // subject_date key.
        val params = hashMapOf<String, String>()
        if (!subjectDate.isNullOrEmpty()) {
            // The !! cannot throw, because the check above has already ruled out null.
            params["subject_date"] = subjectDate!!
        }

        return api.getActivityDetail(identifier, activityId, params)
    }

    /**
     * A null activityId is passed on as is rather than being dropped.
     */
    fun fetchSpaceActivity(identifier: String, activityId: String? = null): Observable<Response<SpaceActivity>> =
            api.getSpaceActivity(identifier, activityId)

    /**
     * getSubjectByDate takes the activity id before the identifier, so the two arguments swap
     * places here.
     */
    fun fetchSubject(identifier: String, activity_id: String, subjectDate: String): Observable<Response<Subject>> =
            api.getSubjectByDate(activity_id, identifier, subjectDate)

    fun editSubject(
            identifier: String,
            activityId: String,
            subjectId: String,
            withAttachment: Boolean = false,
            subjectDate: String? = null
    ): Observable<Response<Subject>> {

        // Only non-null strings are put in it, as the query map of getSubjectDetail requires.
        val params = hashMapOf<String, String>()
        // The identifier goes into the query map here instead of being a separate argument.
        params["identifier"] = identifier
        // With an attachment the query carries attachment_url=1 and action=edit; without one it
        // carries only attachment_url=0.
        if (withAttachment) {
            params["attachment_url"] = "1"
            params["action"] = "edit"
        } else {
            params["attachment_url"] = "0"
        }
        // Unlike fetchActivity, an empty subjectDate is still sent; only null is left out.
        if (subjectDate != null) {
            params["subject_date"] = subjectDate
        }

        return api.getSubjectDetail(activityId, subjectId, params)
    }

    /**
     * The arguments swap places as in fetchSubject, but the body comes back as an untyped
     * JsonObject.
     */
    fun fetchSubjectJson(identifier: String, activity_id: String, subjectDate: String): Observable<Response<JsonObject>> =
            api.getSubjectSaveFlag(activity_id, identifier, subjectDate)

    /**
     * No identifier is sent; the endpoint gets only the two ids and the model.
     */
    fun fixSubject(
            activity_id: String,
            subjectId: String,
            fixThemeRequestModel: FixSubjectRequestModel
    ): Observable<Response<BaseResponse>> =
            api.updateSubject(activity_id, subjectId, fixThemeRequestModel)

    fun createSubject(
            activity_id: String,
            createSubjectModel: CreateSubjectRequestModel
    ): Observable<Response<BaseResponse>> =
            api.createSubject(activity_id, createSubjectModel)

    fun addPunchScore(identifier: String, addPunchScoreRequestModel: AddPunchScoreRequestModel):
            Observable<Response<RemarkModel>> =
            api.addRemark(identifier, addPunchScoreRequestModel)

    /**
     * The remark id in the path comes from the model itself, so model.id must be set before this
     * call.
     */
    fun changePunchScore(identifier: String, model: ChangePunchScoreRequestModel):
            Observable<Response<RemarkModel>> =
            api.updateRemark(identifier, model.id, model)

    fun uploadPunchNote(
            identifier: String,
            activityId: String,
            obj: UploadPunchNoteObject
    ): Observable<Response<Topic>> = api.uploadPunchNote(identifier, activityId, obj)

    /**
     * Both the identifier and the note id come from the model, so both must be set.
     */
    fun createPunchNote(
            activityId: String,
            model: PunchNoteRequestModel
    ): Observable<Response<Topic>> =
            api.updatePunchNote(model.identifier, activityId, model.id, model)


    fun fetchPunch(identifier: String, id: String): Observable<Response<PunchRequestModel>> =
            api.getSettings(identifier, id)

    fun setPunchShowInHome(identifier: String, id: String, showInHome: Boolean): Observable<Response<PunchRequestModel>> {
        // The body is a one-field JSON object, for example {"showInHome":true}, sent with a UTF-8
        // JSON media type.
        val body = JsonObject()
        body.addProperty("showInHome", showInHome)

        return api.showInHome(identifier, id, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
    }

    /*
     * The names callers use (PunchReq), by the endpoint each call means.
     */
    fun activityDetail(identifier: String, activityId: String, subjectDate: String? = null) =
            fetchActivity(identifier, activityId, subjectDate)

    /**
     * The aliases below only delegate; the endpoint that runs is the one named in the target
     * function.
     */
    fun requestActivity(identifier: String, activityId: String? = null) = fetchSpaceActivity(identifier, activityId)

    fun subjectDetail(identifier: String, activityId: String, subjectId: String, withAttachment: Boolean = false,
                      subjectDate: String? = null) = editSubject(identifier, activityId, subjectId, withAttachment, subjectDate)

    fun getSubjectByDate(identifier: String, activityId: String, subjectDate: String) =
            fetchSubject(identifier, activityId, subjectDate)

    fun getSubjectFlag(identifier: String, activityId: String, subjectDate: String) =
            fetchSubjectJson(identifier, activityId, subjectDate)

    /**
     * Same name as the five-argument editSubject above, but this overload updates the subject
     * through fixSubject instead of reading it.
     */
    fun editSubject(activityId: String, subjectId: String, model: FixSubjectRequestModel) =
            fixSubject(activityId, subjectId, model)

    /**
     * With an UploadPunchNoteObject this overload uploads a new note. The two-argument
     * createPunchNote above updates an existing one.
     */
    fun createPunchNote(identifier: String, activityId: String, obj: UploadPunchNoteObject) =
            uploadPunchNote(identifier, activityId, obj)

    /**
     * editPunchNote and updatePunchNote both reach the updatePunchNote endpoint through
     * createPunchNote.
     */
    fun editPunchNote(activityId: String, model: PunchNoteRequestModel) = createPunchNote(activityId, model)

    fun updatePunchNote(activityId: String, model: PunchNoteRequestModel) = createPunchNote(activityId, model)
}
