/*
 * Hosts a rich-text editor for live-post content: it loads an existing document from a JSON array
 * in the "EDIT" extra, lets the user add images, videos, labels and @mentions, and hands the
 * edited content back as a JSON array in the "editor_result" result extra. onCreate wires the
 * title bar and editor menu, refreshes the publish button, then fills the editor from the JSON.
 * onActivityResult feeds picker, camera, label and mention results back into the editor and the
 * label row. JsonItem, JsonText and JsonImg describe the wire format in both directions, each item
 * carrying a type tag ("img" or "text") and a data object. The 8000-character limit is checked
 * both while typing and when serializing.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility2 as setVisibleOrInvisible
import com.renrorel.german.model.Label
import com.renrorel.german.ui.common.photopicker.PhotoPickerRequestCodes
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.ui.editor.main.EditorAtInfo
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import java.io.File
import java.io.Serializable

class EditorCreateLiveActivity : AbsEditorActivity(), KodeinAware {
    /**
     * Supplies the "identifier" string to Kodein injection; the singleton binding reads coterie
     * once, on first request, and falls back to an empty string when coterie is null.
     */
    override val kodein = Kodein {
        bind<String>("identifier") with singleton {
            coterie?.identifier ?: ""
        }
    }

    /**
     * openGallery sets up the editor's listeners and hint before loadContentFromJson fills it, and
     * the count written after loading replaces the one set by updatePublishButton. A missing
     * "EDIT" extra throws at the !! before any content is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        // Configures the toolbar for a "finish" action and reads editMode from the intent. This
        // must happen before updatePublishButton, which checks editMode.
        dismissAllDialogs()
        openGallery()
        showMenuDialogs()
        updatePublishButton()
        // 加JSON
        loadContentFromJson(intent.getStringExtra("EDIT")!!)
    }


    /**
     * Both keyboard callbacks are empty overrides without super calls, so showing or hiding the
     * soft keyboard changes nothing on this screen.
     */
    override fun onKeyboardHidden() {
    }

    override fun onKeyboardShown(height: Int) {
    }

    private fun dismissAllDialogs() {
        publish.text = string(R.string.finish)
        editor_title.text = intent.getStringExtra(KeyConstants.ExtraKeys.titleKey())
        // The size is given in pixels from dp2px(17f), so the title stays 17dp on any screen
        // density.
        editor_title?.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(17f).toFloat())
        identifier.visibility = View.GONE
        // Defaults to false when the extra is absent; in edit mode updatePublishButton leaves the
        // publish button enabled even when the editor is empty.
        editMode = intent.getBooleanExtra(KeyConstants.ExtraKeys.editModeKey(), false)
        publish.setOnClickListener(publishClickListener)
        cancel.setOnClickListener(cancelClickListener)
    }

    /**
     * Set once the 8000-character toast has been shown from updatePublishButton; nothing here
     * resets it, so the warning appears at most once per activity instance.
     */
    private var maxTextWarned = false

    /** The label row's adapter (the base's labelAdapter). */
    private val labelsAdapter get() = labelAdapter
    /**
     * Image and video picker results are handled whatever the result code, as long as data carries
     * the list; every other request returns early unless the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PhotoPickerRequestCodes.pickImages() -> {
                if (data != null) {
                    val images = data.getSerializableExtra(
                        PhotoPickerRequestCodes.imagesKey()
                    ) as ArrayList<String>?
                    if (images != null) {
                        // Each picked path is added in list order through the base addImage.
                        for (image in images) {
                            addImage(image)
                        }
                    }
                }
            }
            PhotoPickerRequestCodes.pickVideos() -> {
                if (data != null) {
                    val videos = data.getSerializableExtra(
                        PhotoPickerRequestCodes.videosKey()
                    ) as ArrayList<VideoBean>?
                    if (videos != null) {
                        for (video in videos) {
                            addVideo(video)
                        }
                    }
                }

            }
            else -> {
                if (resultCode != RESULT_OK) return
                when (requestCode) {
                    RequestCodes.camera() -> {
                        // The capture file sits in the external image directory under the name
                        // from getPhotoFileName, so the path is rebuilt from that name rather than
                        // read from data; a null name throws at the !!.
                        val file = File(getExternalImgDir(this), getPhotoFileName()!!)
                        val imagePath = file.absolutePath
                        if (imagePath.isNullOrEmpty()) return
                        addImage(imagePath)
                    }

                    RequestCodes.album() -> {
                        if (data != null) {
                            val uri = data.data
                            // A null uri throws at the !!, and an empty resolved path adds
                            // nothing; album results go through addFileFromPath, not addImage.
                            val imagePath = this.getAlbumPhotoPath(uri!!)
                            if (imagePath.isNullOrEmpty()) return
                            addFileFromPath(imagePath)
                        }
                    }
                    // The label screen returns one Label plus a delete flag: with the flag set the
                    // label is removed from the row, otherwise it is inserted. While there is
                    // room, the row keeps an AddLabelModel placeholder as its last item.
                    RequestCodes.selectLabel() -> {
                        if (data != null) {
                            val isDelete = data.getBooleanExtra(KeyConstants.ExtraKeys.deleteKey(), false)
                            val deletedTag = data.getSerializableExtra(KeyConstants.ExtraKeys.dataKey())
                            if (deletedTag is Label) {
                                if (isDelete) {
                                    // Labels are matched by id; only the first match is removed,
                                    // after which the loop stops.
                                    for (pos in 0 until labelsAdapter.getItems().size) {
                                        val item = labelsAdapter.getItems()[pos]
                                        if (item is Label) {
                                            if (item.id == deletedTag.id) {
                                                labelsAdapter.removeItem(pos)
                                                val lastViewLabel = labelsAdapter.getItem(labelsAdapter.itemCount - 1)
                                                // After removal, a placeholder is appended only if
                                                // the row holds fewer than 5 items and does not
                                                // already end with one; e.g. a row of 5 labels with
                                                // no placeholder drops to 4 and gains a placeholder
                                                // at index 4. Otherwise the last item is refreshed,
                                                // with the item count passed as the payload.
                                                if (labelsAdapter.itemCount < 5 && lastViewLabel !is AddLabelModel) {
                                                    labelsAdapter.addItem(AddLabelModel(labelsAdapter.itemCount))
                                                } else {
                                                    labelsAdapter.notifyItemChanged(
                                                        labelsAdapter.itemCount - 1,
                                                        labelsAdapter.itemCount
                                                    )
                                                }
                                                break
                                            }
                                        }
                                    }
                                } else {
                                    // The new label goes in at itemCount - 1, just before the
                                    // trailing placeholder. If that makes the row MAX_TAG_SIZE + 1
                                    // items long, the last item is removed, so this path leaves at
                                    // most MAX_TAG_SIZE items.
                                    if (labelsAdapter.itemCount <= MAX_TAG_SIZE) {
                                        // 已选过的标签不再添加
                                        var alreadyAdded = false
                                        // A label already in the row, matched by id, is ignored,
                                        // so the same label cannot appear twice.
                                        for (viewLabel in labelsAdapter.getItems()) {
                                            if (viewLabel is Label) {
                                                if (viewLabel.id == deletedTag.id) {
                                                    alreadyAdded = true
                                                    break
                                                }
                                            }
                                        }
                                        if (!alreadyAdded) {
                                            labelsAdapter.insertItem(labelsAdapter.itemCount - 1, deletedTag)
                                            if (labelsAdapter.itemCount == AbsEditorActivity.MAX_TAG_SIZE + 1) {
                                                labelsAdapter.removeItem(labelsAdapter.itemCount - 1)
                                            } else {
                                                labelsAdapter.notifyItemChanged(
                                                    labelsAdapter.itemCount - 1,
                                                    labelsAdapter.itemCount
                                                )
                                            }
                                            recycle_labels.scrollToPosition(labelsAdapter.itemCount - 1)
                                        }
                                    }
                                }
                            }
                        }
                        // Runs for every label result, even one without data; posting defers the
                        // click on the editor until the queued main-thread work has run.
                        editor.post {
                            editor.performClick()
                        }
                    }
                    RequestCodes.atUser() -> {
                        if (data == null) return
                        val userInfo = data.getSerializableExtra(KeyConstants.ExtraKeys.dataKey())
                        if (userInfo is UserInfo) {
                            // The mention name ends with a space, which separates it from text
                            // typed afterwards; a null user id becomes an empty string.
                            editor.insertAt(
                                EditorAtInfo(
                                    userId = userInfo.id ?: "",
                                    userName = "${userInfo.nickname} "
                                )
                            )
                        }
                    }
                }
            }
        }

    }

    /**
     * 把传进来的JSON文本解析
     */
    private fun loadContentFromJson(json: String) {
        "收到的JSON = $json".logErrorDefaultTag()
        // Expects a JSON array of {type, data} objects. Any exception, a non-array input included,
        // is caught and dropped, so a failure partway through leaves the items added before it in
        // the editor.
        try {
            val jsonArray = JsonParser().parse(json).asJsonArray
            val dataList = jsonArray.map {
                Gson().fromJson<JsonItem>(
                    it,
                    JsonItem::class.java
                )
            }
            // An empty array returns before clearContent, so the editor keeps what it had; a
            // non-empty array replaces it.
            if (dataList.isEmpty()) {
                return
            } else {
                editor.clearContent()
            }
            // Items whose type is neither "img" nor "text" are skipped.
            for (item in dataList) {
                when (item.type) {
                    "img" -> {
                        // The image is added as existing content (isNew = false) from its url,
                        // width and height, without taking focus.
                        val img = Gson().fromJson(item.data, JsonImg::class.java)
                        val fileData = FileData()
                        fileData.width = img.width
                        fileData.height = img.height
                        fileData.fileUrl = img.url
                        editor.addImage(
                            data = fileData,
                            focus = false,
                            saveHtml = true,
                            isNew = false
                        )
                    }
                    "text" -> {
                        val txt = Gson().fromJson(item.data, JsonText::class.java)
                        // Text is trimmed and then split on newlines, each line becoming its own
                        // text block; e.g. data {"text":" a\nb "} gives two blocks, "a" and "b".
                        for (str in txt.text.trim().split("\n")) {
                            editor.addText(
                                content = str,
                                disableAutoFocus = true
                            )
                        }
                    }
                }
            }
            // Shows the character count of the loaded content.
            textCount.text = editor.getCharactersCount().toString()
        } catch (e: Exception) {
        }

    }

    /**
     * Back shows an AskDialog and only its confirm action calls super.onBackPressed and leaves the
     * screen; the cancel button also routes through here.
     */
    override fun onBackPressed() {
        supportFragmentManager.let {
            val askDialog = AskDialog.newInstance()
            askDialog.title = string(R.string.exit_edit)
            askDialog.cancelText = string(R.string.re_edit)
            askDialog.sureClick(string(R.string.exit)) {
                super.onBackPressed()
            }
            askDialog.show(it, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Serializes the editor's views, in the order getAllViews returns them, into JsonItem entries
     * and returns the JSON string under "editor_result" with RESULT_OK, then finishes.
     */
    override fun initLayout() {
        loading(false)
        // Content over 8000 characters is refused with a toast, and the activity stays open.
        // Exactly 8000 is still accepted here, even though updatePublishButton already warns at 8000 or
        // more.
        if (editor.getCharactersCount() > 8000) {
            ToastUtils.show(string(R.string.max_text_size))
            return
        }
        val allContents = ArrayList<JsonItem>()
        for (view in editor.getAllViews()) {
            // Each image view becomes one "img" item; a missing fileUrl is written as an empty
            // string.
            if (view is KoalaImageView) {
                val imgString = JsonImg(
                    url = view.fileData.fileUrl.orEmpty(),
                    width = view.fileData.width,
                    height = view.fileData.height
                )
                allContents.add(
                    JsonItem(
                        type = "img",
                        data = Gson().toJsonTree(imgString) as JsonObject
                    )
                )
                "imgString = $imgString".logErrorDefaultTag()
            } else if (view is KoalaEditTextView) {
                // Empty text blocks are skipped only while nothing has been collected yet, so
                // leading blanks are dropped but blanks after content are kept. Each line of a
                // block becomes its own "text" item; e.g. views [empty text, image, "a\nb"] give
                // [img, text "a", text "b"].
                if (allContents.isNotEmpty() || view.content.isNotEmpty()) {
                    for (split in view.content.split("\n")) {
                        val txtString = JsonText(text = split)
                        allContents.add(
                            JsonItem(
                                type = "text",
                                data = Gson().toJsonTree(txtString) as JsonObject
                            )
                        )
                        "txtString = $txtString".logErrorDefaultTag()
                    }
                }
            }

        }
        loading(false)
        // Gson writes the list as a JSON array of {type, data} objects, the same shape
        // loadContentFromJson reads.
        val json = Gson().toJson(allContents)
        "发布出去的JSON = $json".logErrorDefaultTag()
        val intent = Intent().apply {
            this.putExtra("editor_result", json)
        }
        this.setResult(RESULT_OK, intent)
        this.finish()
    }

    /**
     * Sets up the editor menu bar and editor callbacks: hides the tips and font menu, shows the
     * character counter, gives the menu buttons their icons and attaches listeners from the base
     * class to each container and to the editor.
     */
    private fun openGallery() {
        tips.setVisible(false)
        font_menu.setVisible(false)
        font_icon_container.setVisible(false)
        textCountLayout.setVisible(true)
        video_contain.setVisibleOrInvisible(false)
        file_container.setVisibleOrInvisible(false)
        link_container.setVisibleOrInvisible(false)
        more_container.setVisibleOrInvisible(false)
        audio_contain.setVisibleOrInvisible(false)

        image.background = getSvgDrawable(R.drawable.svg_font_image)
        video.background = getSvgDrawable( R.drawable.svg_font_video)
        score_audio.background = getSvgDrawable( R.drawable.svg_font_audio)
        file.background = getSvgDrawable(R.drawable.svg_file)
        link.background = getSvgDrawable( R.drawable.svg_editor_link)

        // Whatever the call above did to more_container, it ends up GONE and takes no layout
        // space.
        more_container.visibility = View.GONE

        menu_cover.setOnClickListener(redoListener)
        font_icon_container.setOnClickListener(clearFormatListener)

        // Moves the font menu one screen width to the right, off screen.
        font_menu.translationX = this.getScreenWidth().toFloat()
        image_container.setOnClickListener(imageListener)
        video_contain.setOnClickListener(underlineListener)
        file_container.setOnClickListener(boldListener)
        link_container.setOnClickListener(videoListener)
        more_container.setOnClickListener(undoListener)
        h1_container.setOnClickListener(headingListener)
        h2_container.setOnClickListener(headingListener)
        gravity_container.setOnClickListener(gravityListener)
        bold_container.setOnClickListener(boldStyleListener)
        block_quote_container.setOnClickListener(quoteListener)
        paragraph_container.setOnClickListener(paragraphListener)
        editor.setOnEditTextChangedListener(richEditorCallback)
        editor.setOnNewContentListener(richEditorListener)
        editor.showHint(false)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        editor.setHint(string(R.string.input_editor_live))
        // Focuses the most recently focused edit block, if the editor has one.
        editor.recentFocusEdit?.requestEditFocus(true)
    }

    /**
     * The counter and the one-time warning update at once; the hint and publish-button state are
     * set in a posted block, so they read the editor after pending main-thread work has run.
     */
    override fun updatePublishButton() {
        super.updatePublishButton()
        val textCount = editor.getCharactersCount()
        "textCount = $textCount".logErrorDefaultTag()
        this@EditorCreateLiveActivity.textCount.text = textCount.toString()
        if (textCount >= 8000 && !maxTextWarned) {
            ToastUtils.show(string(R.string.max_text_size))
            maxTextWarned = true
        }
        editor.post {
            // isDirty is true when the editor's desc is empty; then the hint shows and publish is
            // enabled only by a positive editScore.
            isDirty = editor.desc.isEmpty()
            if (isDirty) {
                editor.showHint()
                val editScore = editor.editScore
                // editScore is compared as a string, so the test is lexicographic: "5" and "10"
                // sort after "0" and enable publish, while "0" and "-1" do not.
                if (editScore != null && editScore.compareTo("0") > 0) {
                    publish.isEnabled = true
                    publish?.setTextColor(color(R.color.colorTitleTextLevel1))
                } else {
                    // Outside edit mode an empty editor disables and greys publish; in edit mode a
                    // button that is already enabled stays enabled.
                    if (publish.isEnabled && !editMode) {
                        publish.isEnabled = false
                        publish?.setTextColor(color(R.color.color_C3C3C3))
                    }
                }
            } else {
                editor.hideHint()
                if (!publish.isEnabled) {
                    publish.isEnabled = true
                    publish?.setTextColor(color(R.color.colorTitleTextLevel1))
                }
            }
        }

    }

    /**
     * While isEditing is set, a tap leaves order mode and restores the editor chrome instead of
     * publishing; otherwise startUpload runs in lifecycleScope, which cancels it if the activity
     * is destroyed.
     */
    private inner class PublishClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (isEditing) {
                setEditorChromeVisibility(View.VISIBLE)
                exitOrderMode()
                publish.text = string(R.string.finish)
            } else {
                lifecycleScope.launch {
                    startUpload()
                }
            }
        }
    }

    /**
     * Both listeners are created while the activity is constructed, before dismissAllDialogs
     * attaches them in onCreate.
     */
    private val publishClickListener = PublishClickListener()
    /**
     * Shares the publish button's editing branch; outside editing it goes through onBackPressed,
     * so leaving still asks for confirmation.
     */
    private val cancelClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (isEditing) {
                setEditorChromeVisibility(View.VISIBLE)
                exitOrderMode()
                publish.text = string(R.string.finish)
            } else {
                onBackPressed()
            }
        }

    }

    // 编辑状态
    var editMode = false
        /**
         * Readable from outside but written only inside this activity, from the intent in
         * dismissAllDialogs.
         */
        private set


    companion object {
        /**
         * One entry of the content array: type decides how data is read, "img" as JsonImg and
         * "text" as JsonText. equals compares both fields, so two items with the same type and
         * equal JSON trees are equal.
         */
        class JsonItem(val type: String, val data: JsonObject) : Serializable {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is JsonItem) return false

                if (type != other.type) return false
                if (data != other.data) return false

                return true
            }

            /**
             * Combines the field hashes with a 31 multiplier: type.hashCode() * 31 +
             * data.hashCode().
             */
            override fun hashCode(): Int {
                var result = type.hashCode()
                result = 31 * result + data.hashCode()
                return result
            }

            override fun toString(): String {
                return "JsonItem(type=$type, data=$data)"
            }
        }

        /**
         * Common Serializable base for the payloads stored in JsonItem.data.
         */
        abstract class JsonData : Serializable
        /**
         * Payload for one line of text; equality and hash use text alone.
         */
        class JsonText(val text: String) : JsonData() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is JsonText) return false

                if (text != other.text) return false

                return true
            }

            override fun hashCode(): Int {
                return text.hashCode()
            }

            override fun toString(): String {
                return "JsonText(text=$text)"
            }
        }

        /**
         * Image payload carrying the url, width and height copied to and from FileData.
         */
        class JsonImg(val url: String, val width: Int, val height: Int) : JsonData() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is JsonImg) return false

                if (url != other.url) return false
                if (width != other.width) return false
                if (height != other.height) return false

                return true
            }

            /**
             * Folds each field in turn: with url hash u, width w and height h the result is (u *
             * 31 + w) * 31 + h.
             */
            override fun hashCode(): Int {
                var result = url.hashCode()
                result = 31 * result + width
                result = 31 * result + height
                return result
            }

            override fun toString(): String {
                return "JsonImg(url=$url, width=$width, height=$height)"
            }
        }
    }
}
