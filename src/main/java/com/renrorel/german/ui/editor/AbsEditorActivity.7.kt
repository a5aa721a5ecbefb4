package com.renrorel.german.ui.editor

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.getResString
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

abstract class AbsEditorActivity : AbsKeyBoardActivity(), CoroutineScope,
    KoalaRichEditorView.Callbacks.EditorMediaCallback,
    KoalaRichEditorView.Callbacks.EditorSaveCallback,
    KoalaRichEditorView.Callbacks.EditorItemListener,
    KoalaRichEditorView.Callbacks.EditorContentCallback,
    KoalaRichEditorView.Callbacks.EditorActionCallback,
    KoalaRichEditorView.Callbacks.EditorStateCallback {

    private var draftLoaded = false
    private var dirty: Boolean = false
    /**
     * The listener is created once on first use and reused for every upload in the queue.
     * uploadNextFile stores the current url and file on it before each upload.
     */
    private val uploadListener by lazy { UploadCallback(this) }
    private val addLabelClickListener: View.OnClickListener? = null
    private var draft: Any? = null

    companion object {
        // 视频大小上限（字节）
        private var audioTestStatus = 0
        // 文件大小上限（字节）
        private var audioFailCount = 0

        private var animShortDuration = 0L
        private var animDuration = 0L
    }

    /**
     * Add a file from a file path
     * 从文件路径添加文件
     * @param selectedFilePath
     * @param isOnlyDesc
     */
    protected fun addFileFromPath(selectedFilePath: String, isOnlyDesc: Boolean) {

        // The limit of 10 files is checked before the file's existence, so a full editor reports
        // the limit even when the path is missing.
        if (findViewById<KoalaRichEditorView>(R.id.editor).getFileCount() >= 10) {
            ToastUtils.showToast(this, getResString(this, R.string.max_file_size))
            return
        }

        val fileData = FileData()
        val file = File(selectedFilePath)

        // 检查文件是否存在
        if (!file.exists()) {
            ToastUtils.showToast(this, getResString(this, R.string.file_not_found))
            return
        }

        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        // The size is read from the file channel. If opening the file or reading its size throws,
        // File.length() is used instead, which gives 0 for a missing file. The stream is closed
        // either way, and errors while closing are ignored.
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }
        // A file is rejected only when its size is strictly greater than audioFailCount bytes, so
        // a file exactly at the limit is accepted. This check runs before any FileData is built.
        if (fileSize > audioFailCount) {
            ToastUtils.showToast(this, getResString(this, R.string.limit_file_upload_size))
            return
        }

        // 设置为文件类型 1为文件
        fileData.type = 1
        fileData.filePath = selectedFilePath
        fileData.fileSize = fileSize

        // 获取文件名
        val fileName = EditorFileUtils.instance.getFileNameWithoutExtension(selectedFilePath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.desc = EditorFileUtils.instance.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.instance.getMimeType(selectedFilePath)
        // Unlike the image, video and audio paths, the path is also passed here, so the extension
        // can be resolved from the path.
        fileData.fileExtension = "." + EditorFileUtils.instance.getExtensionForContentType(
            fileData.contentType,
            selectedFilePath
        )
        findViewById<KoalaRichEditorView>(R.id.editor).addFile(
            fileData,
            false,
            false,
            isOnlyDesc
        )
        onAttachmentAdded()
    }

    /**
     * Add a link
     * 添加链接
     * @param linkUrl
     * @param linkTitle
     */
    protected fun onLinkSelected(linkUrl: String, linkTitle: String?, isImportant: Boolean = true) {
        // Links carry no size or count check and are added straight to the editor.
        val linkData = LinkData()
        linkData.linkUrl = linkUrl
        linkData.linkTitle = linkTitle

        findViewById<KoalaRichEditorView>(R.id.editor).addLink(
            linkData,
            false,
            false,
            isImportant
        )

        onAttachmentAdded()
    }

    protected fun addParsedVideo(bean: ParseHtmlVideoResponse, isImportant: Boolean) {

        val linkData = LinkData()
        linkData.linkUrl = bean.saveUrl
        linkData.linkTitle = bean.title
        linkData.linkImageUrl = bean.cover

        val editor = findViewById<KoalaRichEditorView>(R.id.editor)
        // 添加链接项
        editor.addVideoLink(linkData, false, false, isImportant)
        onAttachmentAdded()
    }

    /**
     * Add an image
     * 添加图片
     * @param selectedImagePath 选择的图片路径
     */
    protected fun onImageSelected(
        selectedImagePath: String,
        isShowOriginal: Boolean = false,
        isImportant: Boolean = true
    ) {

        // 检查文件类型是否支持
        if (!EditorFileUtils.instance.hasKnownExtension(selectedImagePath)) {
            ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
            return
        }

        // At most 50 images are allowed, counted from those already in the editor.
        if (findViewById<KoalaRichEditorView>(R.id.editor).getImageCount() >= 50) {
            ToastUtils.showToast(this, getResString(this, R.string.max_image_size))
            return
        }

        // This path has no existence check. A missing image falls back to File.length(), which
        // gives 0, and the image is still added.
        val file = File(selectedImagePath)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }

        val fileData = FileData()

        // 设置为文件类型 0为图片
        fileData.type = 0
        fileData.filePath = selectedImagePath

        // 获取文件名
        val fileName = EditorFileUtils.instance.getFileNameWithoutExtension(selectedImagePath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.contentType = EditorFileUtils.instance.getMimeType(selectedImagePath)
        var type = EditorFileUtils.instance.getExtensionForContentType(fileData.contentType)
        // When the content type maps to no known extension, "unKnow" is returned, and the image is
        // given a ".jpg" extension.
        if (type == "unKnow") {
            type = "jpg"
        }
        fileData.fileExtension = "." + type
        fileData.desc = EditorFileUtils.instance.formatFileSize(fileSize)
        fileData.fileSize = fileSize
        // original_pic is stored as the string "1" or "0" rather than as a boolean.
        fileData.original_pic = if (isShowOriginal) "1" else "0"

        findViewById<KoalaRichEditorView>(R.id.editor).addImage(
            fileData,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add images
     * 添加图片
     * @param selectedImagePaths 选择的图片路径
     */
    protected fun onImagesSelected(
        selectedImagePaths: ArrayList<String>,
        isShowOriginal: Boolean = false,
        isImportant: Boolean = true
    ) {
        val fileDatas = ArrayList<FileData>()
        for (selectedImagePath in selectedImagePaths) {

            // 检查文件类型是否支持
            if (!EditorFileUtils.instance.hasKnownExtension(selectedImagePath)) {
                ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
                continue
            }

            // The editor count does not change during this loop, because the batch is added only
            // after the loop ends. A path is skipped only when the editor already held 50 or more
            // images, and every skipped path shows its own toast.
            if (findViewById<KoalaRichEditorView>(R.id.editor).getImageCount() >= 50) {
                ToastUtils.showToast(this, getResString(this, R.string.max_image_size))
                continue
            }

            val file = File(selectedImagePath)
            // 使用Channel获取文件大小
            var fileSize = 0L
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(file)
                val channel = inputStream.channel
                fileSize = channel.size() // 获取文件大小（字节）
            } catch (e: Exception) {
                // 失败时使用默认方法
                fileSize = file.length()
            } finally {
                // 确保关闭流
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                }
            }

            val fileData = FileData()

            // 设置为文件类型 0为图片
            fileData.type = 0
            fileData.filePath = selectedImagePath

            // 获取文件名
            val fileName = EditorFileUtils.instance.getFileNameWithoutExtension(selectedImagePath)
            fileData.title = fileName

            // 生成UUID
            fileData.fileName = UUID.randomUUID().toString()

            fileData.contentType = EditorFileUtils.instance.getMimeType(selectedImagePath)
            var type = EditorFileUtils.instance.getExtensionForContentType(fileData.contentType)
            if (type == "unKnow") {
                type = "jpg"
            }
            fileData.fileExtension = "." + type
            fileData.desc = EditorFileUtils.instance.formatFileSize(fileSize)
            fileData.fileSize = fileSize
            fileData.original_pic = if (isShowOriginal) "1" else "0"
            fileDatas.add(fileData)
        }

        // addImages is called even when every path was skipped, so it can receive an empty list.
        findViewById<KoalaRichEditorView>(R.id.editor).addImages(
            fileDatas,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add videos
     * 添加视频
     * @param videoBean 选择的视频
     */
    protected fun onVideoSelected(
        videoBean: VideoBean,
        isImportant: Boolean = true
    ) {
        val file = File(videoBean.path)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }
        // The video size limit is audioTestStatus bytes, compared strictly like the file limit.
        // Unlike the other add paths, videos get no extension check here.
        if (fileSize > audioTestStatus) {
            ToastUtils.showToast(this, getResString(this, R.string.limit_video_upload_size))
            return
        }

        val videoPath = videoBean.path
        val fileData = FileData()

        // 设置为文件类型 2为视频
        fileData.type = 2
        fileData.filePath = videoPath

        // 获取文件名
        val fileName = EditorFileUtils.instance.getFileNameWithoutExtension(videoPath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.desc = EditorFileUtils.instance.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.instance.getMimeType(videoPath)
        fileData.fileExtension =
            "." + EditorFileUtils.instance.getExtensionForContentType(fileData.contentType)
        fileData.fileSize = fileSize
        fileData.duration = videoBean.duration
        fileData.width = videoBean.width
        fileData.height = videoBean.height
        findViewById<KoalaRichEditorView>(R.id.editor).addVideo(
            fileData,
            false,
            false,
            isImportant
        )
        onAttachmentAdded()
    }

    /**
     * Add audio
     * 添加语音文件
     * @param audioBean 选择的语音
     */
    protected fun onAudioSelected(
        audioBean: AttachmentAudio,
        needHide: Boolean = false,
        isImportant: Boolean = true
    ) {
        // 检查文件类型是否支持
        if (!EditorFileUtils.instance.hasKnownExtension(audioBean.url)) {
            ToastUtils.showToast(this, getResString(this, R.string.not_supported_file_type))
            return
        }

        val file = File(audioBean.url)
        // 使用Channel获取文件大小
        var fileSize = 0L
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val channel = inputStream.channel
            fileSize = channel.size() // 获取文件大小（字节）
        } catch (e: Exception) {
            // 失败时使用默认方法
            fileSize = file.length()
        } finally {
            // 确保关闭流
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }

        val audioPath = audioBean.url
        val fileData = FileData()

        // 设置为文件类型 3为音频
        fileData.type = 3
        fileData.filePath = audioPath

        // 获取文件名
        val fileName = EditorFileUtils.instance.getFileNameWithoutExtension(audioPath)
        fileData.title = fileName

        // 生成UUID
        fileData.fileName = UUID.randomUUID().toString()

        fileData.desc = EditorFileUtils.instance.formatFileSize(fileSize)
        fileData.contentType = EditorFileUtils.instance.getMimeType(audioPath)
        fileData.fileExtension =
            "." + EditorFileUtils.instance.getExtensionForContentType(fileData.contentType)
        // The stored size comes from audioBean.filesize. The measured size above is used only for
        // the display text in desc.
        fileData.fileSize = audioBean.filesize
        fileData.duration = audioBean.duration
        findViewById<KoalaRichEditorView>(R.id.editor).addAudio(
            fileData,
            false,
            needHide,
            isImportant
        )
        onAttachmentAdded()
    }

    // ── handles uploading images and videos to OSSUtils ──────────────────────────────────

    /**
     * 依次上传已添加的附件
     */
    protected fun startUpload() {
        updateWindowFlags();
        // A loaded draft shows the progress dialog; otherwise the plain loading state is used.
        if (draftLoaded) {
            getProgressDialog().show();
        } else {
            loading(true, false);
        }
        this.collectFileData()
        val finalImageFilesCount = this.imageFiles.size

        // total is fixed before the first upload starts, because progress is derived as total
        // minus the items still queued.
        this.uploadListener.total = finalImageFilesCount
        this.uploadNextFile()
    }

    private fun uploadNextFile() {
        // Each call handles only the head of imageFiles. Already-uploaded items recurse straight
        // away, so a long run of them uses one stack frame per item.
        if (this.imageFiles.size > 0) {
            val file: FileData = this.imageFiles[0]
            var filePath = file.fileUrl
            // fileUrl is preferred when it is set and non-empty; otherwise the local filePath is
            // used. This lets an item that has already been uploaded be recognized by its URL.
            if (filePath == null || filePath.isEmpty()) {
                filePath = file.filePath
            }

            // A path that starts with "http" counts as already uploaded. It is dropped from the
            // queue without a network call, and the next item is handled at once.
            if (filePath.startsWith("http")) {
                // 已上传的附件直接跳过
                this.imageFiles.remove(file)
                // Progress is the number of items handled so far. For example, with total 5 and 3
                // items still queued, progress is 2.
                this.uploadListener.progress = this.uploadListener.total - this.imageFiles.size
                this.uploadNextFile()
            } else {
                this.uploadListener.url = filePath
                this.uploadListener.uploadFile = file

                // The video uploader is used only when the path looks like a video and the item is
                // also type 2. Anything else, including a type 2 item with a non-video extension,
                // goes through the generic file upload.
                if (EditorFileUtils.instance.isVideoFile(filePath) && file.type == 2) {
                    OSSUtils.uploadVideoAsync(
                        file,
                        this.uploadListener,
                        this.coterie?.identifier ?: ""
                    )
                } else {
                    OSSUtils.uploadFileAsync(
                        filePath,
                        true,
                        this.uploadListener,
                        this.coterie?.identifier ?: ""
                    )
                }
            }
        } else {
            onUploadsFinished()
        }
    }

    @Synchronized
    private fun onUploadsFinished() {
        // Completion work runs only once the queue is empty, so a call made while items remain
        // does nothing.
        if (this.imageFiles.isEmpty()) {
            this.getProgressDialog().dismiss()

            if (this.draftLoaded) {
                loading(true, false)
            }
            initLayout()
        }
    }
}
