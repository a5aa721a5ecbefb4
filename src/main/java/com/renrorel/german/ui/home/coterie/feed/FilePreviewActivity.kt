/*
 * Shows one attachment's icon, type label, name and size, then, once storage permissions are
 * granted, asks a view model for the file's download URL. It then either offers to open an already
 * saved copy or downloads the file while showing progress. onCreate reads the attachment and
 * identifier from the intent. Assigning identifier runs IdentifierObserver, which fills coterie
 * from SingleCoterieCache, and clearFloatAudio then reads that coterie's theme colour, so
 * identifier must be set first. getFileUrl's callbacks lead to showFile, which either wires up the
 * preview button or calls downloadFile; localFileFor picks the on-disk path for both.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.network.viewmodel.TopicViewModel as TopicOperationViewModel
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.FileIconColors
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.werb.azure.Azure
import java.io.File
import java.io.IOException
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.Okio

class FilePreviewActivity : AppBaseActivity() {

    /**
     * Set only by IdentifierObserver when identifier is assigned. It stays null when the cache has
     * no entry, and the preview button then keeps its layout background.
     */
    private var coterie: Coterie? = null
    /**
     * Used only for attachments that have no subject but do have a topicId.
     */
    private val topicOperationViewModel by lazy {
        ViewModelProviders.of(this, TopicOperationViewModel.Factory())
            .get(TopicOperationViewModel::class.java)
    }
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }
    /**
     * onCreate assigns this first. The cast throws if the extra is missing or is of another type.
     */
    private lateinit var fileAttachment: AttachmentFile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_preview)
        fileAttachment =
            intent.getSerializableExtra(Param.ATTACHMENT_FILE) as AttachmentFile
        // This assignment runs IdentifierObserver.afterChange, so coterie is looked up before
        // clearFloatAudio reads its theme colour.
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        clearFloatAudio()
        // The generic file shape is tinted with SRC_IN, which keeps the shape's alpha but replaces
        // its colour with the one chosen for this file type.
        val fileIcon: Drawable =
            this.shapeDrawable(
                R.drawable.widget_view_feed_file
            )
        val fileType = FileData.getFileType(fileAttachment.filename)
        fileIcon.setColorFilter(
            this.color(
                FileIconColors.getColorRes(fileType)
            ),
            PorterDuff.Mode.SRC_IN
        )
        findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.file).background =
            fileIcon
        val fileType2 = FileData.getFileType(fileAttachment.filename)
        // "?" is the type FileData gives a name it does not recognise. In that case a generic icon
        // replaces the text label.
        if (fileType2 == "?") {
            findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.default_file)
                .visibility = View.VISIBLE
            findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.type).visibility =
                View.GONE
        } else {
            findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.default_file)
                .visibility = View.GONE
            findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.type).visibility =
                View.VISIBLE
            findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.type).text =
                fileType2
        }

        findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.fileName).text =
            fileAttachment.filename
        findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.fileSize).text =
            EditorFileUtils.formatFileSize(fileAttachment.filesize)
        // The file is fetched only if both storage permissions are granted; a refusal closes the
        // screen.
        Azure(this).permissions(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        ).subscribe { permission ->
            if (permission) {
                getFileUrl(fileAttachment)
            } else {
                this@FilePreviewActivity.finish()
            }
        }.request()
    }

    /**
     * A subject takes precedence, and topicId is consulted only when subject is null. If both are
     * null, nothing is requested and the screen shows neither a preview button nor a progress bar.
     * Each callback hands showFile a fresh AttachmentFile, whose url decides what happens next.
     */
    private fun getFileUrl(file: AttachmentFile) {
        file.subject?.let {
            punchViewModel.getSubjectFile(
                identifier,
                it.activityId,
                it.id,
                file.index.toString()
            ) {
                showFile(it)
            }
        } ?: file.topicId?.let {
            topicOperationViewModel.loadTopicFile(identifier, it, file.index) {
                showFile(it)
            }
        }
    }


    /**
     * Does nothing when url is null. A null local path from localFileFor gives an error toast
     * instead of a download.
     */
    private fun showFile(file: AttachmentFile) {
        file.url?.let {
            val localFile = localFileFor(file)
            if (localFile == null) {
                ToastUtils.show(
                    this@FilePreviewActivity, this@FilePreviewActivity.string(
                        R.string.download_error
                    )
                )
                return@let
            }
            // Any existing file with this name in the target directory counts as already
            // downloaded; its size is not compared.
            if (localFile.exists()) {
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.preview).visibility =
                    View.VISIBLE
                findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.preview).setOnClickListener {
                    AudioFileSaver.openFile(localFile, this@FilePreviewActivity)
                }
            } else {
                findViewById<ProgressBar>(R.id.to_progress_bar).visibility = View.VISIBLE
                downloadFile(file)
            }
        }
    }


    /**
     * Callback methods run on OkHttp's background threads, so the finished state and any errors
     * reach the UI through main-looper posts.
     */
    private fun downloadFile(file: AttachmentFile) {
        file.url?.let {
            AudioFileSaver.download(it, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showDownloadError()
                }

                override fun onResponse(call: Call, response: Response?) {
                    val body = response?.body()
                    val localFile = localFileFor(file)
                    // A failed HTTP status, a missing body or an unusable filename each end in the
                    // error toast.
                    if (response?.isSuccessful == true && body != null && localFile != null) {
                        // The bar's max is the body length in bytes, so its progress value is
                        // simply the number of bytes read so far.
                        val totalSize = body.contentLength()

                        findViewById<ProgressBar>(R.id.to_progress_bar).max =
                            totalSize.toInt()
                        "totalSize = $totalSize".logErrorDefaultTag()
                        try {
                        // Both source and sink are closed by use, even when reading or writing
                        // throws.
                        body.source().use { source ->
                            Okio.buffer(Okio.sink(localFile)).use { sink ->
                                val sinkBuffer = sink.buffer()
                                // Each read moves at most 8 KiB into the sink's buffer, and -1
                                // marks end of stream. For example, a 20000-byte body reads 8192,
                                // 8192, 3616 and then -1, giving progress 8192, 16384 and 20000.
                                var readLen = source.read(sinkBuffer, 1024 * 8L)
                                var totalReadLen = 0L
                                while (readLen != -1L) {
                                    totalReadLen += readLen
                                    totalReadLen.toInt().let { pro ->
                                        "progress = ${(pro * 100 / totalSize)}%".logErrorDefaultTag()
                                        findViewById<ProgressBar>(R.id.to_progress_bar).progress =
                                            pro
                                    }
                                    readLen = source.read(sinkBuffer, 1024 * 8L)
                                    "readLen = $readLen".logErrorDefaultTag()
                                }
                            }
                        }
                        } catch (e: IOException) {
                            // The partial file is removed so that showFile's exists check does not
                            // later treat it as a complete download.
                            localFile.delete()
                            showDownloadError()
                            return
                        }
                        // By now the sink's use block has closed the file, writing out any
                        // buffered bytes, so the preview opens a complete file.
                        Handler(Looper.getMainLooper()).post {
                            findViewById<AppCompatTextView>(R.id.preview).visibility =
                                View.VISIBLE
                            findViewById<ProgressBar>(R.id.to_progress_bar).visibility =
                                View.INVISIBLE
                            findViewById<AppCompatTextView>(R.id.preview).setOnClickListener {
                                AudioFileSaver.openFile(localFile, this@FilePreviewActivity)
                            }
                        }
                    } else {
                        showDownloadError()
                    }
                }
            })
        }
    }

    /** Shows the download error and hides the progress bar, on the main thread. */
    private fun showDownloadError() {
        // Posting lets this be called from the OkHttp callback thread as well as from the main
        // thread.
        Handler(Looper.getMainLooper()).post {
            ToastUtils.show(this, string(R.string.download_error))
            findViewById<ProgressBar>(R.id.to_progress_bar).visibility = View.INVISIBLE
        }
    }


    /**
     * Returns null for a null or empty name, for "." or "..", and for any name that File reduces
     * to a different last segment. For example, "a/b.pdf" has name "b.pdf" and is rejected. The
     * file can therefore only be placed directly inside FileStore's directory for this attachment.
     */
    private fun localFileFor(file: AttachmentFile): File? {
        val name = file.filename ?: return null
        if (name.isEmpty() || name == "." || name == ".." || File(name).name != name) {
            return null
        }
        return File(FileStore.getFileDir(file), name)
    }

    /**
     * Sets up the toolbar: the back icon closes the screen, the title gets its text and colour,
     * and the preview button takes the coterie's theme colour when one is cached.
     */
    private fun clearFloatAudio() {
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).setNavigationIcon(
            this.getSvgDrawable(
                R.drawable.svg_back
            )
        )
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                finish()
            }
        findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.midTitle).text =
            this.string(
                R.string.file_preview
            )
        findViewById<androidx.emoji.widget.EmojiAppCompatTextView>(R.id.midTitle).setTextColor(
            this.color(
                R.color.colorTitleTextLevel1
            )
        )
        // Skipped when coterie or its theme_color is null.
        coterie?.theme_color?.let {
            val drawable = this.shapeDrawable(
                R.drawable.default_round_corner_bg_with_custom_color
            )
            drawable.setColorFilter(
                it.color(),
                PorterDuff.Mode.SRC_IN
            )
            findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.preview).background =
                drawable
        }
    }

    /**
     * Every way of closing, including the toolbar back icon and a permission refusal, plays the
     * slide-to-right exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write launcher.launch(...).
         */
        val launcher: Companion get() = this
        fun launch(
            activity: Activity,
            attachmentFile: AttachmentFile,
            identifier: String
        ) {
            val intent = Intent(activity, FilePreviewActivity::class.java)
            intent.putExtra(Param.ATTACHMENT_FILE, attachmentFile)
            intent.putExtra(Param.IDENTIFIER, identifier)
            // Because the start is posted to the main looper, launch can be called from any
            // thread; the enter animation is applied right after startActivity.
            Handler(Looper.getMainLooper()).post {
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
            }
        }
    }

    /**
     * The initial "" does not run afterChange; only the assignment in onCreate does.
     */
    private var identifier: String by IdentifierObserver("", this@FilePreviewActivity)

    // Looks up the cached coterie whenever the identifier changes
    private class IdentifierObserver :
        ObservableProperty<String> {
        private val activity: FilePreviewActivity

        constructor(
            initialValue: String,
            activity: FilePreviewActivity
        ) : super(initialValue) {
            this.activity = activity
        }

        override fun afterChange(
            property: KProperty<*>,
            oldValue: String,
            newValue: String
        ) {
            // Gives null when nothing is cached for the identifier or when its space is null.
            activity.coterie = SingleCoterieCache.getCoterie(newValue)?.space
        }
    }
}
