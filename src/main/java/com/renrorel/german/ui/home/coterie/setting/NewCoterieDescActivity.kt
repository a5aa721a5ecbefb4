/*
 * Provides an editor screen for writing and saving a coterie space's description, built on the
 * shared rich editor base activity. On creation it reads the cached coterie: a member ban disables
 * publishing and shows a tip, and any existing space description is rendered into the editor.
 * Picker and camera results come back through onActivityResult and are inserted into the editor or
 * the label list. initLayout turns the editor content into HTML plus grouped attachments and sends
 * an UpdateSpaceRequest. On success it writes the new space into the coterie cache, posts a
 * refresh event and closes.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.widget.loading.RefreshCoterieEvent as CoterieRefreshEvent
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.UpdateSpaceRequest
import com.renrorel.german.api.request.UploadSpaceDescModel
import com.renrorel.german.extension.TimeFormatUtils.formatRemainingDuration
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.ui.editor.TopicHtmlParser as EditorContentRenderer
import com.renrorel.german.ui.editor.UploadAttachmentObject
import com.renrorel.german.ui.editor.main.EditorAtInfo as MentionUser
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showDialog
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.KeyConstants.KeyHolder as ExtraKeys
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.StatusBarHelper
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener
import kotlinx.android.synthetic.main.activity_editor.*
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import java.io.File
import java.util.ArrayList

class NewCoterieDescActivity : AbsEditorActivity(), KodeinAware {
    /**
     * Set in onCreate when the cached member has a ban end timestamp. updatePublishButton reads it
     * to keep publishing disabled, so it must be set before that first call.
     */
    private var isBanned = false

    /** The camera picture's file name (the base's last capture). */
    private fun photoFileName() = getCameraFileName()

    /**
     * Binds the "identifier" string from the current coterie, or an empty string when there is no
     * coterie. The singleton binding computes the value once and then reuses it.
     */
    override val kodein: org.kodein.di.Kodein = org.kodein.di.Kodein {
        bind<String>("identifier") with singleton { coterie?.identifier ?: "" }
    }


    /**
     * While isEditing is true, a tap leaves ordering mode and restores the header chrome, title
     * and button text instead of publishing. Otherwise it starts the upload.
     */
    private val publishClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (isEditing) {
                setEditorChromeVisibility(0)
                exitOrderMode()
                editor_title.text = string(R.string.space_desc)
                publish.text = string(R.string.finish)
            } else {
                startUpload()
            }

        }
    }

    /**
     * Shares the publish button's exit-ordering-mode branch, so either header button leaves that
     * mode. Outside that mode it behaves as a back press.
     */
    private val cancelClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (isEditing) {
                setEditorChromeVisibility(0)
                exitOrderMode()
                editor_title.text = string(R.string.space_desc)
                publish.text = string(R.string.finish)
            } else {
                onBackPressed()
            }

        }
    }

    /**
     * The setup order matters. The ban check must finish before updatePublishButton, and
     * showMenuDialogs clears the editor with setHtml("") before the cached description is
     * rendered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        StatusBarHelper.ActivityBarHelper.applyDarkIcons(this)

        // Any non-null ban_end_ts marks the user banned. When the formatted remaining duration is
        // exactly "forever", a fixed message is shown; otherwise the duration is placed into the
        // timed ban message.
        SingleCoterieCache.instance.getCoterie(coterie?.identifier ?: "")?.me?.let { user ->
            user.ban_end_ts?.let { ts ->
                val duration = ts.formatRemainingDuration()
                if (duration == "forever") {
                    tips.text = string(R.string.ban_user_forever)
                } else {
                    tips.text = resources.getString(R.string.ban_user_time, duration)
                }
                isBanned = true
            }
        }

        // The ban tip is shown only when the check above found a ban end timestamp.
        tips.setVisible(isBanned)

        getEditorCallback()
        showMenuDialogs()
        initDialog()
        updatePublishButton()
        editor.initEditor()

        //Rendering editor contents
        SingleCoterieCache.instance.getCoterie(coterie?.identifier ?: "")?.space?.let { space ->
            space.description?.let { desc ->
                EditorContentRenderer.renderBody(this, editor, desc, space.attachments, null, null)
            }
        }
    }

    /**
     * An identifier that exists but is empty shows an error and finishes the activity. A null
     * identifier skips this check. The rest of the method configures the header for description
     * editing: a back icon, a "finish" publish label and the space description title.
     */
    private fun getEditorCallback() {
        coterie?.identifier?.let {
            if (it.isEmpty()) {
                ToastUtils.showError(this, string(R.string.coterie_info_error))
                finish()
            }
        }
        title_content.layoutParams.height = getDimenPixelSize(R.dimen.dimen_48)
        cancelLeftTips.visibility = View.INVISIBLE
        cancelLeftIcon.visibility = View.VISIBLE
        cancelLeftIcon.background = getSvgDrawable(R.drawable.svg_back_dark)

        publish.text = string(R.string.finish)
        publish.setTextColor(color(R.color.colorTitleTextLevel1))

        editor_title.text = string(R.string.space_desc)
        // Uses COMPLEX_UNIT_PX because getDimenPixelSize already returns a pixel value. Passing it
        // as sp would scale it a second time.
        editor_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimenPixelSize(R.dimen.dimen_17).toFloat())

        // This screen edits only the body, so the identifier and title input views are hidden.
        identifier.visibility = View.GONE
        editorTitlePunch.visibility = View.GONE

        publish.setOnClickListener(publishClickListener)
        cancel.setOnClickListener(cancelClickListener)
    }

    /**
     * Offers only the image, video and audio insert menus. The file, link and more entries are
     * made INVISIBLE rather than GONE, so they still take up their place in the toolbar layout.
     */
    override fun showMenuDialogs() {
        image.background = getSvgDrawable(R.drawable.svg_font_image)
        video.background = getSvgDrawable(R.drawable.svg_font_video)
        audio.background = getSvgDrawable(R.drawable.svg_font_audio)

        file_container.visibility = View.INVISIBLE
        link_container.visibility = View.INVISIBLE
        more_container.visibility = View.INVISIBLE

        menu_cover.setOnClickListener(redoListener)
        font_icon_container.setOnClickListener { toggleFontMenu() }
        // The font menu starts shifted one screen width to the right, off screen, until
        // toggleFontMenu moves it.
        font_menu.translationX = this.getScreenWidth().toFloat()
        image_container.setOnClickListener(imageListener)
        video_contain.setOnClickListener(videoPickerListener)
        audio_contain.setOnClickListener(audioRecorderListener)
        h1_container.setOnClickListener(headingListener)
        h2_container.setOnClickListener(headingListener)
        gravity_container.setOnClickListener(gravityListener)
        bold_container.setOnClickListener(boldStyleListener)
        block_quote_container.setOnClickListener(quoteListener)
        paragraph_container.setOnClickListener(paragraphListener)


        // Registers this activity and the base's callbacks for text changes, new content and media
        // taps, then starts with empty HTML.
        editor.setOnEditTextChangedListener(richEditorCallback)
        editor.setOnNewContentListener(richEditorListener)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnHtmlVideoClickListener(this)
        editor.setHtml("")
    }

    /**
     * The base update runs first. A ban then forces the button off and returns early, so editor
     * content can never re-enable it.
     */
    override fun updatePublishButton() {
        super.updatePublishButton()
        if (isBanned) {
            publish.takeIf { it.isEnabled }?.apply {
                isEnabled = false
                alpha = 0.4f
            }
            return
        }

        // Posted to the editor's queue so that desc is read after pending editor updates. An empty
        // desc sets isDirty, keeps the editor editable and disables publish. Non-empty text ends
        // editing and enables it. The takeIf guards change the enabled state and alpha only when
        // they actually differ.
        editor.post {
            isDirty = (editor.desc.isEmpty())
            if (isDirty) {
                editor.setEditable()
                publish.takeIf { it.isEnabled }?.apply {
                    isEnabled = false
                    alpha = 0.4f
                }
            } else {
                editor.endEdit()
                publish.takeIf { !it.isEnabled }?.apply {
                    isEnabled = true
                    alpha = 1f
                }
            }
        }
    }

    /**
     * The closing transition slides the screen down, mirroring the bottom-to-top entry used in
     * launch.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Image and video picker results are handled whatever the result code is, as long as data is
     * present. Every other request code is handled only when the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        if (requestCode == PhotoPickerKeys.requestCodeImage()) {
            data?.let { intent ->
                val paths = intent.getSerializableExtra(PhotoPickerKeys.keySelectedImages()) as ArrayList<String>?
                val original = intent.getBooleanExtra(PhotoPickerKeys.keyOriginal(), false)
                paths?.let { addImages(it, original) }
            }
        } else if (requestCode == PhotoPickerKeys.requestCodeVideo()) {
            data?.let { intent ->
                (intent.getSerializableExtra(PhotoPickerKeys.keySelectedVideos()) as ArrayList<VideoBean>?)
                        ?.forEach { addVideo(it) }
            }
        } else if (sbCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.camera() -> {
                    // The camera image is read back from the external image directory under the
                    // file name the base recorded for the last capture.
                    val path = File(this.getExternalImgDir(), photoFileName())
                            .absolutePath
                    if (TextUtils.isEmpty(path)) return
                    addImage(path)
                }
                RequestCodes.Codes.album() -> {
                    data?.let {
                        val uri = it.data
                        // The album URI is resolved to a file path. An empty path ends handling
                        // without inserting anything.
                        val albumPhotoPath = this.getAlbumPhotoPath(uri)
                        if (TextUtils.isEmpty(albumPhotoPath)) return
                        addFileFromPath(albumPhotoPath)
                    }
                }
                RequestCodes.Codes.label() -> {
                    data?.let {
                        // The removed flag selects between deleting and adding the returned label.
                        // Both branches compare labels by id.
                        val changed = it.getBooleanExtra(ExtraKeys.removed, false)
                        val newLabel = it.getSerializableExtra(ExtraKeys.labelKey())
                        if (newLabel != null && newLabel is Label) {
                            if (changed) {
                                // Removes the first label with a matching id and then stops. If
                                // fewer than 5 items remain and the last one is not an
                                // AddLabelModel, a new add placeholder is appended with the
                                // current count as its argument. Otherwise the last item is
                                // refreshed.
                                for (i in 0 until listAdapter.items().size) {
                                    val label = listAdapter.items()[i]
                                    if (label is Label && label.id == newLabel.id) {
                                        listAdapter.removeItem(i)
                                        val lastData = listAdapter.itemAt(listAdapter.itemCount - 1)
                                        if (listAdapter.itemCount < 5 && lastData !is AddLabelModel) {
                                            listAdapter.addItem(AddLabelModel(listAdapter.itemCount))
                                        } else {
                                            listAdapter.notifyItemChanged(listAdapter.itemCount - 1, listAdapter.itemCount)
                                        }
                                        break
                                    }
                                }
                            } else {
                                // Adding is attempted only while the item count is at most
                                // maxLabelCount(). Note that return@forEach skips only the current
                                // element and does not end the loop, so the scan still visits
                                // every item.
                                if (listAdapter.itemCount <= AbsEditorActivity.maxLabelCount()) {
                                    var repeat = false
                                    listAdapter.items().forEach { label ->
                                        if (label is Label && label.id == newLabel.id) {
                                            repeat = true
                                            return@forEach
                                        }
                                    }
                                    if (!repeat) {
                                        // After inserting, reaching maxLabelCount() + 1 items
                                        // removes the last item. For example, if maxLabelCount()
                                        // is 5 and the list grows to 6, item 5 is dropped.
                                        // Otherwise the last item is refreshed, and the list
                                        // scrolls to the end.
                                        listAdapter.loadData(listAdapter.itemCount - 1, newLabel)
                                        if (listAdapter.itemCount == AbsEditorActivity.maxLabelCount()
                                                + 1) {
                                            listAdapter.removeItem(listAdapter.itemCount - 1)
                                        } else {
                                            listAdapter.notifyItemChanged(listAdapter.itemCount - 1, listAdapter.itemCount)
                                        }

                                        recycle_labels.scrollToPosition(listAdapter.itemCount - 1)
                                    }
                                }
                            }
                        }
                    }
                    // Posted after any label handling, even when nothing changed, so the editor
                    // receives a click again once the label screen returns.
                    editor.post {
                        editor.performClick()
                    }
                }
                RequestCodes.Codes.atUser() -> {
                    data?.let {
                        val obj = it.getSerializableExtra(ExtraKeys.labelKey())
                        if (obj is UserInfo) {
                            // A missing user id becomes an empty string. The nickname gets a
                            // trailing space so typing continues after the mention.
                            editor.insertAt(MentionUser(obj.id ?: "", "${obj.nickname} "))
                        }
                    }
                }
                RequestCodes.Codes.htmlVideo() -> {
                    val obj = data?.getSerializableExtra("parseHtml")
                    if (obj is ParseHtmlVideoResponse) {
                        // A parsed HTML video result is inserted with the flag set to false.
                        addParsedVideo(obj, false)
                    }
                }
            }
        }
    }


    /**
     * Builds the upload payload from the editor's HTML and the videoFiles slots. Each non-null
     * slot is grouped by type: 0 goes to images, 2 to videos, 3 to audios, and every other type (1
     * included) to files. The slot index is kept as the attachment id. Lists are created only when
     * first needed, so types with no entries stay null. For example, types [0, 3, null, 5] give
     * images [0], audios [1] and files [3], with videos left null.
     */
    override fun initLayout() {
        val html = buildHtmlContent()

        val att = UploadAttachmentObject.Companion.Att()
        for (id in 0 until videoFiles.size) {
            videoFiles[id]?.also { it ->
                when (it.type) {
                    0 -> {
                        if (att.images == null) att.images = arrayListOf()
                        att.images!!.add(AttachmentImage(id, it))
                    }

                    2 -> {
                        if (att.videos == null) att.videos = arrayListOf()
                        att.videos!!.add(AttachmentVideo(id, it))
                    }

                    3 -> {
                        if (att.audios == null) att.audios = arrayListOf()
                        att.audios!!.add(AttachmentAudio(id, it))
                    }

                    else -> {
                        if (att.files == null) att.files = arrayListOf()
                        att.files!!.add(AttachmentFile(id, it))
                    }
                }
            }
        }

        // With no coterie identifier, no request is built or sent.
        coterie?.identifier?.let { identifier ->
            val req = UpdateSpaceRequest(identifier)
            req.AddObject(UploadSpaceDescModel(identifier, html, att))
            val builder = KoalaRequest.RequestBuilder()
            builder.setRequest(req)
            builder.setId("update_space")
            builder.setListener(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
                        // The loading state is cleared first so it ends on both success and
                        // failure. The request's identifier is kept to tag any error dialog.
                        override fun onResponse(response: Coterie?, request: UpdateSpaceRequest?, errorCode: Int, errorStr: String?) {
                            loading(false)
                            var error: String? = null
                            request?.let {
                                error = it.identifier
                            }

                            // On success the cached coterie's space is replaced with the response
                            // and persisted, if that coterie is cached. A refresh event for this
                            // identifier is posted and the screen closes.
                            response?.let { newSpace ->
                                ToastUtils.showSuccess(this@NewCoterieDescActivity, string(R.string.space_info_succeed))
                                val res = SingleCoterieCache.instance.getCoterie(identifier)
                                res?.let { detail ->
                                    detail.space = newSpace
                                    FeedCoterieCacheWriter.saveCoterieDetail(identifier, detail)
                                }
                                EventBus.getDefault().post(CoterieRefreshEvent(identifier))
                                finish()
                            }
                            // A null response shows the server's error text in a dialog, but only
                            // when that text is present.
                            if (response == null) {
                                errorStr?.let { err ->
                                    MyApp.instance.showDialog(err,
                                            identifier = error)
                                }
                            }
                        }
                    }).build().execute()

        }
    }

    /**
     * Opens the editor with the coterie passed under the coterie extra key, sliding up from the
     * bottom to match the exit animation in finish.
     */
    companion object {
        fun launch(activity: Activity, coterie: Coterie?) {
            activity.startActivity(Intent(activity, NewCoterieDescActivity::class.java)
                    .apply {
                        putExtra(ExtraKeys.coterieKey(), coterie)
                    })
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }
}
