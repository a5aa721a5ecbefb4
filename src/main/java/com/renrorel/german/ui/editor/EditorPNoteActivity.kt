/*
 * Edits a check-in note for a coterie activity. The note is either created from scratch or a local
 * draft, or edited from a server topic, depending on whether a server topic id came in the intent.
 * onCreate shows a ban notice and wires up the views. It then fetches the activity's rules, which
 * are minimum text, audio, image and video counts. Those rules drive the editor hint, the
 * publish-button state and the check done on publish. Publishing zips the selected label ids, the
 * classified attachments and the built HTML into one request model, then calls the create or
 * update endpoint and finishes. Leaving with content instead saves a DraftNote, after local files
 * are copied into the coterie's draft folder.
 */
package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.DraftNote
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.svgDrawable as getResDrawable
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.TimeFormatUtils.formatRemainingDuration as toBanEndText
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.PunchNoteRequestModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.event.TopicChangedEvent
import com.renrorel.german.network.ioToMainTransformer as applySchedulers
import com.renrorel.german.network.autoDispose as bindLife
import com.renrorel.german.network.handleResponse as handleApiError
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.ui.common.photopicker.PhotoPicker
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaAudioView
import com.renrorel.german.ui.editor.main.KoalaFileView
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.editor.main.KoalaVideoView
import com.renrorel.german.ui.editor.main.MentionItem
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppUtils
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_editor.*
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.ArrayList
import kotlin.properties.Delegates

/**
 * Screen for writing a check-in note; it receives layout changes from its own root view so it can
 * react to the soft keyboard.
 */
@Deprecated("Deprecated", ReplaceWith("NewEditorActivity", "com.renrorel.coterie.ui.editor.NewEditorActivity"), level = DeprecationLevel.WARNING)
class EditorPNoteActivity : AbsEditorActivity(), View.OnLayoutChangeListener {

    /**
     * Starts as the copy passed in the intent and is replaced by the server's detail once it
     * arrives; its minimum counts feed the hint, the publish check and updatePublishButton.
     */
    internal var spaceActivity: SpaceActivity? = null
    /**
     * Set once in onCreate when the member has a ban end timestamp; while true,
     * updatePublishButton keeps publishing disabled.
     */
    private var isBanned: Boolean = false

    /**
     * The cast is non-null, so the intent must carry this extra or the first access throws.
     */
    private val mTypeEditorExtModel by lazy { (intent.getSerializableExtra(KeyConstants.TYPE_EDITOR_EXT_MODEL) as TypeEditorExtModel) }
    /**
     * Empty means a new note backed by a local draft; non-empty means an existing topic. This
     * choice selects draft or server loading, the create or update request, and the back-press
     * dialog.
     */
    private val serverTopicId by lazy { (intent.getStringExtra(KeyConstants.SERVER_TOPIC_ID) ?: "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inflated root is kept so the layout-change listener can be attached to it below.
        val inflater = LayoutInflater.from(this).inflate(R.layout.activity_editor, null, false)
        setContentView(inflater)
        ViewCompat.setBackgroundTintList(findViewById<AppCompatTextView>(R.id.tips), ColorStateList.valueOf(this.getResColor(R.color.colorWarn)))
        inflater.addOnLayoutChangeListener(this)

        val coterieid = getCoterie()?.identifier ?: ""
        // Any non-null ban end timestamp marks the user as banned. The formatted text "forever"
        // selects the permanent-ban string; any other text is inserted into the timed-ban string.
        SingleCoterieCache.getModel(coterieid)?.me?.ban_end_ts?.let {
            val str = toBanEndText(it)
            findViewById<AppCompatTextView>(R.id.tips).let { tips ->
                if (str == "forever") {
                    tips.text = this.getResString(R.string.ban_user_forever)
                } else {
                    tips.text = resources.getString(R.string.ban_user_time, str)
                }
            }
            isBanned = true
        }

        findViewById<AppCompatTextView>(R.id.tips).visibility = if (isBanned) View.VISIBLE else View.GONE

        // loadPinnedLabels may call finish() when the coterie is missing, so the isFinishing check
        // stops the rest of the setup from running on a closing screen.
        loadPinnedLabels()
        if (isFinishing) return
        init()
        setupToolbarIcons()
        loadOrUpdateTopic()
        // Runs before the activity detail arrives, so it is evaluated while spaceActivity still
        // holds the intent's copy.
        updatePublishButton()
        openAddVideoUrl()
    }

    private fun openAddVideoUrl() {
        // The cast needs the SPACE_ACTIVITY extra; only its id is used for the request, and the
        // full object is replaced on success.
        spaceActivity = intent.getSerializableExtra(KeyConstants.SPACE_ACTIVITY) as SpaceActivity
        // A missing coterie throws here rather than sending a request with an empty identifier.
        val coterie = getCoterie() ?: throw NullPointerException()
        PunchReq.activityDetail(coterie.identifier, spaceActivity?.id ?: "")
            .compose(applySchedulers())
            .compose(handleApiError(getCoterie()?.identifier ?: throw java.lang.NullPointerException()))
            .subscribe({
                // Content loading is started only after the rules arrive. The hint is therefore
                // correct before any draft or topic fills the editor. Request errors are ignored,
                // so then nothing is loaded.
                spaceActivity = it
                updateHint(it)
                // an existing topic is loaded from the server, a new one from the local draft
                if (serverTopicId.isEmpty()) {
                    updateLabelUpVisibility()
                } else {
                    updateLabelLayout()
                }
            }, {})
            .bindLife(this)
    }

    /**
     * Builds the hint from the minimum counts: an optional text part, then a media part chosen by
     * how many media kinds are required. Example: text 10, audio 1, image 1, video 0 gives
     * mediaCount 2. That appends text_least_count(10), prompt_01, record, and, image. With all
     * three media kinds required, the part reads record、image and video instead.
     */
    private fun updateHint(spaceActivity: SpaceActivity) {
        var gutterHint = StringBuilder()
        // Each requirement is tested by comparing its printed form with "0"; a null value prints
        // as "null" and so counts as required.
        if (String.format("%s", spaceActivity.minTextCount) != "0") {
            gutterHint.append(String.format(this.getResString(R.string.text_least_count), spaceActivity.minTextCount))
        }
        // Counts how many of the three media kinds are required, from 0 to 3, to choose between
        // the list form, the single form and the no-media form.
        var mediaCount = 0
        if (String.format("%s", spaceActivity.minAudioCount) != "0") mediaCount++
        if (String.format("%s", spaceActivity.minImageCount) != "0") mediaCount++
        if (String.format("%s", spaceActivity.minVideoCount) != "0") mediaCount++
        val r = gutterHint.append(
            if (mediaCount > 1) {
                (if (String.format("%s", spaceActivity.minTextCount) != "0") this.getResString(R.string.text_punch_note_prompt_01) else this.getResString(
                    R.string.text_punch_note_prompt_02
                ))
                    .plus(
                        if (String.format("%s", spaceActivity.minAudioCount) != "0")
                            this.getResString(R.string.record) +
                                    (if (String.format(
                                            "%s",
                                            spaceActivity.minImageCount
                                        ) != "0" && String.format("%s", spaceActivity.minVideoCount) != "0"
                                    ) "、" else if (String.format(
                                            "%s",
                                            spaceActivity.minImageCount
                                        ) == "0" && String.format("%s", spaceActivity.minVideoCount) == "0"
                                    ) " " else this.getResString(
                                        R.string.and
                                    ))
                        else
                            ""
                    )
                    .plus(
                        if (String.format("%s", spaceActivity.minImageCount) != "0")
                            this.getResString(R.string.image) + (if (String.format(
                                    "%s",
                                    spaceActivity.minVideoCount
                                ) != "0"
                            ) this.getResString(R.string.and) else "")
                        else
                            ""
                    )
                    .plus(if (String.format("%s", spaceActivity.minVideoCount) != "0") this@EditorPNoteActivity.getResString(R.string.video) else "")
            } else if (mediaCount == 1) {
                (if (String.format("%s", spaceActivity.minTextCount) != "0") this.getResString(R.string.text_punch_note_prompt_03) else this.getResString(
                    R.string.text_punch_note_prompt_02
                ))
                    .plus(if (String.format("%s", spaceActivity.minAudioCount) != "0") this.getResString(R.string.record) else "")
                    .plus(if (String.format("%s", spaceActivity.minImageCount) != "0") this.getResString(R.string.image) else "")
                    .plus(if (String.format("%s", spaceActivity.minVideoCount) != "0") this.getResString(R.string.video) else "")
            } else {
                // With no requirement at all the default select_choice hint is used; a text-only
                // requirement adds nothing after the text part.
                if (gutterHint.isEmpty()) this.getResString(R.string.select_choice) else ""
            }
        )

        // Assigning the delegated property also pushes the new hint into the editor.
        mEditorHint = r.toString()
    }

    /**
     * Loads an existing topic: the LiveData observer is registered before the detail request is
     * issued, and each emitted topic is rendered into the editor. A missing coterie hides the
     * loading dialog, shows an error toast and stops.
     */
    private fun updateLabelLayout() {
        showLoadingDialog(true)
        val coterieid = getCoterie()?.identifier ?: run {
            showLoadingDialog(false)
            ToastUtils.show(this, this.getResString(R.string.coterie_info_error))
            return
        }
        topicModel.topicLiveData.observe({ this.lifecycle }) {
            EditorContentLoader.loadTopic(this, editor, it)
        }
        topicModel.topicDetail(coterieid, serverTopicId).bindLife(this)
    }

    /**
     * Loads the local draft for this activity. A stored draft has its JSON tags and attachments
     * parsed back and rendered together with the pinned label. When no draft exists, only the
     * label from getLabel() is added, if there is one.
     */
    private fun updateLabelUpVisibility() {
        topicModel.draftLiveData.observe({ this.lifecycle }) {
            if (it != null) {
                // Kept so that a successful publish can delete this draft.
                draft = it
                // A TypeToken is needed because a generic List<Label> cannot be expressed as a
                // plain class for Gson.
                val tags = Gson().fromJson<List<Label>>(it.tags, object : TypeToken<List<Label>>() {}.type)
                val att = Gson().fromJson<Att>(it.attachments, object : TypeToken<Att>() {}.type)
                EditorContentLoader.loadDraft(
                    this,
                    editor,
                    it.content,
                    att,
                    tags,
                    getLabel()
                )
            } else {
                val label = getLabel()
                if (label != null) addLabels(mutableListOf(label))
            }
        }

        // A null activityId skips both the query and the label fallback; an empty one adds the
        // label without querying.
        mTypeEditorExtModel?.activityId?.let {
            if (it.isNotEmpty()) topicModel.queryDraft(it) else {
                val label = getLabel()
                if (label != null) addLabels(mutableListOf(label))
            }
        }
    }

    /**
     * Checks the coterie and sets up the title bar for check-in mode. finish() does not return
     * here, so the view setup below still runs; onCreate tests isFinishing afterwards.
     */
    private fun loadPinnedLabels() {
        val coterie = getCoterie()
        if (coterie?.identifier == null || coterie.identifier.isEmpty()) {
            ToastUtils.show(this, this.getResString(R.string.coterie_info_error))
            finish()
        }

        publish.text = this.getResString(R.string.punch)
        editor_title.text = this.getResString(R.string.editor_punch_note)
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so dp2px turns 17dp into the pixel size passed
        // here.
        editor_title.setTextSize(0, this.dp2px(17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeText).text = this.getResString(R.string.punch_today_theme)
        publish.setOnClickListener(publishClickListener)
        cancel.setOnClickListener(cancelClickListener)
        editorTitlePunch.setOnClickListener(punchClickListener)
    }

    /**
     * Sets the toolbar icons and click listeners, and registers this activity as the click handler
     * for the media, file and link blocks inside the editor.
     */
    private fun setupToolbarIcons() {
        image.background = this.getResDrawable(R.drawable.svg_font_image)
        video.background = this.getResDrawable(R.drawable.svg_font_video)
        audio.background = this.getResDrawable(R.drawable.svg_font_audio)
        file.background = this.getResDrawable(R.drawable.svg_file)
        link.background = this.getResDrawable(R.drawable.svg_editor_link)
        // INVISIBLE rather than GONE keeps the button's space in the toolbar row.
        more_container.visibility = View.INVISIBLE
        findViewById<View>(R.id.menu_cover).setOnClickListener(menuClickListener)
        findViewById<LinearLayout>(R.id.font_icon_container).setOnClickListener(fontIconListener)
        // Shifting the font menu by a full screen width parks it off-screen to the right.
        findViewById<LinearLayout>(R.id.font_menu).translationX = AppUtils.getScreenWidth(this).toFloat()
        findViewById<LinearLayout>(R.id.image_container).setOnClickListener(imageListener)
        findViewById<LinearLayout>(R.id.video_contain).setOnClickListener(videoListener)
        findViewById<LinearLayout>(R.id.audio_contain).setOnClickListener(audioClickListener)
        findViewById<LinearLayout>(R.id.file_container).setOnClickListener(fileListener)
        findViewById<LinearLayout>(R.id.link_container).setOnClickListener(linkListener)
        findViewById<LinearLayout>(R.id.more_container).setOnClickListener(moreMenuListener)
        findViewById<LinearLayout>(R.id.h1_container).setOnClickListener(headingListener)
        findViewById<LinearLayout>(R.id.h2_container).setOnClickListener(headingListener)
        findViewById<LinearLayout>(R.id.gravity_container).setOnClickListener(gravityListener)
        findViewById<LinearLayout>(R.id.bold_container).setOnClickListener(boldStyleListener)
        findViewById<LinearLayout>(R.id.block_quote_container).setOnClickListener(quoteListener)
        findViewById<LinearLayout>(R.id.paragraph_container).setOnClickListener(paragraphListener)
        editor.setOnEditTextChangedListener(editorTextListener)
        editor.setOnNewContentListener(newContentListener)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        // The observable delegate does not fire for its initial value, so the starting hint is
        // pushed here explicitly.
        editor.setHintText(mEditorHint)
    }

    /**
     * The initial value is read through the application instance because this initializer runs
     * during construction, before the activity's own resources are usable. Every later assignment
     * forwards to editor.setHintText.
     */
    private var mEditorHint: String by Delegates.observable(MyApp.instance.getResString(R.string.select_choice)) { _, _, newValue ->
        editor.setHintText(newValue)
    }

    /**
     * While in editing mode, a tap leaves that mode and restores the layout. Otherwise it checks
     * the note against the activity's minimums and either shows the hint as a toast or starts the
     * upload. With no spaceActivity, nothing happens.
     */
    private val publishClickListener = View.OnClickListener {
        if (editing) {
            setEditorState(0)
            // The also call captures the subject while testing it, so the check-in title ends up
            // visible only when the activity has a subject.
            var subject: Subject?
            if (spaceActivity?.subject.also { subject = it } != null) {
                editorTitlePunch.visibility = View.VISIBLE
                if (subject == null) {
                    editorTitlePunch.visibility = View.GONE
                }
            } else {
                editorTitlePunch.visibility = View.GONE
            }
            restoreEditorLayout()
            publish.text = this.getResString(R.string.punch)
        } else {
            spaceActivity?.let {
                // Example: minTextCount 50 with 30 characters fails, as does minImageCount 2 with
                // no image. Media requirements only check for at least one item of that kind, not
                // the full count.
                if (String.format("%s", it.minTextCount) != "0" && editor.charactersCount < it.minTextCount ||
                    String.format("%s", it.minAudioCount) != "0" && editor.audioCount == 0 ||
                    String.format("%s", it.minImageCount) != "0" && editor.imageCount == 0 ||
                    String.format("%s", it.minVideoCount) != "0" && editor.videoCount == 0) {
                    // The hint already states the requirements, so it doubles as the failure
                    // message.
                    ToastUtils.show(this, mEditorHint)
                } else {
                    startUpload()
                }
            }
        }
    }

    /**
     * Marks the activity as opened from the editor and shows its daily subject screen; a missing
     * coterie throws.
     */
    private val punchClickListener = View.OnClickListener {
        spaceActivity?.let {
            val identifier = getCoterie()?.identifier ?: throw NullPointerException()
            it.fromEditor = true
            DailySubjectActivity.start(this, identifier, it)
        }
    }

    /**
     * Mirrors the publish button's editing-mode exit; outside editing mode it delegates to
     * onBackPressed.
     */
    private val cancelClickListener = View.OnClickListener {
        if (editing) {
            setEditorState(0)
            var subject: Subject?
            if (spaceActivity?.subject.also { subject = it } != null) {
                editorTitlePunch.visibility = View.VISIBLE
                if (subject == null) {
                    editorTitlePunch.visibility = View.GONE
                }
            } else {
                editorTitlePunch.visibility = View.GONE
            }

            restoreEditorLayout()
            publish.text = this.getResString(R.string.punch)
        } else {
            onBackPressed()
        }
    }

    /**
     * Emits one list of the labels that are of normal type and currently selected, and does not
     * complete; zip pairs this single value with one value from each other source.
     */
    private fun uploadNextFile(): Observable<MutableList<Label>> = Observable.create { emitter ->
        emitter.onNext(
            listAdapter.list.filterIsInstance<Label>().filter {
                it.type_name == LabelType.normal.name && it.isClicked
            }.toMutableList()
        )
    }

    /**
     * Classifies each entry of videoFiles for the upload request. Type 0 with an image extension
     * is an image, 2 with a video extension is a video, 3 with an audio extension is audio, and
     * anything else is a plain file. Null entries are skipped but still use up their index:
     * [image, null, mp4] yields image 0 and video 2.
     */
    private fun onUploadsFinished(): Observable<UploadAttachmentObject.Companion.Att> = Observable.create { emitter ->
        val att = UploadAttachmentObject.Companion.Att()
        videoFiles.forEachIndexed { index, fileData ->
            if (fileData == null) return@forEachIndexed
            if (FileTypeUtils.isImage(fileData.fileExtension) && fileData.type == 0) {
                // Lists are created on first use, so a category with no items stays null in the
                // request.
                if (att.images == null) att.images = ArrayList()
                att.images!!.add(AttachmentImage(index, fileData))
            } else if (FileTypeUtils.isVideo(fileData.fileExtension) && fileData.type == 2) {
                if (att.videos == null) att.videos = ArrayList()
                att.videos!!.add(AttachmentVideo(index, fileData))
            } else if (FileTypeUtils.isAudio(fileData.fileExtension) && fileData.type == 3) {
                if (att.audios == null) att.audios = ArrayList()
                att.audios!!.add(AttachmentAudio(index, fileData))
            } else {
                if (att.files == null) att.files = ArrayList()
                att.files!!.add(AttachmentFile(index, fileData))
            }
        }
        emitter.onNext(att)
    }

    /**
     * Same classification as onUploadsFinished. Entries go into insertion-ordered maps keyed by
     * the index as a string, and this Att is stored as JSON in the draft.
     */
    private fun openFilePicker(): Observable<Att> = Observable.create { emitter ->
        val att = Att()
        videoFiles.forEachIndexed { index, fileData ->
            if (fileData == null) return@forEachIndexed
            if (FileTypeUtils.isImage(fileData.fileExtension) && fileData.type == 0) {
                if (att.images == null) att.images = linkedMapOf()
                att.images?.put(index.toString(), AttachmentImage(index, fileData))
            } else if (FileTypeUtils.isVideo(fileData.fileExtension) && fileData.type == 2) {
                if (att.videos == null) att.videos = linkedMapOf()
                att.videos?.put(index.toString(), AttachmentVideo(index, fileData))
            } else if (FileTypeUtils.isAudio(fileData.fileExtension) && fileData.type == 3) {
                if (att.audios == null) att.audios = linkedMapOf()
                att.audios?.put(index.toString(), AttachmentAudio(index, fileData))
            } else {
                if (att.files == null) att.files = linkedMapOf()
                att.files?.put(index.toString(), AttachmentFile(index, fileData))
            }
        }
        emitter.onNext(att)
    }

    /**
     * Observable.just evaluates buildHtml() immediately on the calling thread, not later on the io
     * scheduler.
     */
    private fun buildHtmlContent(): Observable<String> = Observable.just(buildHtml())

    /**
     * Walks the editor's views and adds the data of every image, file, video and audio block with
     * a usable path to videoFiles. It then emits the ones not starting with http, so that doOnNext
     * can copy them into the draft folder.
     */
    private fun collectFilesObservable(): Observable<MutableList<FileData>> {
        return Observable.create<MutableList<FileData>> {
            val list = mutableListOf<FileData>()
            for (view in editor.allViews) {
                if (view is KoalaImageView || view is KoalaFileView || view is KoalaVideoView || view is KoalaAudioView) {
                    val fileData = when {
                        view is KoalaImageView -> view.fileData
                        view is KoalaFileView -> view.fileData
                        view is KoalaVideoView -> view.fileData
                        view is KoalaAudioView -> view.fileData
                        else -> continue
                    }

                    // A non-empty fileUrl wins over the local filePath; a block with neither is
                    // skipped.
                    val filePath = if (fileData.fileUrl.isNullOrEmpty()) fileData.filePath else fileData.fileUrl
                    if (filePath.isNullOrEmpty()) continue
                    videoFiles.add(fileData)

                    // local files still have to be uploaded
                    if (!filePath.startsWith("http")) {
                        list.add(fileData)
                    }
                }
            }
            it.onNext(list)
        }.doOnNext {
            // copy local files into the coterie's draft folder
            it?.forEach {
                // Target layout: draftDir/<coterie id>/<md5Prefix of source
                // path>/<name><extension>.
                val draftPath = this.draftDir.toString() + "/" + (getCoterie()?.identifier ?: "")
                it.filePath?.let { path ->
                    if (path.isNotEmpty() && !path.startsWith(draftPath)) {
                        val fileName = it.fileName + it.fileExtension
                        val file = File(it.filePath)
                        val newFileDir = File("$draftPath/${md5Prefix(it.filePath)}")
                        if (!newFileDir.exists()) {
                            newFileDir.mkdirs()
                        }

                        val newFile = File(newFileDir, fileName)
                        if (!newFile.exists()) {
                            newFile.createNewFile()
                        }
                        copyFile(file, newFile)
                        // The same FileData object sits in videoFiles, so openFilePicker, which
                        // runs afterwards in onPrepare, records the copied path.
                        it.filePath = newFile.absolutePath
                    }
                }
            }
        }
    }

    /**
     * Publishes the note. A non-empty serverTopicId updates the topic, otherwise a new note is
     * created. Both paths zip the label ids, attachments and HTML, send the request on io, delete
     * the DraftNote, then remove the draft folder, post an event and finish on the main thread.
     * Nothing happens when the ext model is null.
     */
    override fun onPublish() {
        mTypeEditorExtModel?.let { model ->
            if (serverTopicId.isNotEmpty()) {
                // Update model arguments are: coterie id, topic id, HTML, label ids and
                // attachments.
                val observable = Observable.zip(
                    uploadNextFile().map { labels -> labels.map { it.id } },
                    onUploadsFinished(),
                    buildHtmlContent(),
                    Function3<List<String>, UploadAttachmentObject.Companion.Att, String, PunchNoteRequestModel> { t1, t2, t3 ->
                        PunchNoteRequestModel(getCoterie()?.identifier ?: "", serverTopicId, t3, t1, t2)
                    }
                ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .flatMap { PunchReq.updatePunchNote(model.activityId ?: "", it) }
                    .doOnNext {
                        (draft as? DraftNote)?.let { note -> topicModel.deleteDraft(note) }
                    }.observeOn(AndroidSchedulers.mainThread())
                // A missing coterie throws here before the request is subscribed.
                val identifier = getCoterie()?.identifier!!
                // doFinally hides the loading dialog after both success and error; errors are
                // otherwise left to handleApiError.
                observable.compose(handleApiError(identifier))
                    .doFinally { showLoadingDialog(false) }
                    .subscribe({
                        // Deletion failures are swallowed so the event is still posted and the
                        // screen still finishes.
                        try {
                            val dir = File("${draftDir}/${spaceActivity?.id}")
                            deleteDir(dir)
                        } catch (e: Exception) {
                        }
                        EventBus.getDefault().post(TopicChangedEvent(it))
                        finish()
                    }, { })
                    .bindLife(this)
            } else {
                // Falls back to the current time in whole seconds, for example 5,999 ms gives "5".
                val punchDate = if (model.punchDate.isNullOrEmpty())
                    (System.currentTimeMillis() / 1000).toString() else model.punchDate.toString()
                // Create model arguments are: activity id, check-in date, HTML, label ids and
                // attachments.
                val observable = Observable.zip(
                    uploadNextFile().map { labels -> labels.map { it.id } },
                    onUploadsFinished(),
                    buildHtmlContent(),
                    Function3<List<String>, UploadAttachmentObject.Companion.Att, String, PunchNoteRequestModel> { t1, t2, t3 ->
                        PunchNoteRequestModel(model.activityId ?: "", punchDate, t3, t1, t2)
                    }
                ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .flatMap { PunchReq.createPunchNote(model.activityId ?: "", it) }
                    .doOnNext {
                        (draft as? DraftNote)?.let { note -> topicModel.deleteDraft(note) }
                    }.observeOn(AndroidSchedulers.mainThread())
                val identifier = getCoterie()?.identifier!!
                observable.compose(handleApiError(identifier))
                    .doFinally { showLoadingDialog(false) }
                    .subscribe({
                        try {
                            val dir = File("${draftDir}/${spaceActivity?.id}")
                            deleteDir(dir)
                        } catch (e: Exception) {
                        }
                        // The create path posts PunchTopicSelectEvent with the coterie id, while
                        // the update path posts TopicChangedEvent.
                        EventBus.getDefault().post(PunchTopicSelectEvent(getCoterie()?.identifier ?: "", it))
                        finish()
                    }, {})
                    .bindLife(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops audio playback from continuing while the screen is in the background.
        audioController.pause()
    }

    /**
     * A ban always disables publishing. Otherwise the check runs after the editor's queued work so
     * it reads the current text. An empty editor enables publish only when all four minimums print
     * as "0". A null spaceActivity prints as "null" and disables it, and a non-empty editor always
     * enables it.
     */
    override fun updatePublishButton() {
        super.updatePublishButton()
        if (isBanned) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(this.getResColor(R.color.color_C3C3C3))
            }
            return
        }
        editor.post {
            // dirty becomes true when the editor's desc is empty; onBackPressed branches on this
            // value.
            dirty = editor.desc.isEmpty()
            if (dirty) {
                editor.showHint()

                if (String.format("%s", spaceActivity?.minTextCount) == "0" &&
                    String.format("%s", spaceActivity?.minImageCount) == "0" &&
                    String.format("%s", spaceActivity?.minVideoCount) == "0" &&
                    String.format("%s", spaceActivity?.minAudioCount) == "0") {
                    publish.isEnabled = true
                    publish.setTextColor(this.getResColor(R.color.colorTitleTextLevel1))
                } else {
                    publish.isEnabled = false
                    publish.setTextColor(this.getResColor(R.color.color_C3C3C3))
                }
            } else {
                editor.hideHint()
                if (!publish.isEnabled) {
                    publish.isEnabled = true
                    publish.setTextColor(this.getResColor(R.color.colorTitleTextLevel1))
                } else {
                    publish.isEnabled = true
                    publish.setTextColor(this.getResColor(R.color.colorTitleTextLevel1))
                }
            }
        }
    }

    /**
     * Picker results for images and videos are handled whatever the result code, skipping null
     * data. Camera, video pick, label selection and mention results are handled only with
     * RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        when {
            // The extra is cast to ArrayList<String>; each path becomes a photo block in order.
            requestCode == PhotoPicker.REQUEST_IMAGE -> data?.getSerializableExtra(PhotoPicker.EXTRA_IMAGES)?.let {
                (it as ArrayList<String>).let { list ->
                    for (s in list) {
                        addPhoto(s)
                    }
                }
            }

            requestCode == PhotoPicker.REQUEST_VIDEO -> data?.getSerializableExtra(PhotoPicker.EXTRA_VIDEOS)?.let {
                (it as ArrayList<VideoBean>).let { list ->
                     for (videoBean in list) {
                         addVideo(videoBean)
                     }
                }
            }

            sbCode == Activity.RESULT_OK -> when {
                requestCode == RequestCodes.CAPTURE_IMAGE -> {
                    // The captured photo is expected at draftPath inside the photo directory.
                    val imagePath = File(AppUtils.getPhotoDir(this), draftPath).absolutePath
                    if (TextUtils.isEmpty(imagePath)) {
                        return
                    }
                    addPhoto(imagePath)
                }

                requestCode == RequestCodes.PICK_VIDEO -> {
                    data?.let {
                        val uri = it.data
                        // The content Uri is resolved to a file path; an empty result adds
                        // nothing.
                        val realPath = AppUtils.getPathFromUri(this, uri)
                        if (TextUtils.isEmpty(realPath)) return
                        addVideo(realPath)
                    }
                }

                // Removes every list entry with the returned label's id. On add, it then reinserts
                // the label at position 0 as selected, so it appears once, at the top. The
                // add-label chip's count is then set to the number of selected labels.
                requestCode == RequestCodes.SELECT_LABEL -> {
                    data?.apply {
                        val isRemove = getBooleanExtra(KeyConstants.LABEL_REMOVE, false)
                        getSerializableExtra(KeyConstants.RESULT)?.let { result ->
                            if (result is Label) {
                                if (isRemove) {
                                    listAdapter.list.filter {
                                        (it as? Label)?.id == result.id
                                    }.let {
                                        if (!it.isNullOrEmpty()) {
                                            it.forEach { item ->
                                                listAdapter.removeData(item)
                                            }
                                        }
                                    }

                                    // Example: [A selected, B selected, AddLabel] after removing A
                                    // gives [B, AddLabel], count 1 at index 1.
                                    val selectedCount = listAdapter.list.filter {
                                        it is Label && it.isClicked
                                    }.size
                                    val index = listAdapter.list.indexOfLast {
                                        it is AddLabelModel
                                    }
                                    // The chip is updated only when found past position 0;
                                    // indexOfLast returns -1 when it is absent.
                                    if (index > 0) {
                                        (listAdapter.list[index] as? AddLabelModel)?.count = selectedCount
                                        // Passing the count as payload lets the adapter rebind
                                        // just that item; the add path below redraws everything
                                        // because an item was inserted.
                                        listAdapter.notifyItemChanged(index, selectedCount)
                                    }
                                } else {
                                    listAdapter.list.filter {
                                        (it as? Label)?.id == result.id
                                    }.let {
                                        if (!it.isNullOrEmpty()) {
                                            it.forEach { item ->
                                                listAdapter.removeData(item)
                                            }
                                        }
                                    }

                                    listAdapter.loadData(0, result.apply { isClicked = true })
                                    val selectedCount = listAdapter.list.filter {
                                        it is Label && it.isClicked
                                    }.size
                                    val index = listAdapter.list.indexOfLast {
                                        it is AddLabelModel
                                    }
                                    if (index > 0) {
                                        (listAdapter.list[index] as? AddLabelModel)?.count = selectedCount
                                        listAdapter.notifyDataSetChanged()
                                    }
                                    recycle_labels.scrollToPosition(0)
                                }
                            }
                        }
                    }
                    // Posted so the click on the editor happens after the label list changes are
                    // applied.
                    editor.post {
                        editor.performClick()
                    }
                }

                requestCode == RequestCodes.MENTION_USER -> {
                    data?.apply {
                        getSerializableExtra(KeyConstants.RESULT)?.let {
                            if (it is UserInfo) {
                                // The nickname gets a trailing space so typing continues after the
                                // mention; a null id becomes empty.
                                editor.insertMention(MentionItem(it.id ?: "", it.nickname + " "))
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }

    // a height change of more than a third of the screen means the soft keyboard was shown or hidden
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Zero bottoms are ignored, which skips the first layout pass. Example: with a 1920px
        // screen the threshold is 640, so a bottom moving from 1800 to 1000 (shrinking by 800)
        // sets the flag, and the reverse growth clears it.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > AppUtils.getScreenHeight(this) / 3) {
            saveInProgress = true
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > AppUtils.getScreenHeight(
                this
            ) / 3
        ) {
            saveInProgress = false
        }
    }

    /**
     * Back does nothing while in editing mode, since super is never called. With content present,
     * a new note shows the draft dialog and an existing topic shows the discard dialog. An empty
     * editor deletes the draft and finishes.
     */
    override fun onBackPressed() {
        if (!editing) {
            if (!dirty) {
                if (serverTopicId.isEmpty()) {
                    updateWindowFlags()
                    this@EditorPNoteActivity.onPageStarted().show(supportFragmentManager, "draftDialog")
                } else {
                    dropDraftDialog().show(supportFragmentManager, "dropDraftDialog")
                }
            } else {
                deleteDraftAndFinish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Saves the current note as a DraftNote. The selected labels, the collected and copied
     * attachments and the HTML are zipped; the draft is saved on io and the screen finishes on the
     * main thread. On error the screen stays open.
     */
    override fun onPrepare() {
        Observable.zip(
            uploadNextFile(),
            collectFilesObservable().flatMap {
                // Runs only after collectFilesObservable's copy step, so the attachment maps see
                // the rewritten draft paths.
                openFilePicker()
            },
            buildHtmlContent(),
            Function3<List<Label>, Att, String, DraftNote> { t1, t2, t3 ->
                DraftNote().apply {
                    this.groupId = getCoterie()?.identifier ?: ""
                    content = t3
                    // The activity, subject, date and card type are copied so that
                    // queryDraft(activityId) can find this draft again.
                    this@EditorPNoteActivity.mTypeEditorExtModel?.let {
                        activityId = it.activityId
                        subjectId = it.subjectId
                        punchDate = it.punchDate ?: ""
                        cardType = it.cardType
                    }
                    content = t3
                    // Serialized as List<Label> and Att, the same shapes updateLabelUpVisibility
                    // parses back with Gson.
                    tags = Config.GSON.toJson(t1)
                    attachments  = Config.GSON.toJson(t2)
                }
            }
        ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnNext {
            topicModel.saveDraft(it)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe ({
            finish()
        }, {})
            .bindLife(this)
    }

    companion object
}
