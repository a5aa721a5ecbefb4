package com.renrorel.german.ui.editor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.model.Vote
import com.renrorel.german.ui.common.photopicker.PhotoPicker
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.impl.EditorBase
import com.renrorel.german.ui.editor.impl.EditorFactory
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaEditText
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.main.KoalaVoteView
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.area.PartitionEvent
import com.renrorel.german.ui.media.audio.AudioRecordDialog
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.card.TextHolder
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import io.reactivex.Observable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The editor of a space's posts. What it writes depends on its editor type, whose presenter
 * (EditorFactory) reads the launch arguments, loads what is edited (a draft, a topic being changed,
 * the punch activity) and sends the result: a topic (TOPIC_EDITOR), a punch note (PUNCH_EDITOR), a
 * topic made from a chat (IM_2_TOPIC_EDITOR). The LIVE_EDITOR type (NewLiveEditorActivity) edits a
 * text with pictures for a web page or a goods item and returns it as JSON items ("editor_result").
 */
open class NewEditorActivity : AbsEditorActivity(), KodeinAware {

    /**
     * Built with Kodein.lazy, so the bindings of the configurator given this activity are only
     * made on first use, not when the activity is constructed.
     */
    override val kodein = Kodein.lazy(init = KodeinConfigurator(this))

    /**
     * Read once from the launch extra. A launch without it, or with no intent, falls back to
     * TOPIC_EDITOR, so every branch on the type below sees a non-null value.
     */
    private val editorType: String by lazy { intent?.getStringExtra(KeyConstants.editorTypeKey) ?: TOPIC_EDITOR }

    /**
     * Created on first access from this activity and the type, so the intent must already be set;
     * onCreate touches it first, through handleIntent.
     */
    private val presenter: EditorBase by lazy { EditorFactory.createEditor(this, editorType) }

    /** The media menu's choice whose picker is open, -1 for none. */
    private var pendingAction = -1

    /** The day a punch note is for (the date picker of the punch editor). */
    private var punchDate: Date? = null

    /** LIVE_EDITOR: the most characters the text may have. */
    private var maxCharacters = 8000

    /**
     * Looked up on every access and never cached, so it only works after setContentView in
     * onCreate.
     */
    private val editor: KoalaRichEditorView
        get() = findViewById(R.id.editor)

    /**
     * Gives outside code the same lazily created presenter that the activity uses.
     */
    fun viewModel(): EditorBase = presenter

    /**
     * The order matters: the presenter parses the intent first, then the views, listeners and
     * observers are set up, and only then does setupViews let the presenter fill the screen, so
     * observers are in place before it does.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        presenter.handleIntent(intent)
        initDialog()
        initViews()
        observe()
        presenter.setupViews()
        checkTopicFontMenu()
    }

    /**
     * Picks the title from the type and from whether the launch URI carries a topic id. It wires
     * the editor callbacks and toolbar buttons, and it hides the controls a LIVE_EDITOR text has
     * no use for.
     */
    private fun initViews() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = string(
            when {
                // Checked first, so a punch note gets its own title even when the URI carries a
                // topic id.
                editorType == PUNCH_EDITOR -> R.string.punch_note_detail
                // A missing data URI, or a missing or empty topic_id, both count as a new post.
                // start() only adds the parameter when topicId is non-null.
                intent?.data?.getQueryParameter(KeyConstants.TOPIC_ID).isNullOrEmpty() -> R.string.editor_new_post
                else -> R.string.edit_post
            })
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(PublishClickListener(this))
        findViewById<View>(R.id.cancel).setOnClickListener { onBackPressed() }

        editor.setOnEditTextChangedListener(richEditorCallback)
        editor.setOnNewContentListener(richEditorListener)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        editor.setOnHtmlVideoClickListener(this)
        editor.initEditor()

        findViewById<View>(R.id.image_container).setOnClickListener(imageListener)
        findViewById<View>(R.id.video_contain).setOnClickListener(MediaMenuClickListener(this))
        findViewById<View>(R.id.audio_contain).setOnClickListener(AudioPermissionClickListener(this))
        findViewById<View>(R.id.file_container).setOnClickListener { pickFile() }
        findViewById<View>(R.id.link_container).setOnClickListener(videoListener)
        findViewById<View>(R.id.more_container).setOnClickListener(undoListener)
        // The "more" menu: a vote for the post (AddVoteActivity hands it back to onActivityResult)
        MoreAdapter().apply {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, object : MoreClickListener() {
                // This is the list's only registered row type, so any tap opens AddVoteActivity;
                // with no coterie, it is passed an empty identifier.
                override fun onItemClick(view: View, position: Int) = AddVoteActivity.start(this@NewEditorActivity, coterie?.identifier ?: "")
            }))
            attachTo(findViewById(R.id.recycleMore))
            // A single string row, the add-vote label, is the whole list.
            loadData(string(R.string.add_vote_active))
        }
        findViewById<View>(R.id.font_icon_container).setOnClickListener { toggleFontMenu() }
        findViewById<View>(R.id.h1_container).setOnClickListener(headingListener)
        findViewById<View>(R.id.h2_container).setOnClickListener(headingListener)
        findViewById<View>(R.id.bold_container).setOnClickListener(boldStyleListener)
        findViewById<View>(R.id.block_quote_container).setOnClickListener(quoteListener)
        findViewById<View>(R.id.paragraph_container).setOnClickListener(paragraphListener)
        findViewById<View>(R.id.gravity_container).setOnClickListener(gravityListener)
        findViewById<View>(R.id.menu_cover).setOnClickListener(redoListener)

        if (editorType == LIVE_EDITOR) {
            // A page or goods text has no labels, files, audios, videos or links.
            findViewById<View>(R.id.labelUpLayout).visibility = View.GONE
            listOf(R.id.video_contain, R.id.audio_contain, R.id.file_container, R.id.link_container, R.id.more_container)
                .forEach { findViewById<View>(it).visibility = View.GONE }
        } else {
            // Only the non-live editors set up the label list, which initLayout later filters for
            // clicked labels.
            initLabel()
        }
    }

    /**
     * Connects each presenter LiveData to the screen. Every getter is called with ?., so a
     * presenter that returns null for a stream simply leaves it unobserved, and one activity can
     * serve presenters that supply only some streams.
     */
    private fun observe() {
        presenter.coterieLiveData()?.observe(this, Observer<Coterie> { coterie ->
            coterie ?: return@Observer
            findViewById<AppCompatTextView>(R.id.identifier).text = coterie.name
        })
        presenter.labelLiveData()?.observe(this, Observer<Label> { label ->
            label?.let { setSelectedLabels(listOf(it)) }
        })
        // The observer gets a fresh mutable boolean holder, and the same instance is shared across
        // all of its calls for this activity.
        presenter.draftTopicLiveData()?.observe(this, DraftTopicObserver(this, Ref.BooleanRef()))
        presenter.topicLiveData()?.observe(this, Observer<Topic> { topic ->
            topic ?: return@Observer
            // Loading is switched on before the existing topic and its votes are rendered into the
            // editor; this observer never switches it off again.
            loading(true)
            TopicHtmlParser.renderTopicWithVote(this, editor, topic)
        })
        presenter.topicTitleLiveData()?.observe(this, Observer<String> { title ->
            if (!title.isNullOrEmpty()) editor.setEditorTitle(title)
        })
        // What was shared into the app: a text, or else pictures and files.
        presenter.categoryNameLiveData()?.observe(this, Observer<String> { text ->
            if (!text.isNullOrEmpty()) editor.addText(text)
        })
        // Shared pictures take the same path as pictures from the picker, but without the
        // original-size flag that the picker's result passes.
        presenter.imageUrlsLiveData()?.observe(this, Observer<ArrayList<String>> { images ->
            if (!images.isNullOrEmpty()) onImagesSelected(images)
        })
        // Shared files are added one by one by path, with the same false flag that the file
        // picker's result passes.
        presenter.videoUrlsLiveData()?.observe(this, Observer<ArrayList<String>> { files ->
            files?.forEach { addFileFromPath(it, false) }
        })
        // Outside LIVE_EDITOR this stream is a toast message. In LIVE_EDITOR the same stream
        // carries the hint (see observeLiveContent), so no toast is shown there.
        presenter.errorMessage?.observe(this, Observer<String> { message ->
            if (!message.isNullOrEmpty() && editorType != LIVE_EDITOR) ToastUtils.show(this, message)
        })
        if (editorType == LIVE_EDITOR) observeLiveContent()
    }

    /** LIVE_EDITOR: the content (JSON items), the screen's title, the limit and the hint. */
    private fun observeLiveContent() {
        // In LIVE_EDITOR the presenter's streams carry other values than their names: videoPath
        // holds the JSON content, thumbPath the title, progress the character limit and
        // errorMessage the hint.
        presenter.videoPath?.observe(this, Observer<String> { json -> if (!json.isNullOrEmpty()) loadJsonItems(json) })
        presenter.thumbPath?.observe(this, Observer<String> { title ->
            if (!title.isNullOrEmpty()) findViewById<AppCompatTextView>(R.id.editor_title).text = title
        })
        // Only a positive value replaces the default 8000, so null or 0 keeps the current limit.
        presenter.progress?.observe(this, Observer<Int> { max -> if (max != null && max > 0) maxCharacters = max })
        presenter.errorMessage?.observe(this, Observer<String> { hint -> if (!hint.isNullOrEmpty()) editor.hint = hint })
    }

    /**
     * Replaces the editor's content with the parsed items. A parse or mapping error, or an empty
     * array, returns before clearContent, so the current content stays untouched. Item types other
     * than "img" and "text" are skipped without notice.
     */
    private fun loadJsonItems(json: String) {
        val items = try {
            // A top level that is not an array throws, and the catch below turns that into a
            // silent return.
            JsonParser().parse(json).asJsonArray.map { Gson().fromJson(it, JsonItem::class.java) }
        } catch (e: Exception) {
            return
        }
        if (items.isEmpty()) return
        editor.clearContent()
        items.forEach { item ->
            when (item.type) {
                "img" -> {
                    val img = item.data
                    editor.addImage(FileData().apply {
                        // A missing url leaves fileUrl null, and a missing width or height becomes
                        // 0.
                        fileUrl = img.get("url")?.asString
                        width = img.get("width")?.asInt ?: 0
                        height = img.get("height")?.asInt ?: 0
                    }, isNew = false)
                }
                "text" -> item.data.get("text")?.asString?.trim()?.split("\n")?.forEach { editor.addText(it, disableAutoFocus = true) }
            }
        }
    }

    /** The publish button: uploads the attachments, then [initLayout] hands the post to the presenter. */
    fun publish() {
        // The keyboard is hidden before the size check, so it is also closed when the check stops
        // the publish.
        hideKeyboard(this)
        // Only LIVE_EDITOR enforces the limit: for example, 8001 characters against the default
        // 8000 shows a toast and uploads nothing.
        if (editorType == LIVE_EDITOR && editor.charactersCount > maxCharacters) {
            ToastUtils.show(this, string(R.string.max_text_size))
            return
        }
        // Once the uploads finish, control continues in initLayout.
        startUpload()
    }

    /** Every attachment is uploaded: the post goes to the presenter (or, for LIVE_EDITOR, back to the caller). */
    override fun initLayout() {
        // The loading state is cleared first, on both paths.
        loading(false)
        if (editorType == LIVE_EDITOR) {
            // The result is the editor's blocks serialized as a JSON array of JsonItem, the same
            // form that loadJsonItems reads back.
            setResult(Activity.RESULT_OK, Intent().putExtra("editor_result", Gson().toJson(jsonItems())))
            finish()
            return
        }
        // Only the labels the user has clicked are sent, and entries of the adapter list that are
        // not Labels are ignored.
        val labels = labelAdapter.list.filterIsInstance<Label>().filter { it.isClicked }
        // Votes are taken from the vote views in editor order. videoFiles is copied with toList,
        // so the presenter gets a snapshot, and a missing punch date defaults to the current time.
        val votes = editor.allViews.filterIsInstance<KoalaVoteView>().map { it.mData }
        // The punch presenter reads the note's attachments first; the topic presenter the editor type.
        presenter.submitUpload(
            Observable.just(Triple(labels, videoFiles.toList(), buildHtmlContent())),
            Observable.just(Triple<Any, Any, Any>(if (editorType == PUNCH_EDITOR) punchAttachments() else editorType, votes, punchDate ?: Date())))
    }

    /** The uploaded files as a punch note's attachments (type 0 image, 2 video, 3 audio, else a file), indexed by position. */
    private fun punchAttachments() = UploadAttachmentObject.Companion.Att().apply {
        // Sorts the uploaded files into four lists by type. Each list is created only when its
        // first item arrives, so a type with no files stays null, and type 1 or any other number
        // goes to files. The index is the file's position in videoFiles across all types: image,
        // audio, image gives images at 0 and 2 and audio at 1.
        videoFiles.forEachIndexed { index, fd ->
            when (fd.type) {
                0 -> (images ?: ArrayList<AttachmentImage>().also { images = it }).add(AttachmentImage(index, fd))
                2 -> (videos ?: ArrayList<AttachmentVideo>().also { videos = it }).add(AttachmentVideo(index, fd))
                3 -> (audios ?: ArrayList<AttachmentAudio>().also { audios = it }).add(AttachmentAudio(index, fd))
                else -> (files ?: ArrayList<AttachmentFile>().also { files = it }).add(AttachmentFile(index, fd))
            }
        }
    }

    /**
     * Walks the editor's views in order, turning each picture into one img item and each text view
     * into one text item per line. Views of any other kind add nothing.
     */
    private fun jsonItems(): List<JsonItem> {
        val items = ArrayList<JsonItem>()
        editor.allViews.forEach { view ->
            if (view is KoalaImageView) {
                items.add(JsonItem("img", JsonObject().apply {
                    addProperty("url", view.fileData.fileUrl)
                    addProperty("width", view.fileData.width)
                    addProperty("height", view.fileData.height)
                }))
            } else if (view is KoalaEditTextView) {
                // A text view without an edit_text child counts as empty.
                val text = view.findViewById<KoalaEditText>(R.id.edit_text)?.text?.toString() ?: ""
                // Blank lines before the first item are dropped.
                if (items.isNotEmpty() || text.isNotEmpty()) {
                    // Once any item exists, even an empty text view adds one empty text item,
                    // because splitting "" yields one empty string; "a\nb" adds two items.
                    text.split("\n").forEach { items.add(JsonItem("text", JsonObject().apply { addProperty("text", it) })) }
                }
            }
        }
        return items
    }

    private fun pickFile() {
        // Accepts any openable content type, and the chosen file comes back to onActivityResult
        // under REQUEST_FILE.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_FILE)
    }

    fun showPermissionDenied() {
        showPermissionDialog()
    }

    /**
     * pendingAction is reset on every returned result, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pendingAction = -1
        when (requestCode) {
            // The picker returns pictures or videos, whatever its result code.
            PhotoPickerKeys.REQUEST_PHOTO, PhotoPickerKeys.REQUEST_VIDEO -> data?.let {
                (it.getSerializableExtra(PhotoPickerKeys.EXTRA_PHOTOS) as? ArrayList<String>)?.let { photos ->
                    if (photos.isNotEmpty()) onImagesSelected(photos, it.getBooleanExtra(PhotoPickerKeys.EXTRA_ORIGINAL, false))
                }
                (it.getSerializableExtra(PhotoPickerKeys.EXTRA_VIDEOS) as? ArrayList<VideoBean>)?.forEach { video -> onVideoSelected(video) }
            }
            // Files need RESULT_OK, and a URI that yields no path is dropped without notice.
            REQUEST_FILE -> if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { uri -> getAlbumPhotoPath(uri)?.let { path -> addFileFromPath(path, false) } }
            }
            // A Vote extra is appended to the editor; a cancel or any other extra adds nothing.
            RequestCodes.Codes.addVoteRequestCode() -> (data?.getSerializableExtra("vote") as? Vote)?.let { editor.appendVote(it, false, false) }
        }
    }

    /**
     * In order mode, Back only restores the editor chrome and leaves order mode, so a second Back
     * is needed to leave the screen.
     */
    override fun onBackPressed() {
        if (editing) {
            setEditorChromeVisibility(View.VISIBLE)
            exitOrderMode()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The presenter is released before super.onDestroy runs.
        presenter.release()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, where LiveData.value may be set. If the presenter returns no
     * partition LiveData, the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun partitionEvent(event: PartitionEvent) {
        presenter.partitionLiveData()?.value = event.partition
    }

    companion object {
        const val TOPIC_EDITOR = "TOPIC_EDITOR"
        const val PUNCH_EDITOR = "PUNCH_EDITOR"
        const val LIVE_EDITOR = "LIVE_EDITOR"
        const val IM_2_TOPIC_EDITOR = "IM_2_TOPIC_EDITOR"

        /**
         * The default request code of the editor launchers, under which a started editor's result
         * returns to an Activity caller unless the caller passes its own.
         */
        private const val REQUEST_EDITOR = 0x2801
        /**
         * The request code of the file picker, kept distinct from REQUEST_EDITOR so
         * onActivityResult can tell the two apart.
         */
        private const val REQUEST_FILE = 0x2802
        private const val EXTRA_DEFAULT_LABEL = "default_label"

        /** One item of a LIVE_EDITOR text: a "text" ({text}) or an "img" ({url, width, height}). */
        class JsonItem(val type: String, val data: JsonObject) : Serializable {
            /**
             * Two items are equal when their types match and their JsonObjects hold equal members,
             * so equal JSON from separate parses compares equal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is JsonItem) return false
                return type == other.type && data == other.data
            }

            /**
             * Combines the same two fields that equals uses, so equal items hash alike.
             */
            override fun hashCode(): Int = 31 * type.hashCode() + data.hashCode()

            override fun toString(): String = "JsonItem(type=$type, data=$data)"
        }

        /**
         * Opens the editor of [editorType] for [coterie]: [label] and [partition] preselected, the
         * punch activity and its day for a punch note, [topicId] to edit a topic.
         */
        fun start(
            context: Context,
            editorType: String,
            coterie: Coterie?,
            label: Label? = null,
            partition: Partition? = null,
            spaceActivity: SpaceActivity? = null,
            typeEditorExtModel: TypeEditorExtModel? = null,
            topicId: String? = null,
            requestCode: Int = REQUEST_EDITOR
        ) {
            // Model arguments travel as JSON strings in the URI. editorIntent drops the null
            // entries, so only what was given reaches the presenter.
            val gson = Gson()
            val params = linkedMapOf(
                KeyConstants.COTERIE to coterie?.let { gson.toJson(it) },
                KeyConstants.LABEL to label?.let { gson.toJson(it) },
                KeyConstants.PARTITION to partition?.let { gson.toJson(it) },
                KeyConstants.SPACE_ACTIVITY to spaceActivity?.let { gson.toJson(it) },
                KeyConstants.EDITOR_EXT_MODEL to typeEditorExtModel?.let { gson.toJson(it) },
                KeyConstants.TOPIC_ID to topicId)
            val intent = editorIntent(context, NewEditorActivity::class.java, editorType, params)
            // The coterie, label and ext model are also sent a second time as extras, beside their
            // JSON copies in the URI.
            intent.putExtra(KeyConstants.coterieKey, coterie)
            intent.putExtra(EXTRA_DEFAULT_LABEL, label)
            intent.putExtra(KeyConstants.editorExtModelKey, typeEditorExtModel)
            open(context, intent, requestCode)
        }

        /**
         * Opens the LIVE_EDITOR (a web page's text or a goods item's recommendation) on [content]
         * (JSON items); the result comes back to [requestCode] as "editor_result".
         */
        fun start(
            activity: Activity,
            identifier: String,
            requestCode: Int,
            content: String?,
            title: String,
            editMode: Boolean = false,
            content_title_optional: Boolean = true,
            content_max: Int = 8000,
            content_hint: String? = null,
            hint: String? = null
        ) {
            // The LIVE_EDITOR arguments go under keys named for other purposes: content_max 5000
            // becomes TIMEOUT_MILLIS "5000", the title goes under SOURCE_TYPE and the identifier
            // under UPLOAD_DIR. A null content is sent as an empty string, content_hint wins over
            // hint, and if both are null the key is left out.
            val params = linkedMapOf(
                "edit_para" to (content ?: ""),
                KeyConstants.UPLOAD_DIR to identifier,
                KeyConstants.SOURCE_TYPE to title,
                KeyConstants.LOADING to editMode.toString(),
                KeyConstants.FINISHED to content_title_optional.toString(),
                KeyConstants.TIMEOUT_MILLIS to content_max.toString(),
                KeyConstants.EXTRA_VALUE to (content_hint ?: hint))
            // Starts NewLiveEditorActivity, with LIVE_EDITOR as both the URI authority
            // (lowercased) and the type extra.
            open(activity, editorIntent(activity, NewLiveEditorActivity::class.java, LIVE_EDITOR, params), requestCode)
        }

        /**
         * Same as start with a label and partition, using defaults for everything else;
         * startEditor below passes only the coterie.
         */
        fun launch(activity: Activity, editorType: String, coterie: Coterie?, label: Label? = null, partition: Partition? = null) {
            start(activity, editorType, coterie, label, partition)
        }

        fun startEditor(activity: Activity, editorType: String, coterie: Coterie?) {
            start(activity, editorType, coterie)
        }

        /** Opens the editor on an existing post ([contentId]) or a punch note. */
        fun openEditor(
            context: Context,
            editorType: String,
            coterie: Coterie?,
            contentId: String? = null,
            spaceActivity: SpaceActivity? = null,
            typeEditorExtModel: TypeEditorExtModel? = null,
            requestCode: Int = REQUEST_EDITOR
        ) {
            // contentId becomes topicId, so a non-null contentId makes initViews title the screen
            // as editing a post, unless the type is PUNCH_EDITOR.
            start(context, editorType, coterie, spaceActivity = spaceActivity, typeEditorExtModel = typeEditorExtModel,
                topicId = contentId, requestCode = requestCode)
        }

        /** Opens the editor of a topic made from a chat's messages. */
        fun launchIM2T(activity: Activity, editorType: String, coterie: Coterie?) {
            // Only the coterie goes into the URI, and it goes under KEY_COTERIE, not the COTERIE
            // key that start() uses.
            val params = linkedMapOf(KeyConstants.KEY_COTERIE to coterie?.let { Gson().toJson(it) })
            val intent = editorIntent(activity, NewEditorActivity::class.java, editorType, params)
            intent.putExtra(KeyConstants.coterieKey, coterie)
            open(activity, intent, REQUEST_EDITOR)
        }

        /** Opens a new post in [coterie] with what was shared into the app: a text, or else pictures and files. */
        fun open(activity: Activity, coterie: Coterie, images: ArrayList<String>, files: ArrayList<String>, text: String) {
            val gson = Gson()
            // FROM_LINK is always "true" here. An empty text becomes null and is dropped, while
            // the picture and file lists are sent as JSON arrays even when empty, such as "[]".
            val params = linkedMapOf(
                KeyConstants.COTERIE to gson.toJson(coterie),
                KeyConstants.FROM_LINK to "true",
                KeyConstants.CATEGORY_NAME to text.ifEmpty { null },
                KeyConstants.IMAGE_URLS to gson.toJson(images),
                KeyConstants.VIDEO_URLS to gson.toJson(files))
            val intent = editorIntent(activity, NewEditorActivity::class.java, TOPIC_EDITOR, params)
            intent.putExtra(KeyConstants.coterieKey, coterie)
            open(activity, intent, REQUEST_EDITOR)
        }

        /** The presenters read their arguments from the query of the intent's data. */
        private fun editorIntent(context: Context, target: Class<out Activity>, editorType: String, params: Map<String, String?>): Intent {
            val uri = Uri.Builder().scheme("editor").authority(editorType.lowercase())
            // Null values are skipped, so a missing parameter reads back as null from
            // getQueryParameter, and Uri.Builder encodes the JSON strings.
            params.forEach { (key, value) -> if (value != null) uri.appendQueryParameter(key, value) }
            return Intent(context, target).setData(uri.build()).putExtra(KeyConstants.editorTypeKey, editorType)
        }

        private fun open(context: Context, intent: Intent, requestCode: Int) {
            // From an Activity, the editor starts for a result with a bottom-to-top transition.
            // From any other context no result returns, and FLAG_ACTIVITY_NEW_TASK is added
            // because Android requires it when starting an activity outside an activity context.
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
                context.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // ---- what the editor's click listeners and callbacks use ----

        /** Order mode (the blocks being moved). */
        fun isInEditMode(activity: NewEditorActivity): Boolean = activity.editing

        fun setEditState(activity: NewEditorActivity, visibility: Int) {
            activity.setEditorChromeVisibility(visibility)
        }

        fun exitEditMode(activity: NewEditorActivity) {
            activity.exitOrderMode()
        }

        /**
         * Hides the keyboard using the decor view's window token; if the system service is not an
         * InputMethodManager, nothing happens.
         */
        fun hideKeyboard(activity: NewEditorActivity) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }

        /** An upload is under way: the media buttons do nothing. */
        fun isLocked(activity: NewEditorActivity): Boolean = activity.isLoading

        /** Whether the app may record audio. */
        fun needsPermission(activity: NewEditorActivity): Boolean =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        fun audioDialog(activity: NewEditorActivity): AudioRecordDialog = activity.audioController

        /**
         * Records which media action's screen is open, and onActivityResult sets it back to -1.
         */
        fun setPendingAction(activity: NewEditorActivity, action: Int) {
            activity.pendingAction = action
        }

        /** Opens the video picker (its camera cell records a clip) for the video to add (10 at most in a post). */
        fun uploadVideo(activity: NewEditorActivity) {
            // Checked before the picker opens: with 10 videos already in the editor, a toast shows
            // and pendingAction is left unchanged.
            if (activity.editor.videoCount >= 10) {
                ToastUtils.show(activity, activity.string(R.string.limit_video_upload_count))
                return
            }
            // 0 marks the video picker as pending, and setMaxCount(1) lets only one video be
            // picked per trip.
            activity.pendingAction = 0
            PhotoPicker.PhotoPickerBuilder(activity, activity.coterie?.identifier ?: "")
                .setMaxCount(1)
                .start()
        }

        fun addVideoUrl(activity: NewEditorActivity) {
            // 3 marks the video-link screen as pending, and that screen gets an empty identifier
            // when there is no coterie.
            activity.pendingAction = 3
            AddVideoUrlActivity.start(activity, activity.coterie?.identifier ?: "")
        }

        /** The day picked for a punch note. */
        fun handleDateChange(activity: NewEditorActivity, date: Date) {
            // The date is only stored here; initLayout sends it, or the current time if no date
            // was picked.
            activity.punchDate = date
        }

        /** A make-up punch note is for [date] (the note keeps it in seconds). */
        fun applyPunchDate(activity: NewEditorActivity, date: Date, model: TypeEditorExtModel) {
            // Stores the date for initLayout and writes it into the model as whole seconds, so
            // 86,400,500 ms becomes "86400". The label formats it as yyyy-MM-dd in the device's
            // default locale and time zone.
            activity.punchDate = date
            model.date = (date.time / 1000).toString()
            activity.findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
        }
    }
}
