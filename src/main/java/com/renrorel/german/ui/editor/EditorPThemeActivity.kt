/*
 * Provides the screen for writing or editing a punch theme (subject) for a coterie on a chosen
 * day, on top of the rich editor in AbsEditorActivity. onCreate sets up the ban tip, menus and
 * date picker, then fills the editor from a passed-in CreatePunchThemeEvent or, when editing, from
 * the subject detail fetched from the server. Every date choice runs checkDay, then checkSaveFlag
 * or updateTips, which set canPublish and the tip line; updatePublishButton combines that flag
 * with isBanned, the title and the body to enable publishing. onPublish groups attachments by
 * their file-list index and joins them with the editor HTML. It then sends an edit or create
 * request, or, with no activityId, posts a CreatePunchThemeEvent on EventBus; both paths finish
 * the screen. The nested Consumer, Function and Action classes wrap the same steps as separate
 * objects.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.TimeFormatUtils.formatDateYmd as formatDay
import com.renrorel.german.extension.TimeFormatUtils.formatRemainingDuration
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.TimeFormatUtils.parseYmdDate as parseDay
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash as toDayString
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.ioToMainTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.main.EditorAtInfo
import com.renrorel.german.ui.editor.main.KoalaExtView
import com.renrorel.german.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getCameraDir
import com.renrorel.german.utils.externalImgDir
import com.renrorel.german.utils.getAlbumPhotoPath as getPathFromUri
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.builder.TimePickerBuilder
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener
import com.renrorel.german.widget.pickerview.listener.OnTimeSelectListener
import com.renrorel.german.widget.pickerview.view.TimePickerView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_editor.*

import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.extension.TimeFormatUtils.formatDateYmd
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash
import com.renrorel.german.model.CreateSubjectRequestModel
import com.renrorel.german.model.FixSubjectRequestModel
import com.renrorel.german.model.Subject
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.widget.picker.listener.DatePickListener
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import retrofit2.Response

/**
 * The activity watches its own root view's layout changes to detect the soft keyboard, and is
 * KodeinAware so the coterie identifier can be injected by tag.
 */
class EditorPThemeActivity :
    AbsEditorActivity(), View.OnLayoutChangeListener, KodeinAware {

    /**
     * Built once in initPunchThemeDate; it stays null until then, so the date header's click
     * handler does nothing before that. onDestroy dismisses it if it is still showing.
     */
    private var timePicker: TimePickerView? = null
    /**
     * The day the theme belongs to. It starts from the model's date string and is replaced by each
     * picker selection. onPublish refuses to send with a toast while it is null, and the flag
     * consumers below dereference it with !!.
     */
    private var punchDate: Date? = null

    // 是否被全局禁言的状态
    private var isBanned = false

    /**
     * 圈子标识的注入配置，圈子为空时提供空字符串
     */
    override val kodein = Kodein.lazy {
        // The application's container is extended so its bindings stay reachable; the tag binding
        // below adds only the coterie identifier.
        extend((application as KodeinAware).kodein)
        // Resolved at most once because of singleton; with no coterie the bound value is an empty
        // string rather than null.
        bind<String>(tag = "identifier") with singleton {
            getCoterie()?.identifier ?: ""
        }
    }

    // 打卡主题信息
    private val mTypeEditorExtModel by lazy {
        // Read from the intent on first use; as? gives null when the extra is missing or of
        // another type, and every caller handles that null with ?.let or a null check.
        intent.getSerializableExtra(KeyConstants.EXTRA_EXT_MODEL) as? TypeEditorExtModel
    }
    // 关联打卡信息
    private val createPunchThemeEvent by lazy {
        // When present, onCreate renders its body and attachments into the editor instead of
        // loading the subject from the server.
        intent.getSerializableExtra(KeyConstants.EXTRA_PUNCH_THEME_EVENT) as? CreatePunchThemeEvent
    }

    // 当前选择的日期是否允许发布
    private var canPublish = true

    // Whether the editor holds no content yet (read by the back key: a non-empty theme asks first)
    private var isContentEmpty = true

    /** After the attachments are uploaded the theme is sent. */
    override fun initLayout() = onPublish()

    /**
     * These thin accessors let the nested consumer classes reach the punch date and the two date
     * checks through an activity reference.
     */
    private fun getTypeEditorExtModel(): TypeEditorExtModel? = mTypeEditorExtModel
    fun getPunchDate(): Date? = punchDate
    private fun applySaveFlag(json: JsonObject, date: Date, model: TypeEditorExtModel) = checkSaveFlag(json, date, model)
    private fun applyDateTips(date: Date, model: TypeEditorExtModel) = updateTips(date, model)

    /** The folder of the theme's files (dropped with it when the punch is not created). */
    private fun basePath(): String = getDraftDir()

    /**
     * Ordering matters here: updateLabelUpVisibility builds the picker and starts the first date
     * check, and updatePublishButton then applies the ban state. Rendering any draft comes last so
     * the editor listeners set in updateLabelLayout are already attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated by hand, not by resource id, so the same root view can receive
        // the layout-change listener used for keyboard detection.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_editor, null, false)
        setContentView(view)
        ViewCompat.setBackgroundTintList(tips, ColorStateList.valueOf(color(R.color.colorWarn)))
        view.addOnLayoutChangeListener(this)
        // The tip is shown only when the cached coterie detail reports a ban end for the current
        // user. The formatter's "forever" result selects the permanent-ban text; any other result
        // is inserted into the timed-ban template, and isBanned is set in both cases.
        SingleCoterieCache.instance.getDetail(getCoterie()?.identifier ?: "")?.let { info ->
            info.me?.ban_end_ts?.let { ban_end_ts ->
                val time = ban_end_ts.formatRemainingDuration()
                if (time == "forever") {
                    tips.text = string(R.string.ban_user_forever)
                } else {
                    tips.text = resources.getString(R.string.ban_user_time, time)
                }
                isBanned = true
            }
        }
        tips.visibility = if (isBanned) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // This call may call finish() when the coterie identifier is missing or empty, but
        // onCreate still runs the remaining setup.
        updateLabelUpVisibility()
        updateLabelLayout()
        showMenuDialogs()
        updatePublishButton()
        // The return skips openGallery, so a passed-in event's content is never overwritten by a
        // server load.
        createPunchThemeEvent?.let {
            TopicHtmlParser.renderBody(
                this,
                editor,
                it.body,
                TopicHtmlParser.convertAttachments(it.attachments),
                null,
                null
            )
            return
        }
        openGallery()
    }

    /**
     * Runs only when editing an existing subject, that is, when the model's subjectId is non-empty
     * and a coterie identifier exists. The subject text and attachments are rendered into the
     * editor; load errors are dropped by the empty error lambda, and the subscription is disposed
     * with the activity lifecycle.
     */
    private fun openGallery() {
        val editorCallback = mTypeEditorExtModel
        if (editorCallback != null && editorCallback.subjectId.isNotEmpty()) {
            getCoterie()?.identifier?.let {
                PunchReq.subjectDetail(
                    it,
                    editorCallback.activityId,
                    editorCallback.subjectId,
                    true
                )
                    .compose(ioToMainTransformer())
                    .compose(handleResponse(it))
                    .subscribe({ detail ->
                        TopicHtmlParser.renderBody(
                            this,
                            editor,
                            detail.subjectText,
                            detail.subjectAttachments,
                            null,
                            null
                        )
                    }, {})
                    .bindToActivityLifecycle(this)
            }
        }
    }

    /**
     * A non-empty coterie identifier switches the header into punch-theme mode, wires publish and
     * cancel, and builds the date picker. Any other case shows an error toast and closes the
     * screen.
     */
    private fun updateLabelUpVisibility() {
        getCoterie()?.identifier?.let { coterieId ->
            if (coterieId.isNotEmpty()) {
                // Default label; initPunchThemeDate may change it to the publish wording when the
                // theme's date is today.
                publish.text = string(R.string.photo_save)
                editor_title.text = string(R.string.editor_punch_theme_add)
                editor_title.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, dp2px(17F).toFloat()
                )
                identifier.visibility = View.GONE
                editorTitlePunch.visibility = View.VISIBLE
                initPunchThemeDate()
                publish.setOnClickListener(publishClickListener)
                cancel.setOnClickListener(cancelClickListener)
                return
            }
        }
        ToastUtils.show(this, string(R.string.coterie_info_error))
        finish()
    }

    /**
     * Sets the menu icons and routes each toolbar button and editor event to listeners that are
     * defined here or in the base class.
     */
    private fun updateLabelLayout() {
        image.background = getSvgDrawable(R.drawable.svg_font_image)
        video.background = getSvgDrawable(R.drawable.svg_font_video)
        audio.background = getSvgDrawable(R.drawable.svg_font_audio)
        file.background = getSvgDrawable(R.drawable.svg_file)
        link.background = getSvgDrawable(R.drawable.svg_editor_link)
        /** Menu At */
        font_menu_more_icon.background = getSvgDrawable(R.drawable.svg_font_at)
        font_menu_more_text.text = string(R.string.mentioned)
        menu_cover.setOnClickListener(redoListener)
        font_icon_container.setOnClickListener { toggleFontMenu() }
        // The font menu starts shifted one full screen width to the right, so it sits off-screen
        // until toggled.
        font_menu.translationX = getScreenWidth(this).toFloat()
        image_container.setOnClickListener(imageListener)
        video_contain.setOnClickListener(videoPickerListener)
        audio_contain.setOnClickListener(audioRecorderListener)
        // Opens any openable document of any MIME type; the pick comes back through
        // onActivityResult under REQUEST_FILE.
        file_container.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), RequestCodes.REQUEST_FILE) }
        link_container.setOnClickListener(videoListener)
        more_container.setOnClickListener(moreClickListener)
        h1_container.setOnClickListener(headingListener)
        h2_container.setOnClickListener(headingListener)
        gravity_container.setOnClickListener(gravityListener)
        bold_container.setOnClickListener(boldStyleListener)
        block_quote_container.setOnClickListener(blockQuoteListener)
        paragraph_container.setOnClickListener(paragraphListener)
        editor.setOnEditTextChangedListener(richEditorCallback)
        editor.setOnNewContentListener(richEditorListener)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        editor.setOnHtmlVideoClickListener(this)
        // The title is seeded from the model; extListener rechecks the publish button on each
        // title change, and focusChangeListener hides the tool menu while the title has focus.
        editor.initTitle(mTypeEditorExtModel?.subjectTitle, extListener, focusChangeListener)
        editor.setContentHint(string(R.string.editor_punch_theme_hint))
    }

    /**
     * Shows the model's day string in the header and picks "publish" when it equals today's
     * dash-formatted string, otherwise "save". It then parses that string into punchDate and runs
     * the first date check.
     */
    private fun initPunchThemeDate() {
        mTypeEditorExtModel?.let { model ->
            val date = model.date
            tvPunchThemeDate.text = model.date
            if (model.date == toDayString(System.currentTimeMillis())) {
                publish.text = string(R.string.publish)
            } else {
                publish.text = string(R.string.photo_save)
            }
            // model.date must be non-null whenever a model is passed, because of the !!; a null
            // here throws.
            punchDate = parseDay(date!!)
            checkDay(date, punchDate!!, model)
        }
        // Tapping the date header hides the keyboard first so the picker is not covered.
        editorTitlePunch.setOnClickListener {
            timePicker?.let {
                hideKeyboard()
                it.show()
            }
        }
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so month index 0 is January for both range bounds.
        startDate.set(2018, 0, 1)
        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)
        // Each selection updates punchDate and the header text, then reruns checkDay for the new
        // day so canPublish and the tip follow the selection.
        timePicker = TimePickerBuilder(this, OnTimeSelectListener { date, _ ->
            punchDate = date
            tvPunchThemeDate.text = formatDay(date)
            mTypeEditorExtModel?.let { checkDay(formatDay(date), date, it) }
        })
            .setLayoutRes(R.layout.pickerview_custom_time, OnLayoutCustomListener { v ->
                val tvFinish = v.findViewById<View>(R.id.tv_finish) as TextView
                val tvCancel = v.findViewById<View>(R.id.tv_cancel) as TextView
                tvFinish.setOnClickListener {
                    timePicker?.let {
                        it.returnData()
                        it.dismiss()
                    }
                }
                tvCancel.setOnClickListener {
                    timePicker?.dismiss()
                }
            })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setDividerColor(color(R.color.colorLineBg))
            .setTextColorCenter(color(R.color.colorTitleTextLevel2))
            .setTextColorOut(color(R.color.colorTitleTextLevel2))
            .setBgColor(color(R.color.colorCardBgLevel1))
            .setLabelColor(color(R.color.colorTitleTextLevel2))
            .setLineSpacingMultiplier(1.6F)
            .setDate(selectedDate)
            .setRangeDate(startDate, endDate)
            .isDialog(false)
            .build()
        // The back key does not close the picker; only the finish and cancel buttons, or
        // onDestroy, do.
        timePicker?.setKeyBackCancelable(false)
    }

    /**
     * A server check runs only for a new subject, meaning a non-empty activityId and an empty
     * subjectId. Its JSON goes to checkSaveFlag, and a failed request falls back to the plain date
     * rules in updateTips. Editing an existing subject, or having no activityId, goes straight to
     * updateTips. The !! calls require a coterie at this point.
     */
    private fun checkDay(day: String, date: Date, model: TypeEditorExtModel) {
        if (model.activityId.isNotEmpty()) {
            if (model.subjectId.isEmpty()) {
                PunchReq.getSubjectFlag(getCoterie()?.identifier!!, model.activityId, day)
                    .compose(ioToMainTransformer())
                    .compose(handleResponse(getCoterie()?.identifier!!))
                    .subscribe({
                        checkSaveFlag(it, date, model)
                    }, {
                        updateTips(date, model)
                    })
                    .bindToActivityLifecycle(this)
            } else {
                updateTips(date, model)
            }
        } else {
            updateTips(date, model)
        }
    }

    /**
     * Only an explicit false "saveflag" blocks the day, setting canPublish to false and showing
     * the warning tip. A true flag or a missing key falls through to updateTips, where the date
     * rules decide.
     */
    private fun checkSaveFlag(json: JsonObject, date: Date, model: TypeEditorExtModel) {
        if (json.has("saveflag")) {
            val saveFlag: JsonElement = json.get("saveflag")
            if (!saveFlag.asBoolean) {
                canPublish = false
                val string = SpannableString(string(R.string.editor_punch_theme_tips_02))
                val drawable = getSvgDrawable(R.drawable.svg_punch_theme_tips_02)
                drawable.setBounds(0, 0, dp2px(18F), dp2px(13F))
                // The icon span covers the first character of the tip string, so that character is
                // drawn as the icon.
                string.setSpan(VerticalOffsetImageSpan(drawable, 17), 0, 1, 33)
                tvTitleExtTips.setTextColor(color(R.color.color_FFC105))
                tvTitleExtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13F).toFloat())
                tvTitleExtTips.visibility = View.VISIBLE
                tvTitleExtTips.text = string
            } else {
                updateTips(date, model)
            }
        } else {
            updateTips(date, model)
        }
    }

    /**
     * Compares the selected day with today as formatted strings. An earlier day sets canPublish to
     * false and shows tips_01. A later day beyond a non-empty endDate, also compared as text, sets
     * it to false and shows tips_04. A later day within range sets it to true and shows tips_03 in
     * the assist color. An equal string means today, so publishing is allowed and the tip is
     * hidden. Every branch ends in updatePublishButton.
     */
    private fun updateTips(date: Date, model: TypeEditorExtModel) {
        if (toDayString(System.currentTimeMillis()) > formatDay(date)) {
            canPublish = false
            val string = SpannableString(string(R.string.editor_punch_theme_tips_01))
            val drawable = getSvgDrawable(R.drawable.svg_punch_theme_tips_02)
            drawable.setBounds(0, 0, dp2px(18F), dp2px(13F))
            string.setSpan(VerticalOffsetImageSpan(drawable, 17), 0, 1, 33)
            tvTitleExtTips.setTextColor(color(R.color.color_FFC105))
            tvTitleExtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13F).toFloat())
            tvTitleExtTips.visibility = View.VISIBLE
            tvTitleExtTips.text = string
        } else if (formatDay(date) > toDayString(System.currentTimeMillis())) {
            val string: SpannableString
            // An empty endDate means no upper limit, so any future day is accepted.
            if (model.endDate.isNotEmpty() && model.endDate < formatDay(date)) {
                canPublish = false
                string = SpannableString(string(R.string.editor_punch_theme_tips_04))
                val drawable = getSvgDrawable(R.drawable.svg_punch_theme_tips_02)
                drawable.setBounds(0, 0, dp2px(18F), dp2px(13F))
                string.setSpan(VerticalOffsetImageSpan(drawable, 17), 0, 1, 33)
                tvTitleExtTips.setTextColor(color(R.color.color_FFC105))
                tvTitleExtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13F).toFloat())
            } else {
                canPublish = true
                string = SpannableString(string(R.string.editor_punch_theme_tips_03))
                val drawable = getSvgDrawable(R.drawable.svg_punch_theme_tips_01)
                drawable.setBounds(0, 0, dp2px(18F), dp2px(13F))
                string.setSpan(VerticalOffsetImageSpan(drawable, 17), 0, 1, 33)
                tvTitleExtTips.setTextColor(color(R.color.colorAssistText))
                tvTitleExtTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13F).toFloat())
            }
            tvTitleExtTips.visibility = View.VISIBLE
            tvTitleExtTips.text = string
        } else {
            canPublish = true
            tvTitleExtTips.visibility = View.GONE
        }
        // Refreshing here makes the button reflect the new canPublish value right away.
        updatePublishButton()
    }

    /**
     * Groups the file list by type into one Att: type 0 goes to images, 2 to videos, 3 to audios,
     * and every other type to files. Each entry keeps its index in the whole list. For example,
     * types [0, 3, 0, 5] give images at indices 0 and 2, an audio at 1 and a file at 3. A list
     * with no entries of a kind stays null, and a single value is emitted.
     */
    private fun getAttrObservable(): Observable<UploadAttachmentObject.Companion.Att> {
        return Observable.create<UploadAttachmentObject.Companion.Att> {
            val attachment = UploadAttachmentObject.Companion.Att()
            for (i in 0 until getFileList().size) {
                val data = getFileList()[i]
                when (data.type) {
                    0 -> {
                        if (attachment.images == null) {
                            attachment.images = ArrayList()
                        }
                        attachment.images!!.add(AttachmentImage(i, data))
                    }
                    2 -> {
                        if (attachment.videos == null) {
                            attachment.videos = ArrayList()
                        }
                        attachment.videos!!.add(AttachmentVideo(i, data))
                    }
                    3 -> {
                        if (attachment.audios == null) {
                            attachment.audios = ArrayList()
                        }
                        attachment.audios!!.add(AttachmentAudio(i, data))
                    }
                    else -> {
                        if (attachment.files == null) {
                            attachment.files = ArrayList()
                        }
                        attachment.files!!.add(AttachmentFile(i, data))
                    }
                }
            }
            it.onNext(attachment)
        }
    }

    /**
     * buildHtml runs right away when this method is called, not when the observable is subscribed.
     */
    private fun getHtmlObservable(): Observable<String> {
        return Observable.just(buildHtml())
    }

    /**
     * Assembles the same attachment grouping and HTML as the two observables; these local copies
     * are used only by the EventBus branch, while the request branches rebuild them through the
     * zip. A blank title, or a missing punchDate, stops the send with a toast and hides the
     * loading state.
     */
    override fun onPublish() {
        val html = buildHtml()
        val att = UploadAttachmentObject.Companion.Att()
        for (i in 0 until getFileList().size) {
            val data = getFileList()[i]
            if (data.type == 0) {
                if (att.images == null) {
                    att.images = ArrayList()
                }
                att.images!!.add(AttachmentImage(i, data))
                continue
            }
            if (data.type == 2) {
                if (att.videos == null) {
                    att.videos = ArrayList()
                }
                att.videos!!.add(AttachmentVideo(i, data))
                continue
            }
            if (data.type == 3) {
                if (att.audios == null) {
                    att.audios = ArrayList()
                }
                att.audios!!.add(AttachmentAudio(i, data))
                continue
            }
            if (att.files == null) {
                att.files = ArrayList()
            }
            att.files!!.add(AttachmentFile(i, data))
        }
        val editThemeTitle = editor.editThemeTitle
        if (editThemeTitle.isEmpty()) {
            showLoading(false)
            ToastUtils.show(this, MyApp.instance.string(R.string.input_subject_title))
            return
        }
        // The return after the model block means the missing-date toast below is reached only when
        // punchDate is null. If the model is null, the method returns without sending anything.
        punchDate?.let { date ->
            mTypeEditorExtModel?.let { model ->
                if (model.activityId.isNotEmpty()) {
                    if (model.subjectId.isNotEmpty()) {
                        // Editing path: the attachments and HTML are zipped into the edit request
                        // model with the selected day, the request is sent on the io scheduler,
                        // and the result is handled on the main thread. doFinally hides loading on
                        // success or error. Errors are swallowed by the empty lambda, and the
                        // screen closes only on success.
                        Observable.zip(
                            getAttrObservable(),
                            getHtmlObservable(),
                            BiFunction<UploadAttachmentObject.Companion.Att, String, FixSubjectRequestModel> { attachment, content ->
                                FixSubjectRequestModel(
                                    model.activityId, model.subjectId, content, editThemeTitle, formatDay(date), "1", getCoterie()!!.identifier, attachment
                                )
                            })
                            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .flatMap { PunchReq.editSubject(model.activityId, model.subjectId, it) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally { showLoading(false) }
                            .compose(handleResponse(getCoterie()?.identifier ?: ""))
                            .subscribe({
                                finish()
                            }, {})
                            .bindToActivityLifecycle(this)
                    } else {
                        // Create path: the same pipeline without a subjectId, sent through
                        // createSubject.
                        Observable.zip(
                            getAttrObservable(),
                            getHtmlObservable(),
                            BiFunction<UploadAttachmentObject.Companion.Att, String, CreateSubjectRequestModel> { attachment, content ->
                                CreateSubjectRequestModel(
                                    model.activityId, content, editThemeTitle, formatDay(date), "1", getCoterie()!!.identifier, attachment
                                )
                            })
                            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                            .flatMap { PunchReq.createSubject(model.activityId, it) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally { showLoading(false) }
                            .compose(handleResponse(getCoterie()?.identifier ?: ""))
                            .subscribe({
                                finish()
                            }, {})
                            .bindToActivityLifecycle(this)
                    }
                } else {
                    // Without an activityId nothing is sent to the server. The theme is posted as
                    // an event whose first field is the draft folder joined with the coterie
                    // identifier, and the screen closes right away.
                    showLoading(false)
                    EventBus.getDefault().post(
                        CreatePunchThemeEvent(
                            "${basePath()}/${getCoterie()?.identifier}",
                            html,
                            editThemeTitle,
                            formatDay(date),
                            "1",
                            att
                        )
                    )
                    finish()
                }
            }
            return
        }
        showLoading(false)
        ToastUtils.show(this, MyApp.instance.string(R.string.input_subject_data))
    }

    /**
     * Stops audio playback from the editor when the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        getMediaPlayer().pause()
    }

    /**
     * A ban disables publish and returns early, so no content state can enable it. Otherwise the
     * check is posted to the editor's message queue so it reads the body after pending edits have
     * been applied. An empty body shows the placeholder and disables publish; otherwise publish is
     * enabled only with a non-blank title and canPublish true. Color and enabled state are changed
     * only when they differ.
     */
    override fun updatePublishButton() {
        super.updatePublishButton()
        if (isBanned) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(color(R.color.color_C3C3C3))
            }
            return
        }
        editor.post {
            // Recorded here for onBackPressed, so the back key sees the state as of the last
            // posted check.
            isContentEmpty = editor.desc.isEmpty()
            if (isContentEmpty) {
                editor.showPlaceholder()
                if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.setTextColor(color(R.color.color_C3C3C3))
                }
            } else {
                editor.hidePlaceholder()
                if (!editor.editThemeTitle.isBlank() && canPublish) {
                    if (!publish.isEnabled) {
                        publish.isEnabled = true
                        publish.setTextColor(color(R.color.colorTitleTextLevel1))
                    }
                } else {
                    publish.isEnabled = false
                    publish.setTextColor(color(R.color.color_C3C3C3))
                }
            }
        }
    }

    /**
     * Photo and video picker results are handled whenever data is present, whatever the result
     * code. All other request codes need RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        if (requestCode == PhotoPickerKeys.REQUEST_PHOTO) {
            if (data != null) {
                val photos = data.getSerializableExtra(PhotoPickerKeys.EXTRA_PHOTOS) as ArrayList<String>?
                val original = data.getBooleanExtra(PhotoPickerKeys.EXTRA_ORIGINAL, false)
                if (photos != null) {
                    addImages(photos, original)
                }
            }
        } else if (requestCode == PhotoPickerKeys.REQUEST_VIDEO) {
            if (data != null) {
                val videos = data.getSerializableExtra(PhotoPickerKeys.EXTRA_VIDEOS) as ArrayList<VideoBean>?
                if (videos != null) {
                    for (bean in videos) {
                        addVideo(bean)
                    }
                }
            }
        } else if (sbCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.REQUEST_CAMERA) {
                // The camera writes to a fixed file name in the external image folder, so the path
                // is rebuilt here rather than read from the intent.
                val path = File(this.externalImgDir(), getCameraFileName()).absolutePath
                if (TextUtils.isEmpty(path)) {
                    return
                }
                addImage(path)
            } else if (requestCode == RequestCodes.REQUEST_FILE) {
                if (data != null) {
                    // A file result must carry a URI, because of the !!; a path that resolves
                    // empty is ignored.
                    val uri: Uri = data.data!!
                    val path = this.getPathFromUri(uri)
                    if (TextUtils.isEmpty(path)) {
                        return
                    }
                    addFile(path)
                }
            } else if (requestCode == RequestCodes.REQUEST_LABEL) {
                if (data != null) {
                    val removed = data.getBooleanExtra(KeyConstants.EXTRA_REMOVED, false)
                    val label = data.getSerializableExtra(KeyConstants.EXTRA_DATA)
                    if (label != null && label is Label) {
                        // Removal: the label with the same id is removed. If fewer than 5 items
                        // remain and the last one is not the add placeholder, a placeholder is
                        // appended. Otherwise only the last row is refreshed. Only the first match
                        // is handled because of the breaks.
                        if (removed) {
                            val size = getLabelAdapter().items.size
                            for (i in 0 until size) {
                                val item = getLabelAdapter().items[i]
                                if (item is Label && item.id == label.id) {
                                    getLabelAdapter().removeItem(i)
                                    val last = getLabelAdapter().getItem(getLabelAdapter().itemCount - 1)
                                    if (getLabelAdapter().itemCount < 5 && last !is AddLabelModel) {
                                        getLabelAdapter().addItem(AddLabelModel(getLabelAdapter().itemCount))
                                        break
                                    }
                                    getLabelAdapter().notifyItemChanged(
                                        getLabelAdapter().itemCount - 1,
                                        getLabelAdapter().itemCount
                                    )
                                    break
                                }
                            }
                        } else if (getLabelAdapter().itemCount <= AbsEditorActivity.MAX_LABEL_COUNT) {
                            if (getLabelAdapter().items.none { it is Label && it.id == label.id }) {
                                getLabelAdapter().insertItem(getLabelAdapter().itemCount - 1, label)
                                if (getLabelAdapter().itemCount == AbsEditorActivity.MAX_LABEL_COUNT + 1) {
                                    getLabelAdapter().removeItem(getLabelAdapter().itemCount - 1)
                                } else {
                                    getLabelAdapter().notifyItemChanged(
                                        getLabelAdapter().itemCount - 1,
                                        getLabelAdapter().itemCount
                                    )
                                }
                                recycle_labels.scrollToPosition(getLabelAdapter().itemCount - 1)
                            }
                        }
                    }
                }
                // Posted so the click on the editor happens after the label list changes have been
                // queued.
                editor.post {
                    editor.performClick()
                }
            } else if (requestCode == RequestCodes.REQUEST_MENTION) {
                if (data != null) {
                    val info = data.getSerializableExtra(KeyConstants.EXTRA_DATA)
                    if (info is UserInfo) {
                        // The mention gets a trailing space after the nickname, and a missing id
                        // becomes an empty string.
                        editor.insertAt(EditorAtInfo(info.id ?: "", info.nickname + " "))
                    }
                }
            } else if (requestCode == RequestCodes.REQUEST_PARSE_HTML) {
                val response = data?.getSerializableExtra("parseHtml") as? ParseHtmlVideoResponse
                if (response != null) {
                    (editor.findItem(getCurrentHtmlVideoTag()) as? KoalaHtmlVideoView)?.apply {
                        val linkData = LinkData()
                        linkData.link = response.url
                        linkData.title = response.getTitle()
                        linkData.cover = response.cover
                        bindLinkData(linkData)
                    } ?: run {
                        addHtmlVideo(response, true)
                    }
                }
            }
        }
    }

    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A drop of the root's bottom edge by more than a third of the screen height counts as the
        // keyboard opening, and a rise of the same size counts as it closing. Zero values from the
        // first layout are ignored. For example, with a screen height of 1920 the threshold is
        // 640; a bottom moving from 1800 to 1000 changes by 800, so the keyboard counts as shown.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > getScreenHeight(this) / 3) {
            onKeyboardChanged(true)
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > getScreenHeight(this) / 3) {
            onKeyboardChanged(false)
        }
    }

    /**
     * While isEditing() is true the back key does nothing. Otherwise a non-empty body asks before
     * leaving through the drop-draft dialog, and an empty one closes the screen.
     */
    override fun onBackPressed() {
        if (!isEditing()) {
            if (!isContentEmpty) {
                val dialog: AskDialog = getDropDraftDialog()
                dialog.show(supportFragmentManager, "dropDraftDialog")
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // The picker is dismissed before the activity is torn down if it is still showing.
        timePicker?.let {
            if (it.isShowing()) {
                it.dismiss()
            }
        }
        super.onDestroy()
    }

    private val moreClickListener = View.OnClickListener {
        editor.startMention()
    }

    /**
     * While isEditing() is true, this button restores the editor chrome and the date header, calls
     * exitOrderMode and resets the label to "save". Otherwise it starts the base class upload.
     */
    private val publishClickListener = View.OnClickListener {
        if (isEditing()) {
            setEditorChromeVisibility(View.VISIBLE)
            editorTitlePunch.visibility = View.VISIBLE
            exitOrderMode()
            publish.text = string(R.string.photo_save)
        } else {
            startUpload()
        }
    }

    /**
     * Shares the editing-mode exit with the publish button; outside that mode it behaves like the
     * back key, including the drop-draft prompt.
     */
    private val cancelClickListener = View.OnClickListener {
        if (isEditing()) {
            setEditorChromeVisibility(View.VISIBLE)
            editorTitlePunch.visibility = View.VISIBLE
            exitOrderMode()
            publish.text = string(R.string.photo_save)
        } else {
            onBackPressed()
        }
    }

    private val extListener: KoalaExtView.Listeners.OnExtChangeListener =
        object : KoalaExtView.Listeners.OnExtChangeListener {
            // Any change in the title area rechecks whether publishing is allowed.
            override fun onExtChanged() {
                updatePublishButton()
            }
        }

    /**
     * The tool menu is hidden while the title field has focus and shown again when it loses focus.
     */
    private val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            menuContain.visibility = View.GONE
        } else {
            menuContain.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write
         * launcher.requestCreatePunchTheme(...).
         */
        val launcher: Companion get() = this
        fun requestCreatePunchTheme(
            act: Activity,
            event: CreatePunchThemeEvent? = null,
            typeEditorExtModel: TypeEditorExtModel,
            coterie: Coterie? = null,
            requestCode: Int = 0
        ) {
            // The model extra is required and is cast to non-null Serializable. The coterie and
            // event extras may be null, and the screen opens with a bottom-to-top slide.
            val intent = Intent(act, EditorPThemeActivity::class.java)
            intent.putExtra(KeyConstants.EXTRA_COTERIE, coterie as Serializable?)
            intent.putExtra(KeyConstants.EXTRA_PUNCH_THEME_EVENT, event as Serializable?)
            intent.putExtra(KeyConstants.EXTRA_EXT_MODEL, typeEditorExtModel as Serializable)
            act.startActivityForResult(intent, requestCode)
            act.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change
            )
        }
    }

    /**
     * 日期拾取监听类
     * onDateSelected 在日期选择以后，修改相应标题名称。
     * 并根据当前选择发布内容的设置发布名称
     */
    inner class DateSelectListener : DatePickListener {

        /**
         * A second date-selection route: it stores the date and queries the subject JSON through
         * SpaceActivityRequest whenever activityId is non-empty, even when a subjectId exists. It
         * always updates the publish label and the date header by view id, and with no model only
         * those labels change.
         */
        override fun onDateSelected(date: Date, view: View) {
            punchDate = date
            val model = getTypeEditorExtModel()
            if (model != null) {
                // 查询是否已存在主题
                if (model.activityId.isNotEmpty()) {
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
                    applyDateTips(date, model)
                }
            }
            if (formatDateYmd(date) == formatYmdDash(System.currentTimeMillis())) {
                findViewById<AppCompatTextView>(ViewIds.publish).text = string(R.string.publish)
            } else {
                findViewById<AppCompatTextView>(ViewIds.publish).text = string(R.string.photo_save)
            }
            findViewById<AppCompatTextView>(ViewIds.tvPunchThemeDate).text = formatDateYmd(date)
        }

        inner class FlagSuccessConsumer(
            private val model: TypeEditorExtModel,
            private val date: Date
        ) : Consumer<JsonObject> {

            override fun accept(jsonObject: JsonObject) {
                // Passes the server flag to the same save-flag rules used by checkDay.
                applySaveFlag(jsonObject, date, model)
            }
        }

        inner class FlagFailureConsumer(
            private val model: TypeEditorExtModel,
            private val date: Date
        ) : Consumer<Throwable> {

            override fun accept(throwable: Throwable) {
                // A failed query falls back to the plain date rules.
                applyDateTips(date, model)
            }
        }
    }

    /**
     * Reads punchDate from the activity when the result arrives, so the date must already be set
     * or the !! throws.
     */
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
            val date = activity.getPunchDate()!!
            activity.applySaveFlag(t, date, model)
        }
    }

    /**
     * On error, falls back to the date rules using the activity's current punchDate, which must be
     * non-null.
     */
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
            val date = activity.getPunchDate()!!
            activity.applyDateTips(date, model)
        }
    }

    /**
     * Renders a loaded subject's text and attachments into the activity's editor view, looked up
     * by id.
     */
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
     * Discards every error it receives.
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
         * Maps a create request model to the SpaceActivityRequest create call for the model's
         * activityId.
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

        /**
         * Discards create errors.
         */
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

        /**
         * The title and day come from the constructor, while the body and attachments come from
         * the zipped inputs t2 and t1. A null coterie throws here.
         */
        override fun apply(t1: UploadAttachmentObject.Companion.Att, t2: String): CreateSubjectRequestModel {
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
         * Ends the loading state when the create stream terminates.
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

        /**
         * On success, posts a PunchTopicEvent with the coterie identifier, or an empty string
         * without a coterie, and then closes the screen.
         */
        override fun accept(response: BaseResponse) {
            onCreateSubjectResponse(response)
        }

        private fun onCreateSubjectResponse(response: BaseResponse) {
            EventBus.getDefault().post(
                PunchTopicEvent(
                    activity.getCoterie()?.identifier ?: ""
                )
            )
            activity.finish()
        }
    }

    /**
     * 请求Mapper对象
     * @param model TypeEditorExtModel 配置对象
     */
    class FixSubjectMapper(private val model: TypeEditorExtModel) :
        Function<FixSubjectRequestModel, Observable<Response<BaseResponse>>> {

        /**
         * Maps an edit request model to the fix call for the model's activityId and subjectId.
         */
        override fun apply(t: FixSubjectRequestModel): Observable<Response<BaseResponse>> {
            return requestFixSubject(t)
        }

        private fun requestFixSubject(requestModel: FixSubjectRequestModel): Observable<Response<BaseResponse>> {
            return SpaceActivityRequest.fixSubject(model.activityId, model.subjectId, requestModel)
        }
    }

    /**
     * 异常接收类
     */
    object SilentFixErrorConsumer : Consumer<Throwable> {

        /**
         * Discards edit errors.
         */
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
         * Same as the create zipper but adds the subjectId; the body and attachments again come
         * from the zip inputs.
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

        /**
         * Ends the loading state when the edit stream terminates.
         */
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

        /**
         * On success, posts a PunchSubjectUpdateEvent with the coterie identifier and the
         * formatted day, then closes the screen.
         */
        override fun accept(response: BaseResponse) {
            onFixSubjectResponse(response)
        }

        private fun onFixSubjectResponse(response: BaseResponse) {
            EventBus.getDefault().post(
                PunchSubjectUpdateEvent(
                    activity.getCoterie()?.identifier ?: "",
                    formatDateYmd(date)
                )
            )
            activity.finish()
        }
    }
}
