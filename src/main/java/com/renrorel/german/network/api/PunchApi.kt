/*
 * Declares the HTTP endpoints for activities and their daily subjects, check-in notes, calendar
 * records, score ranks, remarks and per-activity settings. Retrofit generates the implementation.
 * Each method returns a cold RxJava Observable that sends its request only when subscribed and
 * emits one retrofit2 Response, so HTTP error statuses arrive as values for the caller to inspect,
 * while transport failures go to onError. Relative paths carry their own v1, v2 or v3 prefix and
 * resolve against the Retrofit base URL. The interface holds no state, so calls share nothing
 * beyond the ids passed in.
 */
package com.renrorel.german.network.api

import com.google.gson.JsonObject
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.api.request.PuncherCalendarUserResponse
import com.renrorel.german.api.response.RankListResponse
import com.renrorel.german.api.response.RuleDetail
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.api.response.ThemeListResponse
import com.renrorel.german.model.AddPunchScoreRequestModel
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.ChangePunchScoreRequestModel
import com.renrorel.german.model.CreateSubjectRequestModel
import com.renrorel.german.model.FixSubjectRequestModel
import com.renrorel.german.model.PunchNoteRequestModel
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.UploadPunchNoteObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.HashMap

interface PunchApi {

    /**
     * The parameter named sortie is sent as subjectStatus. Entries of options are appended after
     * the fixed queries, so a key repeated there is sent twice rather than replacing the fixed
     * one.
     */
    @GET("v2/activities/{activity_id}/subjects")
    fun listSubjects(
        @Path("activity_id") activityId: String,
        @Query("identifier") identifier: String,
        @Query("subjectStatus") sortie: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<ThemeListResponse>>

    /**
     * A null partitionId drops partition_id from the URL, since Retrofit skips null query values.
     */
    @GET("v2/spaces/{identifier}/activity")
    fun getSpaceActivity(
        @Path("identifier") id: String,
        @Query("partition_id") partitionId: String?
    ): Observable<Response<SpaceActivity>>

    /**
     * The body object is serialized by the converter registered on the Retrofit instance, and only
     * the generic BaseResponse comes back, not the created subject.
     */
    @POST("v2/activities/{activity_id}/subjects")
    fun createSubject(
        @Path("activity_id") activityId: String,
        @Body sortie: CreateSubjectRequestModel
    ): Observable<Response<BaseResponse>>

    /**
     * Here identifier is a path segment before activities, unlike the subject endpoints, which
     * take it as a query parameter.
     */
    @GET("v2/{identifier}/activities/{id}")
    fun getActivityDetail(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @QueryMap options: HashMap<String, String>
    ): Observable<Response<SpaceActivity>>

    /**
     * The date goes under the key subject_date, while getSubjectSaveFlag uses subjectDate, so each
     * key must stay as written for its endpoint.
     */
    @GET("v2/activities/{activity_id}/subjects/detail_by_date")
    fun getSubjectByDate(
        @Path("activity_id") activityId: String,
        @Query("identifier") identifier: String,
        @Query("subject_date") subjectDate: String
    ): Observable<Response<Subject>>

    /**
     * Updates POST to the same path that getSubjectDetail reads with GET, and only the HTTP method
     * separates them.
     */
    @POST("v2/activities/{activity_id}/subjects/{id}")
    fun updateSubject(
        @Path("activity_id") activityId: String,
        @Path("id") id: String,
        @Body model: FixSubjectRequestModel
    ): Observable<Response<BaseResponse>>

    @GET("v2/activities/{activity_id}/subjects/{id}")
    fun getSubjectDetail(
        @Path("activity_id") activityId: String,
        @Path("id") id: String,
        @QueryMap options: HashMap<String, String>
    ): Observable<Response<Subject>>

    /**
     * Addressed by the subject id and attachment id, with no activity id in the path.
     */
    @GET("v2/subjects/{subject_id}/attachments/{id}")
    fun getAttachment(
        @Path("subject_id") subjectId: String,
        @Path("id") id: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<AttachmentFile>>

    @POST("v2/{identifier}/activities")
    fun createActivity(
        @Path("identifier") identifier: String,
        @Body activity: PunchRequestModel
    ): Observable<Response<SpaceActivity>>

    /**
     * The status is a caller-built RequestBody that is sent unchanged with its own media type, and
     * the reply is parsed as PunchRequestModel.
     */
    @POST("v1/{identifier}/activities/{id}/showInHome")
    fun showInHome(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body status: RequestBody
    ): Observable<Response<PunchRequestModel>>

    /**
     * Creating a note and updating one use different body types: UploadPunchNoteObject here and
     * PunchNoteRequestModel in updatePunchNote. Both answer with a Topic.
     */
    @POST("v2/{identifier}/activities/{activity_id}/check_in_notes")
    fun uploadPunchNote(
        @Path("identifier") identifier: String,
        @Path("activity_id") activityId: String,
        @Body note: UploadPunchNoteObject
    ): Observable<Response<Topic>>

    @POST("v2/{identifier}/activities/{activity_id}/check_in_notes/{id}")
    fun updatePunchNote(
        @Path("identifier") identifier: String,
        @Path("activity_id") activityId: String,
        @Path("id") id: String,
        @Body note: PunchNoteRequestModel
    ): Observable<Response<Topic>>

    /**
     * Posts to the same path as deleteActivitySubject, and what is removed is identified only
     * inside the caller-built body. With Void, Retrofit discards any response body, so callers can
     * read only the status and headers.
     */
    @POST("v3/topic/activity/delSubject")
    fun deleteSubject(@Body data: RequestBody): Observable<Response<Void>>

    @POST("v3/topic/activity/delSubject")
    fun deleteActivitySubject(@Body data: RequestBody): Observable<Response<Void>>

    /**
     * Unlike the v2 remark endpoints, this v3 call has no identifier path segment, so everything
     * it needs goes in the body.
     */
    @POST("v3/topic/remark/delRemark")
    fun deleteRemark(@Body data: RequestBody): Observable<Response<RemarkModel>>

    /**
     * The calendar endpoints share one shape: identifier in the path, with every other query
     * parameter supplied by the caller through options.
     */
    @GET("v2/{identifier}/calendar/check_in_count")
    fun getCheckInCount(
        @Path("identifier") identifier: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<PunchCalendarInfoResponse>>

    @GET("v2/{identifier}/calendar/month_check_in_records")
    fun getMonthCheckInRecords(
        @Path("identifier") identifier: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<PunchCalendarResponse>>

    /**
     * Parsed into PunchCalendarResponse, the same type that getMonthCheckInRecords returns.
     */
    @GET("v2/{identifier}/calendar/surplus_check_in_count")
    fun getSurplusCheckInCount(
        @Path("identifier") identifier: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<PunchCalendarResponse>>

    @GET("v2/{identifier}/calendar/check_in_records")
    fun getCheckInRecords(
        @Path("identifier") identifier: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<SubjectNoteResponse>>

    @GET("v2/{identifier}/calendar/user_check_in_records")
    fun getUserCheckInRecords(
        @Path("identifier") identifier: String,
        @QueryMap options: Map<String, String>
    ): Observable<Response<PuncherCalendarUserResponse>>

    /**
     * Restart and finish send no body, so identifier and id in the path alone select the activity.
     */
    @POST("v2/{identifier}/activities/{id}/restart")
    fun restartActivity(
        @Path("identifier") identifier: String,
        @Path("id") id: String
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/finish")
    fun finishActivity(
        @Path("identifier") identifier: String,
        @Path("id") id: String
    ): Observable<Response<Topic>>

    /**
     * activity_id and type are always sent, and params appends further query keys on top of them.
     */
    @GET("v2/{identifier}/scores/rank")
    fun getScoreRank(
        @Path("identifier") identifier: String,
        @Query("activity_id") activityId: String,
        @Query("type") type: String,
        @QueryMap params: Map<String, String>
    ): Observable<Response<RankListResponse>>

    /**
     * Adding and updating a remark use separate request models, and updateRemark also needs the
     * remark id in the path.
     */
    @POST("v2/{identifier}/remarks")
    fun addRemark(
        @Path("identifier") identifier: String,
        @Body remarkModel: AddPunchScoreRequestModel
    ): Observable<Response<RemarkModel>>

    @POST("v2/{identifier}/remarks/{id}")
    fun updateRemark(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body remarkModel: ChangePunchScoreRequestModel
    ): Observable<Response<RemarkModel>>

    /**
     * Highlighting and removing a highlight are two separate bodyless POST endpoints rather than
     * one toggle, and both return a Topic.
     */
    @POST("v2/{identifier}/check_in_notes/{id}/highlight")
    fun highlightNote(
        @Path("identifier") identifier: String,
        @Path("id") id: String
    ): Observable<Response<Topic>>

    @POST("v2/{identifier}/check_in_notes/{id}/remove_highlight")
    fun removeNoteHighlight(
        @Path("identifier") identifier: String,
        @Path("id") id: String
    ): Observable<Response<Topic>>

    /**
     * Each setting_* endpoint below takes a RequestBody that the caller must build with the fields
     * and media type the server expects. Retrofit sends it unchanged, and only a BaseResponse
     * comes back.
     */
    @POST("v2/{identifier}/activities/{id}/setting_multi")
    fun setMultiSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestbody: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_daka_time")
    fun setPunchTime(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestbody: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_auto_topic")
    fun setAutoTopicSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body body: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_expiry")
    fun setSettingExpiry(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body body: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_fill")
    fun setFillSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body body: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_note")
    fun setNoteSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestbody: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_notice")
    fun setNoticeSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestbody: RequestBody
    ): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting")
    fun setActivitySettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String,
        @Body requestbody: RequestBody
    ): Observable<Response<BaseResponse>>

    /**
     * Settings are read in one GET that returns PunchRequestModel, the type createActivity sends,
     * but they are written through the separate setting_* calls above.
     */
    @GET("v2/{identifier}/activities/{id}/settings")
    fun getSettings(
        @Path("identifier") identifier: String,
        @Path("id") id: String
    ): Observable<Response<PunchRequestModel>>

    /**
     * Has no path ids, so the options map alone selects which rules are returned.
     */
    @GET("v2/activity/rules")
    fun getActivityRules(
        @QueryMap options: Map<String, String>
    ): Observable<Response<RuleDetail>>

    /**
     * The save flag arrives as a raw Gson JsonObject, so callers read its fields by name instead
     * of through a model class.
     */
    @GET("v2/activities/{activity_id}/subjects/save_flag")
    fun getSubjectSaveFlag(
        @Path("activity_id") activityId: String,
        @Query("identifier") identifier: String,
        @Query("subjectDate") subjectDate: String
    ): Observable<Response<JsonObject>>

    /**
     * Another v3 delete that carries its target only in the RequestBody and replies with a
     * BaseResponse.
     */
    @POST("v3/topic/activity/delPushCard")
    fun deletePushCard(@Body body: RequestBody): Observable<Response<BaseResponse>>
}
