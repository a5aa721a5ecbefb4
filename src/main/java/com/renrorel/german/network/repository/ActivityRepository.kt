/*
 * Wraps the PunchApi endpoints used for punch activities, their subjects, notes, rankings and
 * calendars, so callers receive ready-to-subscribe RxJava Observables. Each method packs its
 * arguments into one of three shapes: separate endpoint arguments, a String query map, or a
 * JsonObject converted to a request body. Most methods then chain applyNetSchedulers and
 * handleResponse. getSubjectResponse is the exception and returns the raw Retrofit stream. The
 * only shared state is the injected punchApi, and no method depends on another having been called
 * first.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.api.request.PuncherCalendarUserResponse
import com.renrorel.german.api.response.RankListResponse
import com.renrorel.german.api.response.RuleDetail
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.api.response.ThemeListResponse
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.PunchRequestModel
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.SubjectSort
import com.renrorel.german.model.Topic
import com.renrorel.german.network.api.PunchApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBodyApplied
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.BaseResponse
import io.reactivex.Observable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Response

class ActivityRepository : KodeinAware {

    /**
     * The Kodein container comes from the application instance, so no Context has to be handed to
     * the repository when it is created.
     */
    override val kodein by closestKodein(MyApp.instance)

    /**
     * The property is delegated to Kodein, so the PunchApi binding is resolved when it is first
     * used rather than when the repository is built.
     */
    private val punchApi: PunchApi by instance()

    /**
     * The query map starts empty and only gains subject_date when a date is given. For example,
     * dateStr null or "" sends no date parameter, while "2" would be sent as subject_date=2.
     */
    fun getActivity(identifier: String, activityId: String, dateStr: String?): Observable<SpaceActivity> {
        val map: HashMap<String, String> = hashMapOf()
        // This is an empty check, not a blank check, so a whitespace-only date is still sent here,
        // unlike in getSubjectNotes.
        if (!dateStr.isNullOrEmpty()) {
            map["subject_date"] = dateStr!!
        }
        return punchApi.getActivityDetail(identifier, activityId, map).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun submitPunch(identifier: String, punchRequest: PunchRequestModel): Observable<SpaceActivity> {
        return punchApi.createActivity(identifier, punchRequest).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getRemark(identifier: String, remarkId: String): Observable<RemarkModel> {
        // The lambda form of the conversion builds the body in place; identifier and remarkId
        // travel in the JSON body rather than as endpoint arguments.
        return punchApi.deleteRemark(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("id", remarkId)
        }).applyNetSchedulers().compose(handleResponse(identifier))
    }

    /**
     * Every settings updater from here on has the same shape: identifier and id are separate
     * endpoint arguments, and the new values go in a JSON body. All values are passed as Strings,
     * so callers must format flags and times before calling.
     */
    fun updateExpiry(identifier: String, id: String, expiryEnd: String, expiryType: String): Observable<BaseResponse> {
        return punchApi.setSettingExpiry(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("expiryEnd", expiryEnd)
                    addProperty("expiryType", expiryType)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun updatePunchTime(identifier: String, id: String, dayStart: String, dayEnd: String, dakaTimeType: String): Observable<BaseResponse> {
        return punchApi.setPunchTime(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("dayStart", dayStart)
                    addProperty("dayEnd", dayEnd)
                    addProperty("dakaTimeType", dakaTimeType)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun updateAllowFill(identifier: String, id: String, allowFill: String, fillType: String): Observable<BaseResponse> {
        return punchApi.setFillSettings(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("allowFill", allowFill)
                    addProperty("fillType", fillType)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun updateAllowMulti(identifier: String, id: String, allowMulti: String): Observable<BaseResponse> {
        return punchApi.setMultiSettings(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("allowMulti", allowMulti)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    /**
     * All five note-rule keys are always written, so a caller changing one rule must still supply
     * the current values of the other four.
     */
    fun updateNoteRules(identifier: String, id: String, noteRuleWord: String, noteRuleImage: String, noteRuleAudio: String, noteRuleVideo: String, requiredNote: String): Observable<BaseResponse> {
        return punchApi.setNoteSettings(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("noteRuleWord", noteRuleWord)
                    addProperty("noteRuleImage", noteRuleImage)
                    addProperty("noteRuleAudio", noteRuleAudio)
                    addProperty("noteRuleVideo", noteRuleVideo)
                    addProperty("requiredNote", requiredNote)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun updateAutoTopic(identifier: String, id: String, autoTopic: String): Observable<BaseResponse> {
        return punchApi.setAutoTopicSettings(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("autoTopic", autoTopic)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getTopic(identifier: String, id: String): Observable<Topic> {
        return punchApi.finishActivity(identifier, id)
                .applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun deleteTopic(identifier: String, id: String): Observable<BaseResponse> {
        return punchApi.restartActivity(identifier, id)
                .applyNetSchedulers().compose(handleResponse(identifier))
    }

    /**
     * Each of the three text fields is optional. A null field adds no key to the body, so only the
     * fields that were given are sent.
     */
    fun updateTopicInfo(identifier: String, id: String, title: String?, subtitle: String?, desc: String?): Observable<BaseResponse> {
        return punchApi.setActivitySettings(
                identifier,
                id,
                JsonObject().apply {
                    // Inside the String's apply block, addProperty still resolves to the enclosing
                    // JsonObject, because String has no such method.
                    title?.apply {
                        addProperty("title", title)
                    }
                    subtitle?.apply {
                        // The subtitle argument is sent under the key ownerJoin, not under a key
                        // named subtitle.
                        addProperty("ownerJoin", subtitle)
                    }
                    desc?.apply {
                        addProperty("description", desc)
                    }
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }


    fun updateNotice(identifier: String, id: String, notice: String, noticeTime: String): Observable<BaseResponse> {
        return punchApi.setNoticeSettings(
                identifier,
                id,
                JsonObject().apply {
                    addProperty("notice", notice)
                    addProperty("noticeTime", noticeTime)
                }.jsonToRequestBody()
        ).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getThemeList(identifier: String, activityId: String, subjectStatus: String, subjectDate: String?, pageNumber: String): Observable<ThemeListResponse> {
        // activityId is passed before identifier here. A null subjectDate is sent as an empty
        // like_word instead of being dropped, so the key is always present alongside pageNumber.
        return punchApi.listSubjects(activityId, identifier, subjectStatus, mapOf("like_word" to (subjectDate
                ?: ""), "pageNumber" to pageNumber))
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun deleteSubjectAlt(identifier: String, activityId: String, id: String): Observable<Void> {
        // The body carries the same three keys as deleteSubject below; the two methods differ only
        // in the endpoint they call.
        return punchApi.deleteActivitySubject(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", id)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getRankList(identifier: String, activity_id: String, type: String, pageNumber: String): Observable<RankListResponse> {
        // The page number stays a String because the query map only holds Strings.
        return punchApi.getScoreRank(identifier, activity_id, type, mapOf("pageNumber" to pageNumber))
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun getRuleDetail(identifier: String, activity_id: String): Observable<RuleDetail> {
        // identifier travels inside the query map here rather than as its own argument, yet it is
        // still passed to handleResponse.
        return punchApi.getActivityRules(mapOf("identifier" to identifier, "activityId" to activity_id))
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun deleteNote(identifier: String, activityId: String, noteId: String): Observable<BaseResponse> {
        // The body is built the same way as in getRemark, with the note id under the generic key
        // id.
        return punchApi.deletePushCard(JsonObject().jsonToRequestBodyApplied {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", noteId)
        }).applyNetSchedulers().compose(handleResponse(identifier))
    }

    /**
     * The map always contains identifier and attachment_url. needAttachment true adds
     * attachment_url=1 and action=edit; false adds attachment_url=0 and no action key.
     */
    fun getSubject(identifier: String, activityId: String, subjectId: String, needAttachment: Boolean, date: String?): Observable<Subject> {
        val map: HashMap<String, String> = hashMapOf("identifier" to identifier)
        if (needAttachment) {
            map["attachment_url"] = "1"
            map["action"] = "edit"
        } else {
            map["attachment_url"] = "0"
        }
        // Only null is skipped, so an empty date string is still sent as subject_date.
        if (date != null) map["subject_date"] = date
        return punchApi.getSubjectDetail(activityId, subjectId, map)
                .applyNetSchedulers()
                .compose(handleResponse(identifier, true))
    }

    /**
     * No schedulers and no handleResponse are applied, so the caller receives the raw Retrofit
     * Response and must pick its own threads and check the status itself.
     */
    fun getSubjectResponse(identifier: String, activity_id: String, subjectDate: String): Observable<Response<Subject>> {
        return punchApi.getSubjectByDate(activity_id, identifier, subjectDate)
    }

    fun deleteSubject(identifier: String, activityId: String, subjectId: String): Observable<Void> {
        return punchApi.deleteSubject(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", subjectId)
        }.jsonToRequestBody())
                .applyNetSchedulers()
                .compose(handleResponse(identifier))
    }

    fun getSubjectNotes(identifier: String, activity_id: String, dateChoice: String?, dateStr: String?, noSelf: Boolean, sort: SubjectSort?, nextPage: Int): Observable<SubjectNoteResponse> {
        // activity_id and page are always sent. Every other filter is added only when it is
        // present.
        var map: HashMap<String, String> = hashMapOf("activity_id" to activity_id)
        // dateChoice is sent under the key user_id.
        if (dateChoice != null) map["user_id"] = dateChoice
        map["page"] = nextPage.toString()
        // isNullOrBlank drops whitespace as well. For example, dateStr "  " sends no time key, and
        // "3" sends time=3.
        if (!dateStr.isNullOrBlank()) map["time"] = dateStr
        // The enum constant's name is sent as it is, so renaming a SubjectSort constant changes
        // the value the server receives.
        if (sort != null) map["sort"] = sort.name
        // include_me is only ever sent as "false"; when noSelf is false the key is left out
        // entirely, so the server's default applies.
        if (noSelf) map["include_me"] = (!noSelf).toString()
        return punchApi.getCheckInRecords(identifier, map).applyNetSchedulers().compose(handleResponse(identifier))
    }

    fun getTopicById(identifier: String, id: String): Observable<Topic> {
        // From here to the end, handleResponse is called with no identifier, even though
        // identifier is still passed to the endpoint.
        return punchApi.highlightNote(identifier, id).applyNetSchedulers().compose(handleResponse())
    }

    fun getTopicByKey(identifier: String, id: String): Observable<Topic> {
        return punchApi.removeNoteHighlight(identifier, id).applyNetSchedulers().compose(handleResponse())
    }

    fun getPunchCalendarInfo(identifier: String, activity_id: String, user_id: String): Observable<PunchCalendarInfoResponse> {
        // Both activity_id and user_id are always sent, so the count is always asked for one
        // particular user.
        return punchApi.getCheckInCount(identifier, mapOf("activity_id" to activity_id, "user_id" to user_id)).applyNetSchedulers().compose(handleResponse())
    }

    fun getPuncherCalendarUsers(identifier: String, id: String, type: Int, page: Int, key: String?): Observable<PuncherCalendarUserResponse> {
        var map: HashMap<String, String> = hashMapOf("activity_id" to id)
        // Only type 0 selects count; any other value, such as 1 or -1, falls through to enterTime.
        map["sort"] = if (type == 0) "count" else "enterTime"
        map["pageNumber"] = page.toString()
        // The page size is fixed at 10, so callers paging by page number should expect at most ten
        // users per page.
        map["pageSize"] = 10.toString()
        // A null or blank search key sends no nickname, so the list is not filtered by name.
        if (!key.isNullOrBlank()) {
            map["nickname"] = key
        }
        return punchApi.getUserCheckInRecords(identifier, map).applyNetSchedulers().compose(handleResponse())
    }

    fun getAttachment(identifier: String, activityId: String, subjectID: String, fileId: String): Observable<AttachmentFile> {
        // subjectID and fileId identify the file as endpoint arguments, while identifier and
        // activityId go in the query map.
        return punchApi.getAttachment(subjectID, fileId, hashMapOf("identifier" to identifier, "activity_id" to activityId))
                .applyNetSchedulers().compose(handleResponse())
    }

    fun getPunchCalendar(identifier: String, time: String, activityId: String, userId: String): Observable<PunchCalendarResponse> {
        // All three keys are always sent, so each call asks for one user's records for the given
        // time value.
        return punchApi.getMonthCheckInRecords(identifier, hashMapOf("activity_id" to activityId, "time" to time, "user_id" to userId))
                .applyNetSchedulers().compose(handleResponse())
    }

    fun getPunchCalendarByTime(identifier: String, id: String, time: String): Observable<PunchCalendarResponse> {
        // Unlike getPunchCalendar, no user_id is sent, only the activity id and the time.
        return punchApi.getSurplusCheckInCount(identifier, hashMapOf("activity_id" to id, "time" to time))
                .applyNetSchedulers().compose(handleResponse())
    }
}
