/*
 * Edits one text field of a coterie, and the intent's "textType" extra picks which one: the space
 * description in the rich editor with attachments, the join question, or a group chat description,
 * the last two as plain text in nameEdit. onCreate reads the cached coterie for the intent
 * identifier, sets maxLength and initialText, and shows the matching layout. textType, maxLength
 * and initialText are then shared by the counter watcher, the finish button, back handling and
 * finish(). On finish, the description goes through the base upload queue and then initLayout's
 * KoalaRequest. The question is saved through the view model, or handed back as a result. The
 * group chat text is posted on EventBus.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.UpdateSpaceRequest
import com.renrorel.german.api.request.UploadSpaceDescModel
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter as CoterieDetailDbCache
import com.renrorel.german.extension.TimeFormatUtils.formatRemainingDuration as formatBanTime
import com.renrorel.german.extension.safeText as inputText
import com.renrorel.german.extension.color as resColor
import com.renrorel.german.extension.svgDrawable as resDrawable
import com.renrorel.german.extension.string as resString
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.Label
import com.renrorel.german.model.Question
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.common.photopicker.PhotoPicker
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.ui.editor.TopicHtmlParser as EditorContentLoader
import com.renrorel.german.ui.editor.UploadAttachmentObject
import com.renrorel.german.ui.editor.main.EditorAtInfo as Mention
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants as IntentKeys
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.getCacheDirPath as cacheDirPath
import com.renrorel.german.utils.getAlbumPhotoPath as getPathFromUri
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.utils.showSuccessToast
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.StatusBarHelper as StatusBarUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener

import java.io.File

import kotlinx.android.synthetic.main.activity_coterie_desc.*

import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

/**
 * @desc: 空间描述或提问
 * @className: CoterieDescActivity
 */
class CoterieDescActivity : AbsEditorActivity(), KodeinAware {
    /**
     * Starts this screen. For the question type only, it starts for a result: under
     * JoinWayActivity.requestCode when fromJoinWay is set, otherwise under
     * RequestCodes.editJoinQuestion. The other types start with no result. The enter animation is
     * chosen here and finish() plays its mirror.
     */
    companion object {
        /**
         * Returns the companion itself, so launcher.open(...) and open(...) are the same call.
         */
        val launcher: Companion get() = this
        fun open(
            activity: Activity,
            identifier: String,
            type: String,
            fromJoinWay: Boolean = false,
            value: String? = null
        ) {
            val intent = Intent(activity, CoterieDescActivity::class.java).apply {
                putExtra(IntentKeys.identifier, identifier)
                putExtra("textType", type)
                putExtra("value", value)
            }
            if (type == TextTypes.question) {
                if (fromJoinWay) {
                    // The "isJoinWay" flag is only put for the question type, so onCreate reads
                    // false for every other type.
                    intent.putExtra("isJoinWay", fromJoinWay)
                    activity.startActivityForResult(intent, JoinWayActivity.requestCode)
                } else {
                    activity.startActivityForResult(intent, RequestCodes.editJoinQuestion)
                }
            } else {
                activity.startActivity(intent)
            }
            if (type == TextTypes.groupChatDesc) {
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            } else {
                activity.overridePendingTransition(
                    R.anim.activity_anim_bottom_to_top,
                    R.anim.activity_anim_not_change
                )
            }
        }
    }

    /**
     * ViewModel scoped to this activity through ViewModelProvider, created on first use.
     */
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    /**
     * Falls back to an empty string when the extra is missing, and every cache lookup then uses
     * that empty key.
     */
    private val identifier: String by lazy { intent?.getStringExtra(IntentKeys.identifier) ?: "" }
    /**
     * Set in onCreate when the cached member record has a ban end time. It only controls whether
     * the tips banner shows.
     */
    private var isBanned = false
    /**
     * Binds a tagged "identifier" string as a singleton. It prefers the base editor's coterie
     * identifier and falls back to the intent extra. Being a singleton, it is computed once, at
     * first retrieval.
     */
    override val kodein: Kodein = Kodein.invoke {
        bind<String>(tag = "identifier") with singleton { currentCoterie()?.identifier ?: identifier }
    }

    /**
     * Character limit for the active type: 1000 for the description, 140 for the question, 30 for
     * the group chat text. It stays 0 for any other textType.
     */
    private var maxLength = 0

    /*
     * The base editor's members under the names this screen uses (the menus as on NewCoterieDescActivity).
     */
    private fun currentCoterie() = coterie
    private fun initEditorViews() = initDialog()
    private fun labelAdapter() = labelAdapter
    private fun editorContent() = buildHtmlContent()
    private fun fileDataList() = videoFiles
    private fun photoFileName() = getCameraFileName()
    @JvmName("setLoadingShown")
    private fun setLoading(isLoading: Boolean) = loading(isLoading)
    private fun addImageToEditor(path: String) = addImage(path)
    private fun addVideoToEditor(bean: VideoBean) = addVideo(bean)
    private fun addPickedFileToEditor(path: String) = addFileFromPath(path)
    /** The attachments still to upload (collected from the editor). */
    private fun hasAttachments(): Boolean {
        collectFileData()
        return imageFiles.isNotEmpty()
    }
    /** The base's upload queue always starts from its first item (startUpload counts it afresh). */
    private fun setUploadIndex(index: Int) = Unit
    /** Uploads run through the base's queue from its first item, then publish (initLayout). */
    private fun uploadAttachments() = startUpload()
    private fun submitText() = initLayout()
    private fun menuCoverClickListener() = redoListener
    private fun fontIconClickListener() = View.OnClickListener { toggleFontMenu() }
    private fun imageClickListener() = imageListener
    private fun videoClickListener() = videoPickerListener
    private fun audioClickListener() = audioRecorderListener
    private fun h1ClickListener() = headingListener
    private fun h2ClickListener() = headingListener
    private fun gravityClickListener() = gravityListener
    private fun boldClickListener() = boldStyleListener
    private fun blockQuoteClickListener() = quoteListener
    private fun paragraphClickListener() = paragraphListener
    private fun editTextChangedListener() = richEditorCallback
    private fun newContentListener() = richEditorListener
    /**
     * Baseline text that the dirty checks in updateLabelUpVisibility and loadPinnedLabels compare
     * the current input against.
     */
    private var initialText: String? = null
    private var fromJoinWay = false
    private var textType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_desc)
        StatusBarUtils.setup(this)
        // open always puts "textType", but a launch that skips open and leaves it out throws here
        // because of the !!.
        textType = intent.getStringExtra("textType")!!
        this.fromJoinWay = intent.getBooleanExtra("isJoinWay", false)
        logDebug("CoterieDescActivity isFromJoinWay = $fromJoinWay")
        // Null when the coterie is not cached. In that case no description or question is
        // preloaded.
        val coterie = CoterieDetailCache.get(identifier)?.space
        if (textType == TextTypes.spaceDesc) {
            spaceDescLayout.visibility = View.VISIBLE
            spaceQuestionLayout.visibility = View.GONE
            maxLength = 1000
            editor.initEditor()
            midTitle.text = resString(R.string.space_desc)

            // 空间描述
            initialText = coterie?.formatDescription()

            coterie?.description?.apply {
                EditorContentLoader.load(
                    this@CoterieDescActivity,
                    editor,
                    this,
                    coterie.attachments,
                    null,
                    null
                )
            }

        } else if (textType == TextTypes.question) {
            spaceDescLayout.visibility = View.GONE
            spaceQuestionLayout.visibility = View.VISIBLE
            maxLength = 140

            midTitle.text = resString(R.string.check_question)

            initialText = coterie?.question?.content

            // The counter shows the characters left. For example, a cached 40-character question
            // gives 140 - 40 = 100.
            initialText?.apply {
                nameEdit.setText(this)
                nameEdit.setSelection(this.length)
                textNum.text = (maxLength - this.length).toString()
            } ?: run {
                textNum.text = maxLength.toString()
            }

            nameEdit.addTextChangedListener(textWatcher)

            // LengthFilter truncates typed or pasted input at maxLength characters, so the text
            // can never go past the limit.
            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            nameEdit.filters = filters
            textNum.setTextColor(resColor(R.color.colorAssistText))
            // Focus is requested in a posted runnable, so it runs after the view is attached and
            // laid out.
            nameEdit.post { nameEdit.requestFocus() }
        } else if (textType == TextTypes.groupChatDesc) {
            spaceDescLayout.visibility = View.GONE
            spaceQuestionLayout.visibility = View.VISIBLE
            maxLength = 30

            midTitle.text = resString(R.string.group_chat_desc_edit)

            // The value extra, or "" when it is absent. initialText is therefore never null in
            // this branch, which the !! on the following lines depend on.
            initialText = intent?.getStringExtra("value") ?: ""
            initialText.apply {
                if (this.isNullOrEmpty()) {
                    nameEdit.hint = resString(R.string.please_input_group_chat_desc)
                } else {
                    nameEdit.setText(initialText)
                }

                nameEdit.setSelection(initialText!!.length)
            }
            nameEdit.addTextChangedListener(textWatcher)

            val filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            nameEdit.filters = filters
            textNum.text = (maxLength - initialText!!.length).toString()
            textNum.setTextColor(resColor(R.color.colorAssistText))
            nameEdit.post { nameEdit.requestFocus() }
        }
        // A ban end time shows a banner. The formatter's "forever" result selects the
        // permanent-ban message, and any other result is inserted into the timed-ban message.
        CoterieDetailCache.get(identifier)?.me?.ban_end_ts?.let { endTime ->
            formatBanTime(endTime).let {
                if (it == "forever") tips.text = resString(R.string.ban_user_forever)
                else tips.text = this.resources.getString(R.string.ban_user_time, it)
                isBanned = true
            }
        }
        tips.visibility = if (isBanned) View.VISIBLE else View.GONE
        // Order of setup: toolbar and finish button, then the editor menus and listeners, then the
        // base editor's initDialog.
        openGallery()
        openAddVideoUrl()
        initEditorViews()
    }

    /**
     * Returns early when the coterie is not cached. In that case the navigation icon, its click
     * handler and the finish button's action are never set.
     */
    private fun openGallery() {
        val coterieDetailModel = CoterieDetailCache.get(identifier) ?: return

        toolbar.setNavigationIcon(resDrawable(R.drawable.svg_back_dark))
        if (textType == TextTypes.groupChatDesc) {
            // For group chat text, the finish button starts disabled, because the input still
            // equals initialText.
            loadPinnedLabels()
        }

        // Toolbar navigation runs the same unsaved-changes check as the back button.
        toolbar.setNavigationOnClickListener {
            updateLabelUpVisibility()
        }

        midDesc.text = resString(R.string.finish)
        // Finish routes by type. The description goes through confirmClickListener, and the
        // question goes through updateLabelLayout. Group chat text is handled inline.
        midDesc.setOnClickListener {
            if (textType == TextTypes.spaceDesc) {
                confirmClickListener.onClick(toolbar)
            } else if (textType == TextTypes.question) {
                updateLabelLayout()
            } else if (textType == TextTypes.groupChatDesc) {
                // Whitespace-only input is rejected with a toast, and the screen stays open.
                if (nameEdit.inputText().trim().isBlank()) {
                    this.showToast(resString(R.string.input_empty))
                    return@setOnClickListener
                }
                // Posts the untrimmed text in a TextEvent and closes, with no network call from
                // this screen.
                EventBus.getDefault().post(TextEvent(nameEdit.text.toString()))
                finish()
            }
        }
    }

    /**
     * Used only for the description. When collected files exist, the base queue uploads them first
     * and publishes through initLayout. Otherwise initLayout publishes the text directly.
     */
    private val confirmClickListener = View.OnClickListener {
        if (hasAttachments()) {
            setUploadIndex(0)
            uploadAttachments()
        } else {
            submitText()
        }
    }

    /**
     * Updates the remaining-characters counter after every edit. For group chat text, it also
     * re-evaluates whether the finish button is enabled.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            // A null Editable is ignored.
            p0 ?: return
            textNum.text = (maxLength - p0.length).toString()
            if(p0.length > maxLength) {
                textNum.setTextColor(resources.getColor(R.color.colorAccent))
            } else {
                textNum.setTextColor(resources.getColor(R.color.colorAssistText))
            }
            if (textType == TextTypes.groupChatDesc) {
                loadPinnedLabels()
            }
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

    }

    /**
     * Sets up the rich-editor toolbar, which exists only on the description layout but is set up
     * for every type.
     */
    private fun openAddVideoUrl() {
        image.background = resDrawable(R.drawable.svg_font_image)
        video.background = resDrawable(R.drawable.svg_font_video)
        audio.background = resDrawable(R.drawable.svg_font_audio)

        // INVISIBLE rather than GONE, so these hidden entries keep their space in the menu row.
        file_container.visibility = View.INVISIBLE
        link_container.visibility = View.INVISIBLE
        more_container.visibility = View.INVISIBLE

        menu_cover.setOnClickListener(menuCoverClickListener())
        font_icon_container.setOnClickListener(fontIconClickListener())
        // Moves the font menu one full screen width to the right, so it starts off-screen until it
        // is toggled.
        font_menu.translationX = screenWidth(this).toFloat()
        image_container.setOnClickListener(imageClickListener())
        video_contain.setOnClickListener(videoClickListener())
        audio_contain.setOnClickListener(audioClickListener())
        h1_container.setOnClickListener(h1ClickListener())
        h2_container.setOnClickListener(h2ClickListener())
        gravity_container.setOnClickListener(gravityClickListener())
        bold_container.setOnClickListener(boldClickListener())
        block_quote_container.setOnClickListener(blockQuoteClickListener())
        paragraph_container.setOnClickListener(paragraphClickListener())
        editor.setOnEditTextChangedListener(editTextChangedListener())
        editor.setOnNewContentListener(newContentListener())
        // The activity itself handles image, video and audio clicks inside the editor.
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        // Clears the editor after setup. The space description that onCreate loads is added by
        // posted runnables, so it comes in after this clear.
        editor.setContent("")
    }

    /**
     * Saves the join question. Blank or whitespace-only input is rejected with a toast.
     */
    private fun updateLabelLayout() {
        if (nameEdit.inputText().isBlank()) {
            this.showToast(resString(R.string.input_empty))
            return
        }

        // When launched from the join-way screen, the text goes back to the caller in the
        // "question" extra of this activity's own intent, and nothing is sent to the server.
        if (fromJoinWay) {
            intent.putExtra("question", nameEdit.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        setLoading(true)
        // Updates the "question" field on the server. The first lambda handles success and the
        // second handles failure.
        coterieOperationViewModel.updateSpaceField(
            identifier,
            "question",
            nameEdit.text.toString(),
            {
                this.showSuccessToast(resString(R.string.space_info_succeed))
                // On success, the cached space is switched to question join mode and its question
                // replaced with the new text. The space is then saved to the database cache before
                // SpaceUpdateEvent is posted.
                CoterieDetailCache.get(identifier)?.run response@{
                    space?.run {
                        new_join_mode = JoinMode.question.name
                        question = Question(
                            nameEdit.text.toString()
                        )
                        this@response.space = this
                        CoterieDetailDbCache.save(this@CoterieDescActivity.identifier, this@response)
                    }
                }
                EventBus.getDefault()
                    .post(SpaceUpdateEvent(identifier))
                setResult(Activity.RESULT_OK)
                finish()
            },
            {
                // On failure, only the loading state is cleared. The screen stays open, so the
                // user can retry.
                setLoading(false)
            }
        )

    }

    /**
     * Asks before leaving when nameEdit holds text that differs from initialText, and closes
     * directly otherwise. Only nameEdit is compared, so the rich editor's content is not part of
     * this check.
     */
    private fun updateLabelUpVisibility() {
        if (nameEdit.inputText().isNotEmpty() &&
            nameEdit.inputText().toString() != initialText
        ) {
            val dialogFragment = AskDialog.newInstance().apply {
                msg(this@CoterieDescActivity.resString(R.string.exit_edit))
                confirm(this@CoterieDescActivity.resString(R.string.exit)) {
                    finish()
                }
                cancel(this@CoterieDescActivity.resString(R.string.re_edit))
            }
            dialogFragment.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Plays the reverse of open's animation for the same textType: a horizontal slide back for
     * group chat, and a downward slide for the other types.
     */
    override fun finish() {
        super.finish()
        if (textType == TextTypes.groupChatDesc) {
            overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right
            )
        } else {
            overridePendingTransition(
                R.anim.activity_anim_not_change,
                R.anim.activity_anim_top_to_bottom
            )
        }
    }

    /**
     * Back goes through the unsaved-changes check instead of closing straight away.
     */
    override fun onBackPressed() {
        updateLabelUpVisibility()
    }

    /**
     * Picker results are handled whatever the result code, as long as data is present. Every other
     * request code is handled only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        if (requestCode == PhotoPicker.requestImages) {
            data ?: return
            val list = data
                .getSerializableExtra(PhotoPicker.extraImages)
                    as ArrayList<String>?
            if (!list.isNullOrEmpty()) {
                list.forEach {
                    addImageToEditor(it)
                }
            }
        } else if (requestCode == PhotoPicker.requestVideos) {
            data ?: return
            val list = data.getSerializableExtra(PhotoPicker.extraVideos) as ArrayList<VideoBean>?
            if (!list.isNullOrEmpty()) {
                list.forEach {
                    addVideoToEditor(it)
                }
            }
        } else if (sbCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.takePhoto -> {
                    // The camera writes to a file in the cache directory, named by the base
                    // editor, so the path is rebuilt here rather than read from data.
                    val path = File(this.cacheDirPath(), photoFileName()).absolutePath
                    if (TextUtils.isEmpty(path)) return
                    addImageToEditor(path)
                }
                RequestCodes.pickFile -> {
                    if (data == null) return
                    val uri = data.data
                    val path = this.getPathFromUri(uri)
                    // An empty path from the content resolver lookup is ignored.
                    if (TextUtils.isEmpty(path)) return
                    addPickedFileToEditor(path)
                }
                RequestCodes.selectLabel -> {
                    data?.let {
                        // A true value for the removed extra means the label is taken out. False
                        // means the label is added.
                        val toCreate = data.getBooleanExtra(IntentKeys.removed, false)
                        val label = data.getSerializableExtra(IntentKeys.data)
                        if (label != null && label is Label) {
                            if (toCreate) {
                                for (index in 0 until labelAdapter().dataList().size) {
                                    val model = labelAdapter().dataList()[index]
                                    if (model is Label && model.id == label.id) {
                                        labelAdapter().removeItem(index)

                                        // After a removal, an add slot is appended when fewer than
                                        // 5 items remain and the last item is not already one. For
                                        // example, 5 labels minus 1 leaves 4 with a Label last, so
                                        // AddLabelModel goes back in.
                                        val addLabelModel = labelAdapter().itemAt(labelAdapter().itemCount - 1)
                                        if (labelAdapter().itemCount < 5 && addLabelModel !is AddLabelModel) {
                                            labelAdapter().addItem(AddLabelModel(labelAdapter().itemCount))
                                        } else {
                                            labelAdapter().notifyItemChanged(labelAdapter().itemCount - 1, labelAdapter().itemCount)
                                        }
                                        break
                                    }
                                }
                            } else if (labelAdapter().itemCount <= AbsEditorActivity.maxLabelCount) {
                                if (labelAdapter().dataList().firstOrNull { it is Label && it.id == label.id } == null) {
                                    // Inserted before the last item, and only when no label with
                                    // the same id is present. Once the count reaches maxLabelCount
                                    // + 1, the last item is removed, so the list holds at most
                                    // maxLabelCount entries.
                                    labelAdapter().insertItem(labelAdapter().itemCount - 1, label)
                                    if (labelAdapter().itemCount == AbsEditorActivity.maxLabelCount + 1) {
                                        labelAdapter().removeItem(labelAdapter().itemCount - 1)
                                    } else {
                                        labelAdapter().notifyItemChanged(labelAdapter().itemCount - 1, labelAdapter().itemCount)
                                    }
                                    recycle_labels.scrollToPosition(labelAdapter().itemCount - 1)
                                }
                            }
                        }
                    }
                    // After any label result, a click on the editor is posted so that it runs once
                    // the current frame has finished.
                    editor.post {
                        editor.performClick()
                    }
                }
                RequestCodes.mentionUser -> {
                    if (data != null) {
                        val mentions = data.getSerializableExtra(IntentKeys.data)
                        if (mentions is UserInfo) {
                            mentions.apply {
                                // Mentions insert the nickname followed by a space, and an empty
                                // id when the user has none.
                                editor.insertMention(Mention(this.id ?: "", this.nickname.toString() + " "))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the description. The editor's HTML goes into the request together with the
     * collected files, grouped by type code: 0 for images, 2 for videos, 3 for audio, and any
     * other code for files.
     */
    override fun initLayout() {
        val content = editorContent()
        val att = UploadAttachmentObject.Companion.Att()
        // Each attachment keeps its index in the full list, and null entries still use up an
        // index. For example, [image, null, video] gives images [0] and videos [2].
        fileDataList().forEachIndexed { index, fileData ->
            fileData?.let {
                when (fileData.type) {
                    0 -> {
                        // Each list is created only when its first item arrives, so types with no
                        // files stay null in the request.
                        if (att.images == null) {
                            att.images = mutableListOf()
                        }
                        att.images!!.add(AttachmentImage(index, fileData))
                    }

                    2 -> {
                        if (att.videos == null) {
                            att.videos = mutableListOf()
                        }
                        att.videos!!.add(AttachmentVideo(index, fileData))
                    }

                    3 -> {
                        if (att.audios == null) {
                            att.audios = mutableListOf()
                        }
                        att.audios!!.add(AttachmentAudio(index, fileData))
                    }
                    else -> {
                        if (att.files == null) {
                            att.files = mutableListOf()
                        }
                        att.files!!.add(AttachmentFile(index, fileData))
                    }
                }
            }
        }
        val request = UpdateSpaceRequest(
            identifier
        )
        request.AddObject(UploadSpaceDescModel(identifier, content, att))
        KoalaRequest.RequestBuilder().apply {
            setRequest(request)
            setId("update_space")
            // Loading is cleared for every response. A non-null Coterie replaces the cached space,
            // is saved to the database cache, posts SpaceUpdateEvent and closes the screen.
            setListener(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
                override fun onResponse(
                    response: Coterie?,
                    request: UpdateSpaceRequest?,
                    status: Int,
                    message: String?
                ) {
                    setLoading(false)
                    response?.apply {
                        this@CoterieDescActivity.showSuccessToast(this@CoterieDescActivity.resString(R.string.space_info_succeed))
                        CoterieDetailCache.get(this@CoterieDescActivity.identifier)?.run {
                            space = this@apply
                            CoterieDetailDbCache.save(this@CoterieDescActivity.identifier, this)
                        }
                        EventBus.getDefault().post(SpaceUpdateEvent(this@CoterieDescActivity.identifier))
                        finish()
                    }

                    // A null response with a message goes to ErrorHandleUtil. A null response with
                    // no message only clears loading, and the screen stays open.
                    if (response == null && message != null) {
                        ErrorHandleUtil.handle(
                            MyApp.instance,
                            message,
                            requestId = request?.identifier
                        )
                    }
                }
            }).build().execute()
        }
    }

    /**
     * Enables the finish button only when the text is non-empty and differs from initialText.
     * Otherwise the button is disabled and dimmed to 0.4 alpha.
     */
    private fun loadPinnedLabels() {
        if (nameEdit.text.toString() != initialText && nameEdit.text.toString().isNotEmpty()) {
            midDesc.isEnabled = true
            midDesc.alpha = 1.0f
        } else {
            midDesc.isEnabled = false
            midDesc.alpha = 0.4f
        }
    }
}
