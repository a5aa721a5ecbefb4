/*
 * Shows a preview of text, images or a file that another app shared, then forwards the same
 * content to ShareToXActivity, either with the chat flag set or cleared. With no session token,
 * the share is first saved as JSON in preferences, login is started, and this screen closes. After
 * login, launch reopens it with a flag that tells it to read that saved JSON instead of the
 * incoming intent. Once storage permissions are granted, onPageError wires the toolbar and buttons
 * and fills the fields showText, sharedText, imagePaths and filePaths. onPageStarted then picks
 * the text, single-image, image-grid or file layout from those fields.
 */
package com.renrorel.german.widget.share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import androidx.annotation.Keep
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.login.LoginActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.putBoolean
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.ItemSpaceDecoration
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.azure.Azure
import kotlinx.android.synthetic.main.activity_share.*
import java.io.File
import java.io.FileInputStream
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem

/**
 * Receives text, images or files shared from other apps and forwards them to chat or coterie.
 */
class ShareActivity : AppBaseActivity() {

    companion object {
        /**
         * Clears the pending-share flag so the saved share is used only once, then reopens this
         * screen with a boolean extra set to true; onPageError then reads the payload from
         * preferences.
         */
        fun launch(act: Activity) {
            // The same keyShareData key serves two purposes: it names the preference holding the
            // JSON here, and it names the intent extra below.
            MyApp.instance.putBoolean(AppConfig.CoterieUtils.keyPendingShare(), false)
            val intent = Intent(act, ShareActivity::class.java)
            intent.putExtra(AppConfig.CoterieUtils.keyShareData(), true)
            act.startActivity(intent)
        }

        /** Goes on with the share that waited for the login (the pending-share flag was set). */
        fun onPermissionGranted(act: Activity) = launch(act)

        private fun buildShareData(intent: Intent) {
            val action = intent.action
            val type = intent.type
            val data = ShareData()
            if (Intent.ACTION_SEND == action && type != null) {
                if ("text/plain" == type && intent.hasExtra(Intent.EXTRA_TEXT)) {
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)!!
                    data.text = sharedText
                } else if (type.startsWith("image/") &&
                    intent.hasExtra(Intent.EXTRA_STREAM)) {
                    val imageUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)!!
                    // Each content Uri is turned into a local file path by getAlbumPhotoPath, so
                    // only plain path strings go into the JSON.
                    data.images.add(MyApp.instance.getAlbumPhotoPath(imageUri))
                } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    val fileUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)!!
                    data.files.add(MyApp.instance.getAlbumPhotoPath(fileUri))
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
                if (type.startsWith("image/")) {
                    val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    if (imageUris != null)
                        for (imageUri in imageUris) {
                            data.images.add(MyApp.instance.getAlbumPhotoPath(imageUri))
                        }
                }
            }
            val shareDataString = AppConfig.CoterieUtils.gson().toJson(data)
            val sp = MyApp.instance
            sp.putString(AppConfig.CoterieUtils.keyShareData(), shareDataString)
        }

        /**
         * Returns null when the stored JSON is missing or cannot be parsed; the exception is
         * swallowed, and the caller finishes the activity in that case.
         */
        private fun readShareData(): ShareData? {
            var result: ShareData? = null
            try {
                result = AppConfig.CoterieUtils.gson().fromJson(
                    MyApp.instance.getString(
                        AppConfig.CoterieUtils.keyShareData(),
                        ""
                    ), ShareData::class.java
                )
            } catch (ignored: Exception) {
            }
            return result
        }
    }

    /**
     * These four fields are filled once in onPageError and then read by onPageStarted and by both
     * methods that forward to ShareToXActivity. showText decides whether sharedText or the path
     * lists are shown.
     */
    private var showText: Boolean = false
    private var sharedText = ""
    private val imagePaths = ArrayList<String>()
    private val filePaths = ArrayList<String>()

    @Keep
    private class ShareData {
        var text = ""
        val images = ArrayList<String>()
        val files = ArrayList<String>()
    }

    /**
     * The order of steps in the no-token branch matters: the pending flag and the JSON payload
     * must be stored before login starts, because this activity finishes right after and the
     * original intent is lost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        if (SessionStore.token == null) {
            this.putBoolean(AppConfig.CoterieUtils.keyPendingShare(), true)
            buildShareData(intent)
            LoginActivity.start(this)
            finish()
        } else {
            // All setup and the preview are deferred until both storage permissions are granted,
            // since the preview reads files from disk; if either is denied, the screen stays
            // unconfigured.
            Azure(this).permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe {
                // it == true 所有权限都已被授予
                if (it) {
                    onPageError()
                }
            }.request()
        }
    }

    /**
     * Sets up the toolbar and the two share buttons, loads content from preferences or from the
     * intent, and finally builds the preview.
     */
    private fun onPageError() {
        this.toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back)
        this.toolbar.setNavigationOnClickListener { finish() }
        this.midTitle.text = string(this, R.string.app_name)

        this.midTitle.setTextColor(color(this, 
            R.color.colorTitleTextLevel1
        ))
        this.appbar.setBackgroundColor(color(this, 
            R.color.color_FFFFFF
        ))
        // share_to_chat forwards with the chat flag true; share_to_coterie forwards with it false.
        this.share_to_chat.setOnClickListener { onPageFinished() }
        this.share_to_coterie.setOnClickListener { clearFloatAudio() }

        // A true extra means the activity was reopened by launch after login, so the payload comes
        // from preferences rather than from this intent's action and type.
        if (intent.getBooleanExtra(AppConfig.CoterieUtils.keyShareData(), false)) {
            val data = readShareData() ?: return finish()
            // Only one kind is kept, in the order text, then images, then files; the chat button
            // is hidden only for files. If all three are empty, nothing is set, so showText stays
            // false with no images and onPageStarted takes the file branch with an empty list.
            if (data.text.isNotEmpty()) {
                showText = true
                sharedText = data.text
            } else if (data.images.isNotEmpty()) {
                showText = false
                imagePaths.addAll(data.images)
            } else if (data.files.isNotEmpty()) {
                showText = false
                this.share_to_chat.visibility = View.GONE
                filePaths.addAll(data.files)
            }
        } else {
            val action = intent.action
            val type = intent.type
            if (Intent.ACTION_SEND == action && type != null) {
                if ("text/plain" == type && intent.hasExtra(Intent.EXTRA_TEXT)) {
                    showText = true
                    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)!!
                } else if (type.startsWith("image/") &&
                    intent.hasExtra(Intent.EXTRA_STREAM)) {
                    showText = false
                    val imageUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)!!
                    imagePaths.add(this.getAlbumPhotoPath(imageUri))
                } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    this.share_to_chat.visibility = View.GONE
                    showText = false
                    val fileUri = (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)!!
                    filePaths.add(this.getAlbumPhotoPath(fileUri))
                }
            } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
                if (type.startsWith("image/")) {
                    showText = false
                    val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    if (imageUris != null)
                        for (imageUri in imageUris) {
                            imagePaths.add(this.getAlbumPhotoPath(imageUri))
                        }
                }
            }
        }

        // This must run after the fields above are filled, since it only reads them.
        onPageStarted()
    }

    /**
     * When ShareToXActivity returns RESULT_OK for the share request code, this screen passes
     * RESULT_OK back and closes, so the whole share flow ends together.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCodes.Codes.shareRequestCode() && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Bounds for a single image. The maximum width is the display width minus 44dp, matching the
     * two 22dp margins used below, and the height is capped at 331dp. For example, at density 3 on
     * a 1080px display, the width is 1080−132=948, the height is 993, and maxWh≈0.955.
     */
    private fun onPageStarted() {
        val imageMaxWidth = resources.displayMetrics.widthPixels - dp2px(this, 44f)
        val imageMaxHeight = dp2px(this, 331f)
        val maxWh = imageMaxWidth.toFloat() / imageMaxHeight
        if (showText) {
            if (this.image_view.visibility != View.GONE) this.image_view.visibility = View.GONE
            if (this.recycler_view.visibility != View.GONE) this.recycler_view.visibility = View.GONE
            if (this.fileContainer.visibility != View.VISIBLE) this.fileContainer.visibility = View.GONE
            if (this.text_view.visibility != View.VISIBLE) this.text_view.visibility = View.VISIBLE
            // ScrollingMovementMethod lets long shared text scroll inside text_view instead of
            // being cut off.
            this.text_view.movementMethod = ScrollingMovementMethod.getInstance()
            this.text_view.text = RichTextConverter.linkifyUrls(sharedText)
        } else {
            if (this.text_view.visibility != View.GONE) this.text_view.visibility = View.GONE
            // With no images, the file branch runs; within it, the return statements exit
            // onPageStarted itself, because forEach is inline, so a missing or oversized file
            // stops the preview early.
            if (imagePaths.isEmpty()) {
                if (this.recycler_view.visibility != View.GONE) this.recycler_view.visibility = View.GONE
                if (this.image_view.visibility != View.GONE) this.image_view.visibility = View.GONE
                if (this.fileContainer.visibility != View.VISIBLE) this.fileContainer.visibility = View.VISIBLE
                var fileExtensionColor = R.color.color_unknwon
                var isUnknown = false
                // All previews are written into the same file_icon_text, file_title and file_desc
                // views, so with several paths the last one processed is what stays on screen.
                filePaths.forEach {
                    val data = FileData()
                    val file = File(it)
                    if (!file.exists()) {
                        ToastUtils.show(this, string(this, R.string.file_not_found))
                        return
                    }

                    // fall back to File.length() when the channel size can't be read
                    var fis: FileInputStream? = null
                    // The size comes from the stream's channel, and File.length() is used if
                    // opening or reading fails. The stream is always closed in the finally block,
                    // and errors from close are ignored.
                    val size =
                        try {
                            fis = FileInputStream(file)
                            fis.channel.size()
                        } catch (e: Exception) {
                            file.length()
                        } finally {
                            try {
                                fis?.close()
                            } catch (e: Exception) {
                            }
                        }
                    // A file larger than AbsEditorActivity.maxUploadFileSize() produces a toast
                    // and ends the preview, but filePaths is left unchanged.
                    if (size > AbsEditorActivity.maxUploadFileSize()) {
                        ToastUtils.show(this, string(this, 
                            R.string.limit_file_upload_size
                        ))
                        return
                    }
                    data.desc = EditorFileUtils.formatFileSize(size)
                    data.fileSize = size
                    // Removes the directory, then the last extension. For example,
                    // "/sdcard/docs/report.final.pdf" gives the name "report.final", and the next
                    // step gives the extension ".pdf". The title later joins them back into
                    // "report.final.pdf".
                    var fileName = if (it.indexOf("/") != -1) {
                            it.substring(it.lastIndexOf("/") + 1, it.length)
                        } else {
                            it
                        }
                    fileName = if (fileName.indexOf(".") != -1) {
                            fileName.substring(0, fileName.lastIndexOf("."))
                        } else {
                            fileName
                        }
                    data.fileName = fileName
                    // The extension is searched for in the whole path, not in the trimmed name;
                    // with no dot anywhere, it becomes the literal "unknown".
                    data.fileExtension = if (it.indexOf(".") != -1) {
                            it.substring(it.lastIndexOf("."), it.length)
                        } else {
                            "unknown"
                        }
                    val fileType = data.fileType
                    // fileType comes from FileData, from the extension just set, and picks the
                    // icon background; any value not listed gets the unknown icon, and its text
                    // label is skipped below.
                    when (fileType) {
                        "PDF" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_pdf)
                        }
                        "XLS", "XLSX" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_xls)
                        }
                        "PPT", "PPTX" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_ppt)
                        }
                        "DOC", "DOCX" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_doc)
                        }
                        "TXT" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_txt)
                        }
                        "EPUB" -> {
                            file_icon_text.background = getSvgDrawable(this, R.drawable.svg_file_epub)
                        }
                        else -> {
                            val unknownDrawable = getSvgDrawable(this, R.drawable.svg_file_unknown)
                            file_icon_text.background = unknownDrawable
                            isUnknown = true
                        }
                    }
                    fileExtensionColor = R.color.white_card_bg

                    if (!isUnknown) {
                        // For known types, the type string is printed over the icon; unknown types
                        // show only the icon drawable.
                        file_icon_text.text =
                            if (TextUtils.isEmpty(data.fileExtension)) "" else data.fileType
                    }
                    file_title.text =
                        if (TextUtils.isEmpty(data.fileName)) "" else data.fileName + data.fileExtension
                    file_desc.text =
                        if (TextUtils.isEmpty(data.desc)) "" else data.desc
                    file_icon_text.setTextColor(MyApp.instance.color(
                        R.color.white_card_bg
                    ))
                }
                file_icon_text.setTextColor(MyApp.instance.color(fileExtensionColor))
            } else if (imagePaths.size == 1) {
                if (this.recycler_view.visibility != View.GONE) this.recycler_view.visibility = View.GONE
                if (this.fileContainer.visibility != View.GONE) this.fileContainer.visibility = View.GONE
                if (this.image_view.visibility != View.VISIBLE) this.image_view.visibility = View.VISIBLE

                // Decodes only the bounds (inJustDecodeBounds), so the width and height are read
                // without loading the pixels. That gives the aspect ratio wh, used to choose
                // between width-limited and height-limited sizing.
                val filePath = imagePaths[0]
                val bitmapOptions = BitmapFactory.Options()
                bitmapOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filePath, bitmapOptions)
                val wh = bitmapOptions.outWidth.toFloat() / bitmapOptions.outHeight
                // An image wider than the box's ratio fills the width, and its height is set to
                // width/wh. For example, a 2000×1000 image (wh=2.0) on a 948px-wide area gives a
                // height of 474.
                if (wh > maxWh) {
                    val margin = dp2px(this, 22f)
                    val screenWidth = getScreenWidth(this) - margin * 2
                    val imageViewH = (screenWidth / wh).toInt()
                    val layoutParams = this.image_view.layoutParams
                    layoutParams.height = imageViewH
                    this.image_view.layoutParams = layoutParams
                    Glide.with(this).load(filePath).apply(
                        GlideOptions.getPlaceholderOptions()
                    ).into(this.image_view)
                } else {
                    // An image taller than the box's ratio is fixed at imageMaxHeight, and Glide
                    // decodes it at height×wh. For example, a 1000×2000 image (wh=0.5) with a
                    // height of 993 is decoded at 496×993.
                    val layoutParams = this.image_view.layoutParams
                    layoutParams.height = imageMaxHeight
                    this.image_view.layoutParams = layoutParams
                    Glide.with(this).load(filePath).apply(
                        GlideOptions.getPlaceholderOptions()
                            .override((imageMaxHeight * wh).toInt(), imageMaxHeight)
                    ).into(this.image_view)
                }
            } else if (imagePaths.size > 1) {
                if (this.image_view.visibility != View.GONE) this.image_view.visibility = View.GONE
                if (this.recycler_view.visibility != View.VISIBLE) this.recycler_view.visibility = View.VISIBLE
                if (this.fileContainer.visibility != View.GONE) this.fileContainer.visibility = View.GONE
                // Several images go into a 3-column grid with 6dp spacing. Plain path strings and
                // ShareImageInfo items are registered as separate view holders, so each item type
                // gets its own layout.
                val adapter = MoreAdapter()
                this.recycler_view.adapter = adapter
                this.recycler_view.layoutManager =
                    GridLayoutManager(this, 3)
                this.recycler_view.addItemDecoration(ItemSpaceDecoration(dp2px(this, 6f), 3))
                adapter.register(RegisterItem(R.layout.layout_share_image, ShareUrlViewHolder::class.java))
                adapter.register(
                    RegisterItem(
                        R.layout.layout_share_image_more,
                        ShareImageViewHolder::class.java
                    )
                )
                // At most nine cells are shown. For example, with 12 images, indices 0 to 7 are
                // added as plain paths, and index 8 becomes ShareImageInfo(path, 12), which
                // carries the total count. Empty paths are skipped, so fewer cells can appear.
                var maxIndex = imagePaths.size
                if (maxIndex >= 9) maxIndex = 9
                for (i in 0 until maxIndex) {
                    val url = imagePaths[i]
                    if (TextUtils.isEmpty(url)) continue
                    if (i == 8) {
                        adapter.list.add(ShareImageInfo(url, imagePaths.size))
                    } else {
                        adapter.list.add(url)
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Sends the current preview state to ShareToXActivity with the chat flag true. The result
     * returns through onActivityResult, which finishes this screen on success.
     */
    private fun onPageFinished() {
        val intent = Intent(this, ShareToXActivity::class.java)
        intent.putExtra(KeyConstants.keys.keyShareToChat(), true)
        intent.putExtra(KeyConstants.keys.keyIsText(), showText)
        intent.putExtra(KeyConstants.keys.keyShareText(), sharedText)
        intent.putExtra(KeyConstants.keys.keyShareImages(), imagePaths)
        intent.putExtra(KeyConstants.keys.keyShareFiles(), filePaths)

        startActivityForResult(intent, RequestCodes.Codes.shareRequestCode())
        overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
    }

    /**
     * Identical to onPageFinished except that the chat flag is false; both use the same request
     * code and transition animation.
     */
    private fun clearFloatAudio() {
        val intent = Intent()
        intent.setClass(this, ShareToXActivity::class.java)
        intent.putExtra(KeyConstants.keys.keyShareToChat(), false)
        intent.putExtra(KeyConstants.keys.keyIsText(), showText)
        intent.putExtra(KeyConstants.keys.keyShareText(), sharedText)
        intent.putExtra(KeyConstants.keys.keyShareImages(), imagePaths)
        intent.putExtra(KeyConstants.keys.keyShareFiles(), filePaths)

        startActivityForResult(intent, RequestCodes.Codes.shareRequestCode())
        overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
    }
}
