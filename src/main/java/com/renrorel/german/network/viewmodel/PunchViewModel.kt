/*
 * Wraps ActivityRepository's punch, topic, subject, note, calendar and activity calls so callers
 * pass ids and plain Kotlin callbacks instead of handling streams. Most methods subscribe at once
 * with two small Consumer classes: one forwards each emitted value, or only the fact of one, to
 * the caller's callback, and the other handles errors. The resulting Disposable is then passed to
 * bindToViewModel together with this view model. Error handling differs by method: most error
 * consumers do nothing, a few call a failure callback, and getPunchCalendarInfo forwards only
 * ServerThrowable. getThemeList, getRankList and getSubjectsByDate return the repository stream
 * without subscribing. The only shared state is the single repository instance.
 */
package com.renrorel.german.network.viewmodel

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
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.repository.ActivityRepository
import com.renrorel.german.ui.base.BaseResponse

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable

import retrofit2.Response

/**
 * Every method that subscribes passes this instance to bindToViewModel as the owner of its
 * subscription.
 */
class PunchViewModel : RxViewModel() {
    /**
     * Created once per view model and used by every method. Nothing here orders or cancels an
     * earlier request when a new one starts, so two requests for the same item can be outstanding
     * together.
     */
    private val punchRepository = ActivityRepository()

    /**
     * Submits the punch and runs callback with no arguments for each SpaceActivity the stream
     * emits, so the returned activity is dropped. If the call fails, AddPunchErrorIgnorer consumes
     * the error, callback never runs, and the caller gets no signal.
     */
    fun addPunch(identifier: String, punchRequest: PunchRequestModel, callback: () -> Unit) {
        punchRepository.submitPunch(identifier, punchRequest = punchRequest)
            .subscribe(AddPunchCallback(callback), AddPunchErrorIgnorer)
            .bindToViewModel(this)
    }

    /**
     * Adapts the caller's no-argument callback to the Consumer that subscribe expects. The write
     * methods below repeat this same shape.
     */
    private class AddPunchCallback(val callback: () -> Unit) : Consumer<SpaceActivity> {
        override fun accept(data: SpaceActivity) {
            callback.invoke()
        }

    }

    /**
     * A singleton with no fields. Because it is supplied as onError, RxJava treats the error as
     * handled and does not pass it to its global error handler.
     */
    private object AddPunchErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Subscribes to getRemark for the given remark and runs callback once per RemarkModel emitted.
     * The model itself is not handed on, and an error ends the stream without any signal to the
     * caller.
     */
    fun deleteRemark(identifier: String, remarkId: String, callback: () -> Unit) {
        punchRepository.getRemark(identifier, remarkId)
            .subscribe(DeleteRemarkCallback(callback), DeleteRemarkErrorIgnorer)
            .bindToViewModel(this)
    }

    private class DeleteRemarkCallback(val callback: () -> Unit) : Consumer<RemarkModel> {
        override fun accept(data: RemarkModel) {
            callback.invoke()
        }

    }

    private object DeleteRemarkErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Passes the end value and its type to updateExpiry and runs callback when a BaseResponse
     * arrives. The response is not inspected here, so callback runs for any BaseResponse the
     * repository emits.
     */
    fun setPunchExpiry(
        identifier: String,
        id: String,
        expiryEnd: String,
        expiryType: String,
        callback: () -> Unit
    ) {
        punchRepository.updateExpiry(identifier, id, expiryEnd, expiryType)
            .subscribe(SetPunchExpiryCallback(callback), SetPunchExpiryErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchExpiryCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchExpiryErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Forwards dayStart, dayEnd and dakaTimeType to updatePunchTime in that order, unchanged. All
     * three are Strings, so swapping two of them still compiles; keep the order.
     */
    fun setPunchDayTime(
        identifier: String,
        id: String,
        dayStart: String,
        dayEnd: String,
        dakaTimeType: String,
        callback: () -> Unit
    ) {
        punchRepository.updatePunchTime(
            identifier,
            id,
            dayStart,
            dayEnd,
            dakaTimeType
        )
            .subscribe(SetPunchDayTimeCallback(callback), SetPunchDayTimeErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchDayTimeCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchDayTimeErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Both strings reach updateAllowFill untouched. Callback runs per emitted BaseResponse, and
     * errors are dropped.
     */
    fun setPunchFillRule(
        identifier: String,
        id: String,
        allowFill: String,
        fillType: String,
        callback: () -> Unit
    ) {
        punchRepository.updateAllowFill(identifier, id, allowFill, fillType)
            .subscribe(SetPunchFillRuleCallback(callback), SetPunchFillRuleErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchFillRuleCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchFillRuleErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Same flow as the other setters, with a single allowMulti flag passed as a String.
     */
    fun setPunchAllowMulti(
        identifier: String,
        id: String,
        allowMulti: String,
        callback: () -> Unit
    ) {
        punchRepository.updateAllowMulti(identifier, id, allowMulti)
            .subscribe(SetPunchAllowMultiCallback(callback), SetPunchAllowMultiErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchAllowMultiCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchAllowMultiErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Passes the four per-media rule flags by position and requiredNote by name. All of them are
     * Strings, so swapping two positional arguments would compile silently; keep the order word,
     * image, audio, video.
     */
    fun setNoteRule(
        identifier: String,
        id: String,
        noteRuleWord: String,
        noteRuleImage: String,
        noteRuleAudio: String,
        noteRuleVideo: String,
        requiredNote: String,
        callback: () -> Unit
    ) {
        punchRepository.updateNoteRules(
            identifier,
            id,
            noteRuleWord,
            noteRuleImage,
            noteRuleAudio,
            noteRuleVideo,
            requiredNote = requiredNote
        )
            .subscribe(SetNoteRuleCallback(callback), SetNoteRuleErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetNoteRuleCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetNoteRuleErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Sends autoTopic through updateAutoTopic. Callback runs on each BaseResponse and carries no
     * data.
     */
    fun setAutoTopic(
        identifier: String,
        id: String,
        autoTopic: String,
        callback: () -> Unit
    ) {
        punchRepository.updateAutoTopic(
            identifier,
            id,
            autoTopic
        )
            .subscribe(SetAutoTopicCallback(callback), SetAutoTopicErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetAutoTopicCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetAutoTopicErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Fetches a Topic by id and hands the Topic itself to callback, unlike the write methods,
     * which drop what is emitted.
     */
    fun fetchTopic(
        identifier: String,
        id: String,
        callback: (Topic) -> Unit
    ) {
        punchRepository.getTopic(identifier, id)
            .subscribe(FetchTopicConsumer(callback), FetchTopicErrorIgnorer)
            .bindToViewModel(this)
    }

    /**
     * Keeps the callback private and forwards each emitted Topic unchanged.
     */
    private class FetchTopicConsumer(private val callback: (Topic) -> Unit) : Consumer<Topic> {
        override fun accept(data: Topic) {
            callback.invoke(data)
        }
    }

    private object FetchTopicErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Deletes through deleteTopic, which answers with a BaseResponse. Callback learns only that a
     * response arrived.
     */
    fun removePunchTopic(
        identifier: String,
        id: String,
        callback: () -> Unit
    ) {
        punchRepository.deleteTopic(
            identifier,
            id
        )
            .subscribe(RemovePunchTopicCallback(callback), RemovePunchTopicErrorIgnorer)
            .bindToViewModel(this)
    }

    private class RemovePunchTopicCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object RemovePunchTopicErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * The three extras default to null and are passed on as given, so a caller can supply any
     * subset. Because callback is the last parameter, it can be written as a trailing lambda while
     * the extras keep their defaults.
     */
    fun setPunchExtras(
        identifier: String,
        id: String,
        daka_extra1: String? = null,
        daka_extra2: String? = null,
        daka_extra3: String? = null,
        callback: () -> Unit
    ) {
        punchRepository.updateTopicInfo(
            identifier,
            id,
            daka_extra1,
            daka_extra2,
            daka_extra3
        )
            .subscribe(SetPunchExtrasCallback(callback), SetPunchExtrasErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchExtrasCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchExtrasErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Callback defaults to an empty lambda, so a caller may omit it. The request still runs, but
     * its outcome is then not observed.
     */
    fun setPunchNotice(
        identifier: String,
        id: String,
        notice: String,
        noticeTime: String,
        callback: () -> Unit = {}
    ) {
        punchRepository.updateNotice(
            identifier,
            id,
            notice,
            noticeTime
        )
            .subscribe(SetPunchNoticeCallback(callback), SetPunchNoticeErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SetPunchNoticeCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object SetPunchNoticeErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Returns the repository stream without subscribing, so nothing is sent until the caller
     * subscribes. The subscription is not bound here, so disposing it is left to the caller.
     * extraKey may be null, and pageNumber is passed as a String.
     */
    fun getThemeList(
        identifier: String,
        activityId: String,
        subjectStatus: String,
        extraKey: String?,
        pageNumber: String
    ): Observable<ThemeListResponse> {
        return punchRepository.getThemeList(
            identifier,
            activityId,
            subjectStatus,
            extraKey,
            pageNumber
        )
    }

    /**
     * Uses the three-argument subscribe: emitted values are discarded and callback is the
     * completion Action. It therefore runs once when the stream completes, not per item, and never
     * if the stream errors.
     */
    fun deleteTheme(identifier: String, activityId: String, id: String, callback: () -> Unit) {
        punchRepository.deleteSubjectAlt(identifier, activityId, id)
            .subscribe(
                DeleteThemeSuccessIgnorer,
                DeleteThemeErrorIgnorer,
                DeleteThemeCallback(callback)
            )
            .bindToViewModel(this)
    }

    /**
     * Typed Consumer<Void?> to match the element type of the deletion stream; anything emitted is
     * ignored.
     */
    private object DeleteThemeSuccessIgnorer : Consumer<Void?> {
        override fun accept(data: Void?) {
        }
    }

    private object DeleteThemeErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * An Action rather than a Consumer, because it is driven by completion and receives no value.
     */
    private class DeleteThemeCallback(val callback: () -> Unit) :
        Action {
        override fun run() {
            callback.invoke()
        }
    }

    /**
     * Subscribes to getTopicById and passes the resulting Topic to callback. Failures are
     * swallowed.
     */
    fun highlightTopic(
        identifier: String,
        id: String,
        callback: (Topic) -> Unit
    ) {
        punchRepository.getTopicById(identifier, id)
            .subscribe(HighlightTopicConsumer(callback), HighlightTopicErrorIgnorer)
            .bindToViewModel(this)
    }

    private class HighlightTopicConsumer(private val callback: (Topic) -> Unit) :
        Consumer<Topic> {
        override fun accept(data: Topic) {
            callback.invoke(data)
        }
    }

    private object HighlightTopicErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Same flow as highlightTopic but through getTopicByKey. Both deliver a Topic and drop errors.
     */
    fun removeHighlight(
        identifier: String,
        id: String,
        callback: (Topic) -> Unit
    ) {
        punchRepository.getTopicByKey(identifier, id)
            .subscribe(RemoveHighlightConsumer(callback), RemoveHighlightErrorIgnorer)
            .bindToViewModel(this)
    }

    private class RemoveHighlightConsumer(private val callback: (Topic) -> Unit) :
        Consumer<Topic> {
        override fun accept(data: Topic) {
            callback.invoke(data)
        }
    }

    private object RemoveHighlightErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Like getThemeList, returns the unsubscribed stream, leaving subscription and disposal to the
     * caller. type and page are Strings passed straight through.
     */
    fun getRankList(
        identifier: String,
        activity_id: String,
        type: String,
        page: String
    ): Observable<RankListResponse> {
        return punchRepository.getRankList(
            identifier,
            activity_id,
            type,
            page
        )
    }

    /**
     * The error callback defaults to a no-op. Failures reach it as ServerThrowable, so a
     * non-server Throwable is dropped instead of reaching the caller.
     */
    fun getPunchCalendarInfo(
        identifier: String,
        activity_id: String,
        user_id: String,
        callback: (PunchCalendarInfoResponse) -> Unit,
        error: (ServerThrowable) -> Unit = ServerErrorIgnorer
    ) {
        // On success the stream feeds PunchCalendarInfoConsumer. On failure it feeds
        // PunchCalendarInfoErrorConsumer, which checks the error's type before calling error.
        punchRepository.getPunchCalendarInfo(
            identifier,
            activity_id,
            user_id
        )
            .subscribe(PunchCalendarInfoConsumer(callback), PunchCalendarInfoErrorConsumer(error))
            .bindToViewModel(this)
    }

    private class PunchCalendarInfoConsumer(private val callback: (PunchCalendarInfoResponse) -> Unit) :
        Consumer<PunchCalendarInfoResponse> {
        override fun accept(data: PunchCalendarInfoResponse) {
            callback.invoke(data)
        }
    }

    /**
     * Accepts every Throwable so it can serve as onError, then decides in accept what to forward.
     * For example, a ServerThrowable reaches the caller's callback, while any other Throwable is
     * consumed and nothing is called.
     */
    private class PunchCalendarInfoErrorConsumer(private val callback: (ServerThrowable) -> Unit) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // only server errors of this call are handed on
            (throwable as? ServerThrowable)?.let { callback.invoke(it) }
        }
    }

    /**
     * Implements the function type directly so it can be the default value of the error parameter;
     * it does nothing.
     */
    private object ServerErrorIgnorer : (ServerThrowable) -> Unit {
        override fun invoke(error: ServerThrowable) {
        }
    }

    /**
     * Loads the rule detail for one activity and forwards it to callback. Errors are dropped.
     */
    fun getRuleDetail(
        identifier: String,
        activity_id: String,
        callback: (RuleDetail) -> Unit
    ) {
        punchRepository.getRuleDetail(
            identifier,
            activity_id
        )
            .subscribe(RuleDetailConsumer(callback), RuleDetailErrorIgnorer)
            .bindToViewModel(this)
    }

    private class RuleDetailConsumer(private val callback: (RuleDetail) -> Unit) :
        Consumer<RuleDetail> {
        override fun accept(data: RuleDetail) {
            callback.invoke(data)
        }
    }

    private object RuleDetailErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Deletes a note within the given activity. Callback runs per BaseResponse and receives no
     * data; failures are silent.
     */
    fun deletePunchNote(
        identifier: String,
        activityId: String,
        noteId: String,
        callback: () -> Unit
    ) {
        punchRepository.deleteNote(
            identifier,
            activityId,
            noteId
        )
            .subscribe(DeletePunchNoteCallback(callback), DeletePunchNoteErrorIgnorer)
            .bindToViewModel(this)
    }

    private class DeletePunchNoteCallback(val callback: () -> Unit) :
        Consumer<BaseResponse> {
        override fun accept(data: BaseResponse) {
            callback.invoke()
        }
    }

    private object DeletePunchNoteErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * failed is nullable and defaults to null, and SubjectDetailFailureCallback calls it with
     * ?.invoke, so without a failed callback an error is consumed silently. loadPuncher and dakaId
     * go to getSubject as given. Callback comes last so it can be a trailing lambda while the
     * optional arguments are named or left out.
     */
    fun getSubjectDetail(
        identifier: String,
        activityId: String,
        subjectId: String,
        loadPuncher: Boolean = false,
        dakaId: String? = null,
        failed: (() -> Unit)? = null,
        callback: (Subject) -> Unit
    ) {
        punchRepository.getSubject(
            identifier,
            activityId,
            subjectId,
            loadPuncher,
            dakaId
        )
            .subscribe(SubjectDetailConsumer(callback), SubjectDetailFailureCallback(failed))
            .bindToViewModel(this)
    }

    private class SubjectDetailConsumer(private val callback: (Subject) -> Unit) :
        Consumer<Subject> {
        override fun accept(data: Subject) {
            callback.invoke(data)
        }
    }

    /**
     * Takes a nullable callback, so the default null needs no separate no-op object.
     */
    private class SubjectDetailFailureCallback(private val callback: (() -> Unit)?) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            callback?.invoke()
        }
    }

    /**
     * Used by getActivity further down, which has no failure callback of its own.
     */
    private object GetActivityErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Returns the stream of Retrofit Response wrappers without subscribing, so the caller reads
     * the status and body itself. Subscription and disposal are also left to the caller, since
     * nothing here binds them.
     */
    fun getSubjectsByDate(identifier: String, activity_id: String, subjectDate: String): Observable<Response<Subject>> {
        return punchRepository.getSubjectResponse(identifier, activity_id, subjectDate)
    }

    /**
     * Same completion-driven pattern as deleteTheme: callback is the onComplete Action and runs
     * once after the stream finishes, never on error.
     */
    fun deleteSubject(identifier: String, activityId: String, subjectId: String, callback: () -> Unit) {
        punchRepository.deleteSubject(identifier, activityId, subjectId)
            .subscribe(
                DeleteSubjectSuccessIgnorer,
                DeleteSubjectErrorIgnorer,
                DeleteSubjectCallback(callback)
            )
            .bindToViewModel(this)
    }

    private object DeleteSubjectSuccessIgnorer : Consumer<Void?> {
        override fun accept(data: Void?) {
        }
    }

    private object DeleteSubjectErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    private class DeleteSubjectCallback(val callback: () -> Unit) :
        Action {
        override fun run() {
            callback.invoke()
        }
    }

    /**
     * Forwards every argument in order; subjectDate, extraKey and sort may be null. Unlike most
     * methods here, both outcomes reach the caller: succeed receives the response, and error is
     * called with no argument, so the cause is not available to it.
     */
    fun getSubjectNotes(
        identifier: String,
        activity_id: String,
        subjectDate: String?,
        extraKey: String?,
        filterPunchers: Boolean,
        sort: SubjectSort?,
        pageNumber: Int,
        succeed: (SubjectNoteResponse) -> Unit,
        error: () -> Unit
    ) {
        punchRepository.getSubjectNotes(
            identifier,
            activity_id,
            subjectDate,
            extraKey,
            filterPunchers,
            sort,
            pageNumber
        )
            .subscribe(SubjectNotesConsumer(succeed), SubjectNotesFailureCallback(error))
            .bindToViewModel(this)
    }

    private class SubjectNotesConsumer(private val callback: (SubjectNoteResponse) -> Unit) :
        Consumer<SubjectNoteResponse> {
        override fun accept(data: SubjectNoteResponse) {
            callback.invoke(data)
        }
    }

    /**
     * Called for every Throwable whatever its type, and passes none of it on.
     */
    private class SubjectNotesFailureCallback(private val callback: () -> Unit) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            callback.invoke()
        }
    }

    /**
     * Looks up one attachment by activity, subject and file id and forwards it to callback.
     * Failures are dropped.
     */
    fun getSubjectFile(identifier: String, activityId: String, subjectID: String, fileId: String, callback: (AttachmentFile) -> Unit){
        punchRepository.getAttachment(identifier, activityId, subjectID, fileId)
            .subscribe(SubjectFileConsumer(callback), SubjectFileErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SubjectFileConsumer(private val callback: (AttachmentFile) -> Unit) :
        Consumer<AttachmentFile> {
        override fun accept(data: AttachmentFile) {
            callback.invoke(data)
        }
    }

    private object SubjectFileErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Note the argument order: time comes before activityId here, whereas getPunchCalendarByTime
     * takes id before time. Both are Strings, so a swap compiles; check the order when changing
     * either method.
     */
    fun getPunchCalendar(
        identifier: String,
        time: String,
        activityId: String,
        userId: String,
        callback: (PunchCalendarResponse) -> Unit
    ) {
        punchRepository.getPunchCalendar(
            identifier,
            time,
            activityId,
            userId
        )
            .subscribe(PunchCalendarConsumer(callback), PunchCalendarErrorIgnorer)
            .bindToViewModel(this)
    }

    private class PunchCalendarConsumer(private val callback: (PunchCalendarResponse) -> Unit) :
        Consumer<PunchCalendarResponse> {
        override fun accept(data: PunchCalendarResponse) {
            callback.invoke(data)
        }
    }

    private object PunchCalendarErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Requests a calendar by id and time only. Errors are swallowed by
     * PunchCalendarByTimeErrorIgnorer.
     */
    fun getPunchCalendarByTime(
        identifier: String,
        id: String,
        time: String,
        callback: (PunchCalendarResponse) -> Unit
    ) {
        punchRepository.getPunchCalendarByTime(
            identifier,
            id,
            time
        )
            .subscribe(PunchCalendarByTimeConsumer(callback), PunchCalendarByTimeErrorIgnorer)
            .bindToViewModel(this)
    }

    private class PunchCalendarByTimeConsumer(private val callback: (PunchCalendarResponse) -> Unit) :
        Consumer<PunchCalendarResponse> {
        override fun accept(data: PunchCalendarResponse) {
            callback.invoke(data)
        }
    }

    private object PunchCalendarByTimeErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * pageNumber and pageSize are Ints passed straight through. No page state is kept here, so the
     * caller tracks which page to request next.
     */
    fun getPuncherCalendarUser(
        identifier: String,
        id: String,
        pageNumber: Int,
        pageSize: Int,
        extraKey: String?,
        callback: (PuncherCalendarUserResponse) -> Unit
    ) {
        punchRepository.getPuncherCalendarUsers(identifier, id,pageNumber,pageSize, extraKey)
            .subscribe(PuncherCalendarUserConsumer(callback), PuncherCalendarUserErrorIgnorer)
            .bindToViewModel(this)
    }

    private class PuncherCalendarUserConsumer(private val callback: (PuncherCalendarUserResponse) -> Unit) :
        Consumer<PuncherCalendarUserResponse> {
        override fun accept(data: PuncherCalendarUserResponse) {
            callback.invoke(data)
        }
    }

    private object PuncherCalendarUserErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
        }
    }

    /**
     * Loads the activity and drops errors through GetActivityErrorIgnorer. Use
     * getActivityWithFailure when the caller must react to a failed load.
     */
    fun getActivity(
        identifier: String,
        activityId: String,
        extraKey: String? = null,
        callback: (SpaceActivity) -> Unit
    ) {
        punchRepository.getActivity(identifier, activityId, extraKey)
            .subscribe(SpaceActivityConsumer(callback), GetActivityErrorIgnorer)
            .bindToViewModel(this)
    }

    private class SpaceActivityConsumer(private val callback: (SpaceActivity) -> Unit) : Consumer<SpaceActivity> {
        override fun accept(data: SpaceActivity) {
            callback.invoke(data)
        }
    }

    /**
     * Makes the same getActivity request, but extraKey has no default and failed runs on any
     * error. failed does not receive the Throwable, so the caller cannot tell one failure from
     * another.
     */
    fun getActivityWithFailure(
        identifier: String,
        activityId: String,
        extraKey: String?,
        callback: (SpaceActivity) -> Unit,
        failed: () -> Unit
    ) {
        punchRepository.getActivity(identifier, activityId, extraKey)
            .subscribe(ActivityWithFailureConsumer(callback), ActivityWithFailureCallback(failed))
            .bindToViewModel(this)
    }

    private class ActivityWithFailureConsumer(private val callback: (SpaceActivity) -> Unit) :
        Consumer<SpaceActivity> {
        override fun accept(data: SpaceActivity) {
            callback.invoke(data)
        }
    }

    private class ActivityWithFailureCallback(private val callback: () -> Unit) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            callback.invoke()
        }
    }
}
