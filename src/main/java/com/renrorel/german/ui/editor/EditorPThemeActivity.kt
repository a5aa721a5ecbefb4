package com.renrorel.german.ui.editor

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.ResourceIds.ViewIds
import com.renrorel.german.extension.formatDateYmd
import com.renrorel.german.extension.formatYmdDash
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.CreateSubjectRequestModel
import com.renrorel.german.model.FixSubjectRequestModel
import com.renrorel.german.model.Subject
import com.renrorel.german.network.bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.widget.picker.listener.DatePickListener
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import retrofit2.Response

class EditorPThemeActivity : AbsEditorActivity() {

    /**
     * 圈子标识的注入配置，圈子为空时提供空字符串
     */
    override val kodein = Kodein.lazy {
        // The binding is a lazy singleton, so the identifier is read once on first use and then
        // kept. When the coterie is missing it is an empty string, not null.
        bind<String>(tag = "identifier") with singleton {
            getCoterie()?.identifier ?: ""
        }
    }

    /**
     * 日期拾取监听类
     * onDateSelected 在日期选择以后，修改相应标题名称。
     * 并根据当前选择发布内容的设置发布名称
     */
    inner class DateSelectListener : DatePickListener {

        /**
         * The punch date is stored before anything else, because the flag consumers read it back
         * through getPunchDate. The two labels below are updated whatever the lookup result is.
         */
        override fun onDateSelected(date: Date, view: View) {
            setPunchDate(date)
            val model = getTypeEditorExtModel()
            if (model != null) {
                // 查询是否已存在主题
                if (model.activityId.isNotEmpty()) {
                    // The subject lookup runs only when the model has an activity id. Both the
                    // coterie identifier and the activity id are sent, and the identifier is
                    // forced non-null here, so this path expects a coterie to be present.
                    SpaceActivityRequest.fetchSubjectJson(
                        getCoterie()?.identifier!!,
                        model.activityId,
                        formatDateYmd(date)
                    )
                        .compose(defaultTransformer())
                        .compose(
                            handleResponse(
                                getCoterie()?.identifier!!
                            )
                        )
                        .subscribe(
                            FlagSuccessConsumer(model, date),
                            FlagFailureConsumer(model, date)
                        )
                        .bindToActivityLifecycle(this@EditorPThemeActivity)
                } else {
                    // With no activity id there is nothing to query, so the date tips are applied
                    // straight away, just as on a failed lookup.
                    applyDateTips(date, model)
                }
            }
            // The label is "publish" only when the picked day's formatted string equals today's.
            // Any other day, past or future, shows the save label, so both formatters must produce
            // the same text for the same day.
            if (formatDateYmd(date) == formatYmdDash(System.currentTimeMillis())) {
                findViewById<AppCompatTextView>(ViewIds.publish).text = getString3(R.string.publish)
            } else {
                findViewById<AppCompatTextView>(ViewIds.publish).text = getString3(R.string.photo_save)
            }
            // The date label shows the same formatted string that is sent to the server, so what
            // the user sees matches the request.
            findViewById<AppCompatTextView>(ViewIds.tvPunchThemeDate).text = formatDateYmd(date)
        }

        /**
         * On success, the response JSON goes to applySaveFlag with the date this listener
         * captured, not a later re-read of the stored date.
         */
        inner class FlagSuccessConsumer(
            private val model: TypeEditorExtModel,
            private val date: Date
        ) : Consumer<JsonObject> {

            override fun accept(jsonObject: JsonObject) {
                applySaveFlag(jsonObject, date, model)
            }
        }

        /**
         * Any lookup error falls back to the date tips. An error never reaches the user from here.
         */
        inner class FlagFailureConsumer(
            private val model: TypeEditorExtModel,
            private val date: Date
        ) : Consumer<Throwable> {

            override fun accept(throwable: Throwable) {
                applyDateTips(date, model)
            }
        }
    }

    class SubjectFlagConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) :
        Consumer<JsonObject> {

        override fun accept(t: JsonObject) {
            onSubjectFlagLoaded(t)
        }

        /**
         * 接收主题信息
         * @param t JsonObject
         */
        fun onSubjectFlagLoaded(t: JsonObject) {
            // The date is read back from the activity and forced non-null, so this consumer must
            // only be subscribed after a punch date has been set.
            val date = activity.getPunchDate()!!
            activity.applySaveFlag(t, date, model)
        }
    }

    class SubjectFlagErrorConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) :
        Consumer<Throwable> {

        override fun accept(t: Throwable) {
            onSubjectFlagError(t)
        }

        /**
         * 接收主题信息加载异常
         * @param t Throwable
         */
        fun onSubjectFlagError(t: Throwable) {
            // As with the success path, this assumes a punch date is already stored. The fallback
            // is the same date tips used when there is no activity id.
            val date = activity.getPunchDate()!!
            activity.applyDateTips(date, model)
        }
    }

    class SubjectConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) :
        Consumer<Subject> {

        override fun accept(t: Subject) {
            bindSubject(t)
        }

        /**
         * 绑定主题信息
         * @param subject Subject
         */
        fun bindSubject(subject: Subject) {
            activity.findViewById<KoalaRichEditorView>(ViewIds.editor)
                .apply {
                    // The two trailing nulls leave the remaining render options unset. Only the
                    // subject's text and attachments are drawn into this editor view.
                    TopicHtmlParser.renderBody(
                        activity,
                        this,
                        subject.subjectText,
                        subject.subjectAttachments,
                        null,
                        null
                    )
                }
        }
    }

    /**
     * Errors passed here are dropped with no user feedback. Use it only where a failed call needs
     * no visible reaction.
     */
    object SilentErrorConsumer : Consumer<Throwable> {

        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        fun ignoreError(throwable: Throwable) {

        }
    }

    /**
     * 新建主题Mapper对象
     * @param model TypeEditorExtModel 配置对象
     */
    class CreateSubjectMapper(private val model: TypeEditorExtModel) :
        Function<CreateSubjectRequestModel, Observable<Response<BaseResponse>>> {

        /**
         * Each request model maps to a create call scoped to the model's activity id.
         */
        override fun apply(t: CreateSubjectRequestModel): Observable<Response<BaseResponse>> {
            return requestCreateSubject(t)
        }

        private fun requestCreateSubject(requestModel: CreateSubjectRequestModel): Observable<Response<BaseResponse>> {
            return SpaceActivityRequest.createSubject(model.activityId, requestModel)
        }
    }

    /**
     * 新建主题异常接收类
     */
    object SilentCreateErrorConsumer : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            ignoreCreateError(throwable)
        }

        private fun ignoreCreateError(throwable: Throwable) {
            // 忽略错误
        }
    }

    /**
     * 新建主题Zipper接收类
     * @param model TypeEditorExtModel 配置对象
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class CreateSubjectZipper(
        private val model: TypeEditorExtModel,
        private val date: Date, private val activity: EditorPThemeActivity, private val title: String,
        private val content: String, private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        BiFunction<UploadAttachmentObject.Companion.Att, String, CreateSubjectRequestModel> {

        override fun apply(t1: UploadAttachmentObject.Companion.Att, t2: String): CreateSubjectRequestModel {
            // t2 is the body string and t1 the uploaded attachments from the zipped streams. The
            // constructor's content and attachments fields are not read here. The coterie is
            // forced non-null.
            return CreateSubjectRequestModel(
                model.activityId, t2, title,
                formatDateYmd(date), "1", activity.getCoterie()!!.identifier, t1
            )
        }
    }

    /**
     * 新建主题完成Action
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class CreateSubjectCompleteAction(
        private val date: Date, private val activity: EditorPThemeActivity,
        private val title: String, private val content: String,
        private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        Action {

        /**
         * Clears the loading state when the create stream terminates. It is set as the complete
         * action.
         */
        override fun run() {
            activity.loading(false)
        }
    }

    /**
     * 新建主题接收类，接收服务器响应以后的结果、
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class CreateSubjectResponseConsumer(
        private val date: Date, private val activity: EditorPThemeActivity,
        private val title: String, private val content: String,
        private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        Consumer<BaseResponse> {

        override fun accept(response: BaseResponse) {
            onCreateSubjectResponse(response)
        }

        private fun onCreateSubjectResponse(response: BaseResponse) {
            // Posts a topic event keyed by coterie identifier, or an empty string without one,
            // before closing. Listeners receive it even though the activity finishes right after.
            EventBus.getDefault().c(
                PunchTopicEvent(
                    activity.getCoterie()?.identifier ?: ""
                )
            )
            // Finishing happens only on a successful response. On error the editor stays open.
            activity.finish()
        }
    }

    /**
     * 请求Mapper对象
     * @param model TypeEditorExtModel 配置对象
     */
    class FixSubjectMapper(private val model: TypeEditorExtModel) :
        Function<FixSubjectRequestModel, Observable<Response<BaseResponse>>> {

        override fun apply(t: FixSubjectRequestModel): Observable<Response<BaseResponse>> {
            return requestFixSubject(t)
        }

        private fun requestFixSubject(requestModel: FixSubjectRequestModel): Observable<Response<BaseResponse>> {
            // An update needs both the activity id and the existing subject id. The create path
            // sends only the activity id.
            return SpaceActivityRequest.fixSubject(model.activityId, model.subjectId, requestModel)
        }
    }

    /**
     * 异常接收类
     */
    object SilentFixErrorConsumer : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            ignoreFixError(throwable)
        }

        private fun ignoreFixError(throwable: Throwable) {
            // 忽略错误
        }
    }

    /**
     * 主题请求Zipper接收类
     * @param model TypeEditorExtModel 配置对象
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class FixSubjectZipper(
        private val model: TypeEditorExtModel,
        private val date: Date, private val activity: EditorPThemeActivity, private val title: String,
        private val content: String, private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        BiFunction<UploadAttachmentObject.Companion.Att, String, FixSubjectRequestModel> {

        /**
         * This has the same argument order as the create zipper, and it also carries the subject
         * id so the server updates the existing entry.
         */
        override fun apply(t1: UploadAttachmentObject.Companion.Att, t2: String): FixSubjectRequestModel {
            return FixSubjectRequestModel(
                model.activityId, model.subjectId, t2, title,
                formatDateYmd(date), "1", activity.getCoterie()!!.identifier, t1
            )
        }
    }

    /**
     * 完成Action
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class FixSubjectCompleteAction(
        private val date: Date, private val activity: EditorPThemeActivity,
        private val title: String, private val content: String,
        private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        Action {

        override fun run() {
            activity.loading(false)
        }
    }

    /**
     * 接收服务器响应类
     * @param date Date 日期对象
     * @param activity EditorPThemeActivity  当前界面上下文
     * @param title String 标题
     * @param content String 文档body
     * @param attachments Att 附件对象
     */
    class FixSubjectResponseConsumer(
        private val date: Date, private val activity: EditorPThemeActivity,
        private val title: String, private val content: String,
        private val attachments: UploadAttachmentObject.Companion.Att
    ) :
        Consumer<BaseResponse> {

        override fun accept(response: BaseResponse) {
            onFixSubjectResponse(response)
        }

        private fun onFixSubjectResponse(response: BaseResponse) {
            // The update event carries the coterie identifier and the formatted date, so listeners
            // can refresh that single day.
            EventBus.getDefault().c(
                PunchSubjectUpdateEvent(
                    activity.getCoterie()?.identifier ?: "",
                    formatDateYmd(date)
                )
            )
            // Closes the editor only after the update event has been posted.
            activity.finish()
        }
    }
}
