/*
 * Shows a rich-text editor where a coterie member writes a scored punch remark on a topic and
 * submits it. The remark carries a score, text and at most one audio clip. start packs the
 * coterie, topic and editor model into the Intent, and lazy properties read them back. onCreate
 * checks the cached ban state, wires the toolbar and editor, refreshes the publish button and
 * prefills the member's existing remark. Picker and camera results arrive in onActivityResult and
 * are added to the editor or the label list. initLayout sends either an add or a change request,
 * depending on editId. Both requests post a PunchScoreEvent on EventBus when they succeed, and the
 * screen finishes on success or failure.
 */
package com.renrorel.german.ui.editor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.renrorel.german.SingleCoterieCache as CoterieStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.TimeFormatUtils.formatRemainingDuration
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.model.AddPunchScoreRequestModel
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.ChangePunchScoreRequestModel
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.Label
import com.renrorel.german.model.Line
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.event.RemarkPunchEvent as PunchScoreEvent
import com.renrorel.german.model.event.PunchScoreType
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.ioToMainTransformer as applySchedulers
import com.renrorel.german.network.autoDispose as disposeOnDestroy
import com.renrorel.german.network.handleResponse as handleError
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.ui.common.photopicker.PhotoPickerRequestCodes
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaExtView
import com.renrorel.german.ui.editor.main.Mention
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.punch.widget.CalendarManager
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioHolder
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.card.TextHolder
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_editor.*
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.provider
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Listens to layout changes of its own root view to track whether the soft keyboard is showing.
 * Through Kodein it supplies the coterie identifier under the "identifier" tag.
 */
class EditorPNScoreActivity : AbsEditorActivity(), View.OnLayoutChangeListener, KodeinAware {

    companion object {
        // navigate to this activity
        fun start(
            act: Activity,
            typeEditorExtModel: TypeEditorExtModel,
            coterie: Coterie? = null,
            topic: Topic? = null,
            requestCode: Int = 0
        ) {
            // Inside with(KeyConstants.keys), coterieKey(), topicKey() and typeEditorExtKey()
            // resolve as members of that keys object.
            val intent = with(KeyConstants.keys) {
                Intent(act, EditorPNScoreActivity::class.java).apply {
                    // coterie and topic may be null. They are stored as null extras, and the lazy
                    // readers below turn them back into null.
                    putExtra(coterieKey(), coterie as Serializable?)
                    putExtra(topicKey(), topic as Serializable?)
                    putExtra(typeEditorExtKey(), typeEditorExtModel as Serializable)
                }
            }
            // The caller receives this screen's result in its own onActivityResult under
            // requestCode, which defaults to 0.
            act.startActivityForResult(intent, requestCode)
            // The new screen slides up from the bottom while the calling screen's animation
            // resource leaves it unchanged.
            act.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change
            )
        }
    }

    /**
     * Set only in onCreate, when the cached coterie detail carries a ban end timestamp for the
     * current member. updatePublishButton reads it to keep publishing disabled.
     */
    private var banned: Boolean = false

    override val kodein = Kodein {
        // A provider runs its block on each retrieval, so it reads the current coterie each time.
        // It yields an empty string when there is no coterie.
        bind<String>(tag = "identifier") with provider { coterie?.identifier ?: "" }
    }

    private val mTypeEditorExtModel: TypeEditorExtModel by lazy {
        // This is a hard cast, so launching the screen without this extra throws on first access.
        // start always puts the extra.
        intent.getSerializableExtra(KeyConstants.keys.typeEditorExtKey()) as TypeEditorExtModel
    }

    private val mTopic: Topic? by lazy {
        // This is a safe cast, so a missing topic extra gives null. restoreMyRemark, the topic
        // header click and both submit paths then do nothing.
        intent.getSerializableExtra(KeyConstants.keys.topicKey()) as? Topic
    }

    /**
     * While isEditing (order mode), the publish button only leaves that mode and restores its
     * label. Outside that mode it starts the upload.
     */
    private val publishClickListener = View.OnClickListener {
        if (isEditing) {
            this.exitOrderMode()
            publish.text = string(R.string.punch)
        } else {
            this.startUpload()
        }
    }

    /**
     * The cancel button also leaves order mode first; only outside that mode does it go through
     * the back-press logic below.
     */
    private val cancelClickListener = View.OnClickListener {
        if (this.isEditing) {
            this.exitOrderMode()
            publish.text = string(R.string.punch)
        } else {
            this.onBackPressed()
        }
    }

    private val topicClickListener = View.OnClickListener {
        // Does nothing without a topic. coterie is force-unwrapped, so a missing coterie throws
        // here.
        mTopic?.run {
            CoterieDetailActivity.launch(
                this@EditorPNScoreActivity,
                this@EditorPNScoreActivity.coterie!!.identifier,
                id,
                isNoteDetail = type == TopicType.CHECK_IN_NOTE.type
            )
        }
    }

    private val audioClickListener2 = View.OnClickListener {
        // Azure asks for the recording and storage permissions and passes a granted flag to the
        // callback. hasEditorPermissionCheck is tested first, and failing it calls
        // onPermissionDenied. If the permissions are refused, the callback does nothing.
        Azure(this)
            .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if (hasEditorPermissionCheck()) {
                    if (it) {
                        // Only one audio clip is allowed per remark, so a second recording is
                        // refused with a toast.
                        if (editor.audioCount >= 1) {
                            ToastUtils.show(this, string(R.string.limit_audio_upload_one))
                        } else {
                            audioClickPrepare()
                            audioController.show()
                            // When the recorder dialog closes, the last focused edit text loses
                            // its recent-focus flag.
                            audioController.setOnDismissListener {
                                val editText = editor?.recentFocusEdit
                                editText?.removeRecentFocusEditViewFlag()
                            }
                        }
                    }
                } else onPermissionDenied()
            }.request()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated manually so that its reference is available for the layout-change
        // listener registered below.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_editor, null, false)
        setContentView(view)
        // The editor must be initialised before the setup calls below touch its views and
        // listeners.
        editor.initEditor()
        ViewCompat.setBackgroundTintList(tips, ColorStateList.valueOf(color(this, R.color.colorWarn)))
        view.addOnLayoutChangeListener(this)
        // A ban end timestamp in the cached member info means the member is banned.
        // formatRemainingDuration returns "forever" for a permanent ban; otherwise its text fills
        // the ban_user_time format string.
        CoterieStore.getDetail(coterie?.identifier ?: "")?.me?.ban_end_ts?.let { banEndTs ->
            val remaining = formatRemainingDuration(banEndTs)
            if (remaining == "forever") {
                tips.text = string(R.string.ban_user_forever)
            } else {
                tips.text = resources.getString(R.string.ban_user_time, remaining)
            }
            banned = true
        }
        // The warning strip stays hidden unless the ban block above ran.
        tips.visibility = if (banned) View.VISIBLE else View.GONE
        // These calls read banned, so it must be set first; updatePublishButton then disables publish for a
        // banned user.
        openGallery()
        openAddVideoUrl()
        showMenuDialogs()
        updatePublishButton()
        restoreMyRemark()
    }

    // Fills the editor with the current user's existing remark on this topic
    private fun restoreMyRemark() {
        // Returns early when there is no topic, or when no remark's user id equals the current
        // member id from the cached coterie detail. Only the first matching remark is used.
        val topic = mTopic ?: return
        val model = topic.remarks.firstOrNull { remark ->
            remark.user?.id == CoterieStore.getDetail(coterie?.identifier ?: "")?.me?.id
        } ?: return
        model.content?.let { content ->
            editor.recentFocusEdit?.setText(content)
            editor.recentFocusEdit?.setSelection(content.length)
        }
        model.audio?.let { audio ->
            audio.index = 0
            editor.addAudioView(AttachmentMapper.toFileData(audio), false, true, false)
            updateAudioState()
            return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The photo and video picker branches do not check resultCode; they rely only on a
        // non-null data Intent and a non-null list.
        if (requestCode == PhotoPickerRequestCodes.photoRequestCode()) {
            if (data != null) {
                val photos = data.getSerializableExtra(PhotoPickerRequestCodes.photoResultKey()) as ArrayList<String>?
                if (photos != null) {
                    for (image in photos) {
                        addImage(image)
                    }
                }
            }
        } else if (requestCode == PhotoPickerRequestCodes.videoRequestCode()) {
            if (data != null) {
                val videoBeans = data.getSerializableExtra(PhotoPickerRequestCodes.videoResultKey()) as ArrayList<VideoBean>?
                if (videoBeans != null) {
                    for (video in videoBeans) {
                        addVideo(video)
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.cameraRequestCode()) {
            // The camera writes to draftPath inside the external image directory, so the image is
            // read back from that file path.
            val localPath = File(getExternalImgDir(this), draftPath).absolutePath
            if (localPath.isNullOrEmpty()) return
            addImage(localPath)
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.fileRequestCode()) {
            if (data != null) {
                val uri = data.data
                // The content Uri is resolved to a file path, and the method stops when no path
                // can be found.
                val path = this.getAlbumPhotoPath(uri)
                if (path == null || path.isEmpty()) return
                addFileFromPath(path)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.labelRequestCode()) {
            if (data != null) {// could be null
                // The label screen returns either a label to add or the same label flagged for
                // removal. Labels are matched by id.
                val isRemove = data.getBooleanExtra(KeyConstants.keys.removeLabelKey(), false)
                val label = data.getSerializableExtra(KeyConstants.keys.labelKey())
                if (label != null && label is Label) {
                    if (isRemove) {
                        for (index in 0 until listAdapter.list.size) {
                            val model = listAdapter.list[index]
                            if (model is Label &&
                                model.id == label.id
                            ) {
                                // After the removal, if fewer than 5 items remain and the last
                                // item is not the add-label entry, an add entry is appended at the
                                // end. Otherwise the last item is only redrawn.
                                listAdapter.removeData(index)
                                val topModel = listAdapter.getData(listAdapter.itemCount - 1)
                                if (listAdapter.itemCount < 5 && topModel !is AddLabelModel) {
                                    listAdapter.loadData(listAdapter.itemCount, AddLabelModel(listAdapter.itemCount))
                                } else listAdapter.notifyItemChanged(listAdapter.itemCount - 1, listAdapter.itemCount)
                                break
                            }
                        }
                    } else if (listAdapter.itemCount <= AbsEditorActivity.allowLabel) {
                        // A label that is already in the list is ignored.
                        if (listAdapter.list.none { model -> model is Label && model.id == label.id }) {
                            listAdapter.loadData(listAdapter.itemCount - 1, label)
                            // when the limit is reached, drop the add item
                            if (listAdapter.itemCount == AbsEditorActivity.allowLabel + 1) {
                                listAdapter.removeData(listAdapter.itemCount - 1)
                            } else listAdapter.notifyItemChanged(listAdapter.itemCount - 1, listAdapter.itemCount)
                            recycle_labels.scrollToPosition(listAdapter.itemCount - 1)
                        }
                    }
                }
            }
            // The click is posted, so it runs after the current UI pass has finished with the
            // label list.
            editor.post {
                editor.performClick()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.mentionRequestCode()) {
            if (data != null) {
                val anyUser = data.getSerializableExtra(KeyConstants.keys.labelKey())
                if (anyUser is UserInfo) {
                    val user = anyUser
                    // A null user id becomes an empty string. The trailing space after the
                    // nickname separates the mention from text typed next.
                    editor.insertMention(Mention(user.id ?: "", user.nickname + " "))
                }
            }
        }
    }

    override
    fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Zero bounds, as on the first layout, are ignored. A change of more than a third of the
        // screen height counts as a keyboard toggle. For example, on a 1920 px screen the
        // threshold is 640 px, so a bottom moving from 1920 to 1100 (820 px) means the keyboard
        // was shown.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > getScreenHeight(this) / 3) { // keyboard shown
            this.isKeyboardActive = true
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > getScreenHeight(this) / 3) { // keyboard hidden
            this.isKeyboardActive = false
        }
    }

    override fun onBackPressed() {
        // Back does nothing while in order mode. isDirty is true when the editor text is empty, so
        // an empty editor exits at once, while one with text asks about dropping the draft.
        if (!isEditing) {
            if (!isDirty) {
                dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
            } else {
                super.onBackPressed()
            }
        }
    }

    // Submits the score, text and audio as a new punch remark, or updates the edited one
    override fun initLayout() {
        // Sorts each selected file into images (type 0), videos (type 2), audios (type 3) or files
        // (any other type). Each list is created on first use, and each item records its position
        // i.
        val att = UploadAttachmentObject.Companion.Att()
        for (i in 0 until videoFiles.size) {
            val data = videoFiles[i]
            if (data != null) {
                val type = data.type
                if (type == 0) {
                    (att.images ?: ArrayList<AttachmentImage>().apply {
                        att.images = this
                    }).add(AttachmentImage(i, data))
                } else if (type == 2) {
                    (att.videos ?: ArrayList<AttachmentVideo>().apply {
                        att.videos = this
                    }).add(AttachmentVideo(i, data))
                } else if (type == 3) {
                    (att.audios ?: ArrayList<AttachmentAudio>().apply {
                        att.audios = this
                    }).add(AttachmentAudio(i, data))
                } else {
                    (att.files ?: ArrayList<AttachmentFile>().apply {
                        att.files = this
                    }).add(AttachmentFile(i, data))
                }
            }
        }


        val editScore = editor.editScore
        // Joins the content of every text view with the platform line separator, then cuts the
        // last separator. For example, "a" and "b" give "a\nb\n" and then "a\nb". With no text
        // views, lastIndexOf returns -1 and the text stays empty.
        val text = StringBuilder().apply {
            editor.allViews.forEach {
                if (it is KoalaEditTextView) {
                    append(it.content)
                    append(System.lineSeparator())
                }
            }
            lastIndexOf(System.lineSeparator()).takeIf {
                it != -1
            }?.let {
                delete(it, length)
            }
        }
        var audio: MutableMap<String, String>? = null
        // Only the first selected file feeds the audio map. A duration of 12 becomes "12.0", and a
        // missing URL becomes "". With no files, audio stays null.
        if (!videoFiles.isEmpty()) {
            val fileData = videoFiles[0]
            audio = LinkedHashMap()
            audio["duration"] = fileData.duration.toDouble().toString()
            audio["url"] = fileData.fileUrl ?: ""
        }
        mTypeEditorExtModel?.apply {
            val identifier = editId
            // An empty editId means a new remark on the topic; otherwise the remark with that id
            // is changed. Both paths force-unwrap the coterie identifier.
            if (identifier.isEmpty()) {
                mTopic?.run {
                    PunchReq.addPunchScore(
                        coterie?.identifier!!,
                        AddPunchScoreRequestModel(
                            id,
                            score = editScore,
                            content = text.toString(),
                            audio = audio
                        )
                    )
                        .compose(applySchedulers())
                        .compose(handleError(coterie?.identifier!!, true, false))
                        .subscribe({
                            // On success, loading is hidden and an ADD event carrying the server
                            // reply and topic id is posted so other screens can refresh; then the
                            // screen closes.
                            showLoading(false)
                            EventBus.getDefault()
                                .post(PunchScoreEvent(it, mTopic!!.id, PunchScoreType.ADD))
                            finish()
                        }) {
                            // Only server errors show their message. Any failure still hides
                            // loading and closes the screen, so the user's input is not kept.
                            if (it is ServerThrowable) {
                                ToastUtils.show(it.response.error.message)
                            }
                            showLoading(false)
                            finish()
                        }.disposeOnDestroy(this@EditorPNScoreActivity)
                }
            } else if (mTopic != null) { //更新打卡摘要
                PunchReq.changePunchScore(
                    coterie?.identifier!!,
                    ChangePunchScoreRequestModel(
                        identifier,
                        editScore,
                        text.toString(),
                        audio
                    )
                ).compose(applySchedulers()).compose(handleError(coterie?.identifier!!, true, false))
                    .subscribe(ChangePunchSuccessConsumer(identifier,
                        this@EditorPNScoreActivity, editScore, text, audio),
                        ChangePunchErrorConsumer(identifier,
                            this@EditorPNScoreActivity, editScore, text, audio)
                    ).disposeOnDestroy(this@EditorPNScoreActivity)
            }
        }
    }



    /**
     * Handles a successful change request. The emitted value is cast to RemarkModel, so any other
     * type throws a ClassCastException.
     */
    class ChangePunchSuccessConsumer(
        private val editId: String,
        private val activity: EditorPNScoreActivity,
        private val editScore: String?,
        private val text: StringBuilder,
        private val audio: Map<String, String>?
    ) : Consumer<Any> {

        override fun accept(t: Any) {
            onChangeSuccess(t as RemarkModel)
        }

        private fun onChangeSuccess(model: RemarkModel) {
            // Hides loading, posts an UPDATE event with the topic id and closes the screen. mTopic
            // is force-unwrapped, so the change path, which only runs with a topic, keeps it
            // non-null.
            activity.run {
                showLoading(false)
                EventBus.getDefault()
                    .post(PunchScoreEvent(model, mTopic!!.id, PunchScoreType.UPDATE))
                finish()
            }
        }
    }

    /**
     * Handles a failed change request. A server error shows its message as a toast, and any
     * failure hides loading and closes the editor.
     */
    class ChangePunchErrorConsumer(
        private val editId: String,
        private val activity: EditorPNScoreActivity,
        private val editScore: String?,
        private val text: StringBuilder,
        private val audio: Map<String, String>?
    ) : Consumer<Any> {

        override fun accept(t: Any) {
            onChangeError(t as Throwable)
        }

        private fun onChangeError(t: Throwable) {
            if (t is ServerThrowable) {
                ToastUtils.show(t.response.error.message)
            }
            activity.run {
                showLoading(false)
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the audio controller whenever the screen leaves the foreground.
        audioController.release()
    }

    override fun onAudioEvent(event: AudioHolder): Boolean {
        // Adds the recorded attachment to the editor and returns true to mark the event as
        // handled.
        addAudio(event.getAttachment(), true, false)
        return true
    }

    override fun updateAudioState(): Boolean {
        // Disables the playback controls of every audio view. The audio toolbar icon then switches
        // to its disabled form once a clip exists, matching the one-clip limit in
        // audioClickListener2.
        editor.allAudioViews.forEach {
            it.disableNoBack()
            it.disableWithBack()
        }
        if (editor.audioCount >= 1) {
            score_audio.background = getSvgDrawable(this, R.drawable.svg_font_audio_disable)
        } else {
            score_audio.background = getSvgDrawable(this, R.drawable.svg_font_audio)
        }
        return true
    }

    override fun updatePublishButton() {
        super.updatePublishButton()
        // A ban overrides every other rule: publish stays disabled and grey, and the posted check
        // below is skipped.
        if (banned) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(color(this, R.color.color_C3C3C3))
            }
            return
        }
        // Posted to the editor so that it reads the editor's content after pending view updates
        // have finished.
        editor.post {
            isDirty = editor.desc.isEmpty()
            if (isDirty) {
                editor.focusFirstView()
                val content = editor.editScore
                // This is a string comparison against "0", not a numeric one. "5" enables publish,
                // "0" or "" does not, "0.5" does because it is longer than "0" with the same
                // start, and "-1" does not because '-' sorts before '0'.
                if (content != null && content.compareTo("0") > 0) {
                    publish.isEnabled = true
                    publish.setTextColor(color(this, R.color.colorTitleTextLevel1))
                } else if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.setTextColor(color(this, R.color.color_C3C3C3))
                }
            } else {
                // Non-empty text always enables publishing, whatever the score.
                editor.refreshState()
                if (!publish.isEnabled) {
                    publish.isEnabled = true
                    publish.setTextColor(color(this, R.color.colorTitleTextLevel1))
                }
            }
        }
    }

    override fun showMenuDialogs() {
        super.showMenuDialogs()
        // The menu offers Delete, a line and Cancel; only position 0 (Delete) acts, by removing
        // menuTarget from the editor.
        val dataList = mutableListOf<Any>(
            string(R.string.delete),
            Line(1, 0),
            string(R.string.cancel)
        )
        val coordinate = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                menuDialog.dismiss()
                if (position == 0) {
                    editor.removeContent(menuTarget)
                }
            }
        }
        menuDialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, coordinate))
            // Clears any entries the base class loaded, so only this list is shown.
            removeAllData()
        }
        // Inserting at size - 2 (index 1 for three items) gives Delete, Division, Line, Cancel,
        // with a 10 dp gap under Delete.
        dataList.add(
            dataList.size - 2,
            Division(0, MyApp.instance.dp2px(10f))
        )
        menuDialog.adapter.loadData(dataList)
    }

    private fun openGallery() {
        // finish only schedules closing, so the rest of this setup still runs without a coterie
        // identifier.
        if (coterie?.identifier.isNullOrEmpty()) {
            ToastUtils.show(this, string(R.string.coterie_info_error))
            finish()
        }
        publish.run {
            text = string(R.string.publish)
        }
        editor_title.run {
            text = string(R.string.editor_score_punch_note)
        }
        editor_title.run {
            // The title size is converted from 17 dp to pixels and applied as a pixel size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(this@EditorPNScoreActivity, 17f).toFloat())
        }
        identifier.run {
            visibility = View.GONE
        }

        publish.setOnClickListener(publishClickListener)

        cancel.setOnClickListener(cancelClickListener)


    }

    private fun openAddVideoUrl() {
        // Shows the audio entry and assigns the toolbar icons. Each container gets a click
        // listener from the base class; audio uses the local permission-checking listener.
        score_audio_contain.visibility = View.VISIBLE
        image.background = getSvgDrawable(this, R.drawable.svg_font_image)
        video.background = getSvgDrawable(this, R.drawable.svg_font_video)
        score_audio.background = getSvgDrawable(this, R.drawable.svg_font_audio)
        file.background = getSvgDrawable(this, R.drawable.svg_file)
        link.background = getSvgDrawable(this, R.drawable.svg_editor_link)
        more_container.visibility = View.GONE
        menu_cover.setOnClickListener(redoListener)
        font_icon_container.setOnClickListener { toggleFontMenu() }
        // Moves the font menu one screen width to the right, off screen, until toggleFontMenu
        // brings it in.
        font_menu.translationX = getScreenWidth(this).toFloat()
        image_container.setOnClickListener(italicListener)
        video_contain.setOnClickListener(underlineListener)
        score_audio_contain.setOnClickListener(audioClickListener2)
        file_container.setOnClickListener(boldListener)
        link_container.setOnClickListener(linkListener)
        more_container.setOnClickListener(undoListener)

        h1_container.setOnClickListener(headingListener)
        h2_container.setOnClickListener(headingListener)
        gravity_container.setOnClickListener(gravityListener)
        bold_container.setOnClickListener(boldStyleListener)
        block_quote_container.setOnClickListener(blockQuoteListener)
        paragraph_container.setOnClickListener(paragraphStyleListener)

        editor.setOnEditTextChangedListener(richEditorCallback)
        editor.setOnNewContentListener(richEditorListener)
        editor.setTitleEnabled(false)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        // Passes the topic header click handler and the score listener to the editor, so score
        // changes refresh the publish button.
        editor.setOnHolderClickListener(coterie?.identifier ?: "", mTopic, topicClickListener, extViewListener)
        editor.setHint(string(R.string.input_editor_punch_note_score))
        val edit = editor.recentFocusEdit
        edit?.requestEditFocus(true)
    }

    override fun onDestroy() {
        // Clears the selected day on the shared CalendarManager instance, so a later screen does
        // not inherit it.
        CalendarManager.getInstance().setSelectedDay(null)
        super.onDestroy()
    }

    /**
     * Property initialisers run during construction, before onCreate, so this listener already
     * exists when openAddVideoUrl hands it to the editor.
     */
    private val extViewListener = object : KoalaExtView.Callbacks.OnScoreChangeListener {
        override fun onScoreChange(score: Double) {
            updatePublishButton()
        }
    }

}
