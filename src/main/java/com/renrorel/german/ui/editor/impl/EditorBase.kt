/*
 * Serves as the abstract base for editor screens: it holds editor state as LiveData that
 * subclasses create, exposes it under alias properties and accessor functions, and runs the shared
 * file-upload pipeline. uploadFiles walks the chosen files on an io thread. Videos go through
 * UploadAuthMapper and get a thumbnail cover uploaded separately, while other files go straight to
 * OSS with a token from getOssTokenObservable; the resulting URLs are written back into each
 * FileData. When the walk completes on the main thread, it checks every FileData and then either
 * calls the subclass's submitUpload and onUploadComplete or hides the loading indicator.
 * Subclasses supply setupViews, handleIntent, submitUpload, submitAttachments, onItemSelected and
 * release, and can use the draft-directory helpers for cleanup.
 */
package com.renrorel.german.ui.editor.impl

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.PermissionResponse
import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.model.Att
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.Topic
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.getCacheDirPath
import com.renrorel.german.utils.getFileDirPath
import com.renrorel.german.utils.logDebug as printLog
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder

/**
 * 编辑器基类
 *
 * 定义所有编辑器实现必须遵循的接口，包括初始化、事件处理、状态管理等核心功能。
 * 每个具体的编辑器实现都需要继承此类并实现相应的抽象方法。
 *
 * 主要功能：
 * 1. 定义编辑器生命周期方法
 * 2. 提供通用的文件上传功能
 * 3. 管理编辑器状态和数据
 * 4. 处理附件相关操作
 *
 * @param activity 宿主Activity
 */
abstract class EditorBase(private val activity: AppBaseActivity) {

    //region 1.声明变量

    /** 草稿标题 */
    protected var draftTitle: MutableLiveData<String>? = null

    /** 草稿内容 */
    var draftContent: MutableLiveData<String>? = null
        /**
         * Every LiveData field in this class except editorText starts null and stays null until a
         * subclass assigns it, so readers have to handle null. Only subclasses can replace this
         * instance directly, while outside callers can replace it through the public
         * draftContentLiveData alias.
         */
        protected set

    /** 权限信息 */
    protected var permissionByName: MutableLiveData<GetPermissionByNameResponse>? = null

    /** 权限响应 */
    var permissionResponse: MutableLiveData<PermissionResponse>? = null

    /** 上传目录 */
    protected var uploadDir: String? = null

    /** 封面图片路径 */
    var coverPath: MutableLiveData<String>? = null

    /** 视频路径 */
    var videoPath: MutableLiveData<String>? = null

    /** 缩略图路径 */
    var thumbPath: MutableLiveData<String>? = null

    /** 加载状态 */
    var loading: MutableLiveData<Boolean>? = null

    /** 完成状态 */
    var finished: MutableLiveData<Boolean>? = null

    /** 进度 */
    var progress: MutableLiveData<Int>? = null

    /** 错误信息 */
    var errorMessage: MutableLiveData<String>? = null

    /** 上传完成后的回调 */
    var onUploadComplete: (() -> Unit)? = null

    /** 上传状态 */
    protected var uploading: MutableLiveData<Boolean>? = null

    /** 选择状态 */
    protected var selecting: MutableLiveData<Boolean>? = null

    /** 保存状态 */
    protected var saving: MutableLiveData<Boolean>? = null

    /** 发布状态 */
    protected var publishing: MutableLiveData<Boolean>? = null

    /** 预览状态 */
    protected var previewing: MutableLiveData<Boolean>? = null

    /** 是否可提交 */
    protected var canSubmit: MutableLiveData<Boolean>? = null

    /** 分类名称 */
    protected var categoryName: MutableLiveData<String>? = null

    /** 图片URL列表 */
    protected var imageUrls: MutableLiveData<ArrayList<String>>? = null

    /** 视频URL列表 */
    protected var videoUrls: MutableLiveData<ArrayList<String>>? = null

    /** 社区 */
    internal var coterieState: MutableLiveData<Coterie>? = null

    /** 标签 */
    internal var labelState: MutableLiveData<Label>? = null

    /** 分区 */
    internal var partitionState: MutableLiveData<Partition>? = null

    /** 标签列表 */
    protected var labels: MutableLiveData<List<Label>>? = null

    /** 草稿话题 */
    protected var draftTopic: MutableLiveData<DraftTopic>? = null

    /** 草稿笔记 */
    protected var draftNote: MutableLiveData<DraftNote>? = null

    /** 话题标题 */
    protected var topicTitle: MutableLiveData<String>? = null

    /** 话题 */
    protected var topic: MutableLiveData<Topic>? = null

    /** 编辑器文本 */
    protected var editorText: MutableLiveData<String> = MutableLiveData()


    /** 动态 */
    internal var spaceActivityState: MutableLiveData<SpaceActivity>? = null

    /** 话题 */
    protected var subject: MutableLiveData<Subject>? = null

    /** 编辑器扩展模型 */
    internal var editorModelState: MutableLiveData<TypeEditorExtModel>? = null

    /** 描述 */
    protected var description: MutableLiveData<String>? = null

    /** 打卡主题事件 */
    protected var punchThemeEvent: MutableLiveData<CreatePunchThemeEvent>? = null

    /** 允许提交 */
    var allowSubmit: MutableLiveData<Boolean>? = null
        /**
         * Only subclasses can replace this instance directly; submitEnabledLiveData below reads
         * and writes the same field through a public setter.
         */
        protected set

    /** 允许草稿 */
    var allowDraft: MutableLiveData<Boolean>? = null
        /**
         * Only subclasses can replace this instance directly; allowDraftLiveData reads and writes
         * the same field.
         */
        protected set

    /** 话题ID */
    private var topicIdState: MutableLiveData<String>? = null

    /** 提示信息 */
    private var toastState: MutableLiveData<String>? = null

    //endregion

    //region The same LiveData under the property names the editors use

    var allowDraftLiveData: MutableLiveData<Boolean>?
        get() = allowDraft
        set(value) { allowDraft = value }

    /**
     * Each alias below reads and writes the backing field named in its accessors. Assigning a new
     * LiveData through either name therefore swaps it for both names, and observers on the old
     * instance get no further values.
     */
    var submitEnabledLiveData: MutableLiveData<Boolean>?
        get() = allowSubmit
        set(value) { allowSubmit = value }

    var draftNoteLiveData: MutableLiveData<DraftNote>?
        get() = draftNote
        set(value) { draftNote = value }

    var draftContentLiveData: MutableLiveData<String>?
        get() = draftContent
        set(value) { draftContent = value }

    /**
     * topicIdState is private, so this alias is the only way for subclasses or callers to reach
     * the topic ID.
     */
    var topicIdLiveData: MutableLiveData<String>?
        get() = topicIdState
        set(value) { topicIdState = value }

    var topicLiveData: MutableLiveData<Topic>?
        get() = topic
        set(value) { topic = value }

    var coterieLiveData: MutableLiveData<Coterie>?
        get() = coterieState
        set(value) { coterieState = value }

    /** The coterie being posted to (the same LiveData as coterieLiveData). */
    val currentCoterieLiveData: MutableLiveData<Coterie>?
        get() = coterieState

    var labelLiveData: MutableLiveData<Label>?
        get() = labelState
        set(value) { labelState = value }

    var labelsLiveData: MutableLiveData<List<Label>>?
        get() = labels
        set(value) { labels = value }

    var partitionLiveData: MutableLiveData<Partition>?
        get() = partitionState
        set(value) { partitionState = value }

    var spaceActivityLiveData: MutableLiveData<SpaceActivity>?
        get() = spaceActivityState
        set(value) { spaceActivityState = value }

    var editorModelLiveData: MutableLiveData<TypeEditorExtModel>?
        get() = editorModelState
        set(value) { editorModelState = value }

    var descriptionLiveData: MutableLiveData<String>?
        get() = description
        set(value) { description = value }

    var punchThemeEventLiveData: MutableLiveData<CreatePunchThemeEvent>?
        get() = punchThemeEvent
        set(value) { punchThemeEvent = value }

    var errorMessageLiveData: MutableLiveData<String>?
        get() = errorMessage
        set(value) { errorMessage = value }

    /**
     * showLoading and isLoading both map onto loading, so three names share one LiveData.
     */
    var showLoading: MutableLiveData<Boolean>?
        get() = loading
        set(value) { loading = value }

    /**
     * This is the only way to reach the private toastState field.
     */
    var toastMessage: MutableLiveData<String>?
        get() = toastState
        set(value) { toastState = value }

    var isLoading: MutableLiveData<Boolean>?
        get() = loading
        /**
         * A property named isLoading gets a JVM setter called setLoading, which is the same
         * signature as the setter of loading. The setter is renamed to avoid that platform
         * declaration clash.
         */
        @JvmName("setIsLoading") set(value) { loading = value }

    var isFinished: MutableLiveData<Boolean>?
        get() = finished
        /**
         * The setter is renamed for the same reason as setIsLoading, because finished already owns
         * setFinished.
         */
        @JvmName("setIsFinished") set(value) { finished = value }

    var isPreviewing: MutableLiveData<Boolean>?
        get() = previewing
        /**
         * The setter is renamed because previewing already owns setPreviewing.
         */
        @JvmName("setIsPreviewing") set(value) { previewing = value }

    //endregion

    //region 对外提供的LiveData

    fun uploadingLiveData(): MutableLiveData<Boolean>? = uploading

    /**
     * These accessors hand back the field instances themselves, so they return null until a
     * subclass has assigned the field.
     */
    fun previewingLiveData(): MutableLiveData<Boolean>? = previewing

    fun selectingLiveData(): MutableLiveData<Boolean>? = selecting

    fun savingLiveData(): MutableLiveData<Boolean>? = saving

    fun publishingLiveData(): MutableLiveData<Boolean>? = publishing

    fun canSubmitLiveData(): MutableLiveData<Boolean>? = canSubmit

    fun categoryNameLiveData(): MutableLiveData<String>? = categoryName

    fun imageUrlsLiveData(): MutableLiveData<ArrayList<String>>? = imageUrls

    fun videoUrlsLiveData(): MutableLiveData<ArrayList<String>>? = videoUrls

    fun coterieLiveData(): MutableLiveData<Coterie>? = coterie

    fun labelLiveData(): MutableLiveData<Label>? = label

    fun partitionLiveData(): MutableLiveData<Partition>? = partition

    fun labelsLiveData(): MutableLiveData<List<Label>>? = labels

    fun draftTopicLiveData(): MutableLiveData<DraftTopic>? = draftTopic

    fun draftNoteLiveData(): MutableLiveData<DraftNote>? = draftNote

    fun topicTitleLiveData(): MutableLiveData<String>? = topicTitle

    fun topicLiveData(): MutableLiveData<Topic>? = topic

    fun spaceActivityLiveData(): MutableLiveData<SpaceActivity>? = spaceActivity

    fun subjectLiveData(): MutableLiveData<Subject>? = subject

    fun editorModelLiveData(): MutableLiveData<TypeEditorExtModel>? = editorModel

    fun descriptionLiveData(): MutableLiveData<String>? = description

    fun punchThemeEventLiveData(): MutableLiveData<CreatePunchThemeEvent>? = punchThemeEvent

    fun draftTitleLiveData(): MutableLiveData<String>? = draftTitle

    /**
     * This is the only accessor here that never returns null, since editorText is created along
     * with the object.
     */
    fun editorTextLiveData(): MutableLiveData<String> = editorText

    //endregion

    //region 2.声明需要子类实现的方法

    /**
     * 获取宿主Activity
     * @return AppBaseActivity 宿主Activity
     */
    open fun getActivity(): AppBaseActivity = activity

    /**
     * 设置控件
     * 初始化编辑器的UI组件
     */
    abstract fun setupViews()

    /**
     * Item选择事件
     * 处理编辑器中子项的选择操作
     * @param position 选中项的位置
     */
    abstract fun onItemSelected(position: Int)

    /**
     * 处理传入的Intent参数
     * 解析并处理页面跳转时传递的数据
     * @param intent 传入的Intent
     */
    abstract fun handleIntent(intent: Intent?)

    /**
     * 保存状态
     * 保存编辑器的当前状态，用于页面重建时恢复
     * @param outState Bundle对象，用于保存状态数据
     */
    open fun saveState(outState: Bundle) {}

    /**
     * 保存三元组状态
     * 保存编辑器的三元组数据状态
     * @param tripleObservable 三元组数据流
     * @param outState Bundle对象，用于保存状态数据
     */
    open fun saveTripleState(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        outState: Bundle
    ) {}

    /**
     * 提交上传
     * 文件全部上传完成后，提交编辑器内容
     *
     * @param tripleObservable 三元组数据流 (标签列表, 文件列表, 文本内容)
     * @param extTripleObservable 扩展三元组数据流
     */
    abstract fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    )

    /**
     * 释放资源
     */
    abstract fun release()

    /**
     * 提交附件
     * 处理附件的提交流程
     *
     * @param tripleObservable 三元组数据流 (标签列表, 附件信息, 文本内容)
     * @param extTripleObservable 扩展三元组数据流
     */
    abstract fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    )

    /**
     * 发布: the punch editor's name for submitUpload (its extension triple may hold nulls).
     */
    open fun publish(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any?, Any?, Any?>>
    ) {}

    /**
     * 保存草稿: the punch editor's name for submitAttachments (its extension triple may hold nulls).
     */
    open fun saveDraft(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any?, Any?, Any?>>
    ) {}

    /** 保存三元组状态, under the punch editor's name. */
    open fun onSaveInstanceState(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        outState: Bundle
    ) = saveTripleState(tripleObservable, outState)

    /** 恢复状态: reads back what saveTripleState wrote. */
    open fun restoreState(outState: Bundle) {}

    /** The files chosen for upload, before uploadFiles runs (a hook; nothing by default). */
    open fun onFilesSelected(
        uploadFiles: MutableList<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {}

    /** The upload observables are being bound (a hook; nothing by default). */
    open fun bindUploadObservables(
        uploadFiles: List<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {}

    //endregion

    //region 3.编写资源加载逻辑

    /**
     * 上传文件包装方法
     *
     * 该方法处理文件上传的完整流程，包括：
     * 1. 视频文件特殊处理（获取元数据和缩略图）
     * 2. 普通文件上传
     * 3. OSS认证和上传
     * 4. 结果验证
     * 5. 触发后续提交流程
     *
     * @param uploadFiles 要上传的文件列表
     * @param tripleObservable 三元组数据流
     * @param extTripleObservable 扩展三元组数据流
     */
    open fun uploadFiles(
        uploadFiles: List<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // Files are emitted one at a time on an io thread. Every doOnNext block below, including
        // the blocking network and file work, therefore runs off the main thread and in list
        // order.
        val disposable = Flowable.fromIterable(uploadFiles)
            .onBackpressureBuffer()
            .subscribeOn(Schedulers.io()) //指定订阅时要使用的调度程序
            .doOnNext { fileData: FileData ->
                printLog("uploadFile", "fileData = ${fileData.filePath} , current thread = ${Thread.currentThread().name}")

                //区分视频和文件
                val file = fileData.filePath
                // A file takes the video path only if it both looks like a video and has type 2. A
                // video file with any other type is uploaded like an ordinary file.
                if (EditorFileUtils.isVideoFile(file) && fileData.type == 2) {
                    //获取视频上传凭证
                    (UploadRequests.requestUploadAuth(
                            "CreateUploadVideo",
                            fileData.title ?: "",
                            fileData.fileName + fileData.fileExtension,
                            fileData.fileSize.toString(),
                            fileData.desc ?: "",
                            ""
                        )
                            .compose(handleResponse())
                            .map(UploadAuthMapper(fileData))//接口返回转换
                            .doOnNext {
                                //取视频分辨率
                                val retriever = MediaMetadataRetriever()
                                // The retriever reads the local file at the path of the FileData
                                // that UploadAuthMapper returns after its video put.
                                retriever.setDataSource(it.filePath)
                                // Metadata comes back as text, so width and height are parsed to
                                // Int; for example, "1920" becomes 1920.
                                val videoWidth =
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                        .toInt()
                                val videoHeight =
                                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                        .toInt()


                                //取视频帧作为封面并单独上传
                                val videoThumb =
                                    "${MyApp.instance.getCacheDirPath()}/${it.videoId}.jpg"

                                // The thumbnail is named after the videoId that UploadAuthMapper
                                // sets, so each video in a batch gets its own cache file.
                                val saveFile = File(videoThumb)
                                // If no frame can be read, nothing is written. The cover upload
                                // below then runs only if a file already exists at this path.
                                val bitmap = retriever.frameAtTime
                                if (bitmap != null) {
                                    var bos: BufferedOutputStream? = null
                                    try {
                                        bos = BufferedOutputStream(FileOutputStream(saveFile))
                                        // JPEG quality 100 keeps the frame at full quality, and
                                        // the stream is flushed before the finally block closes
                                        // it.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                                        bos.flush()
                                    } catch (e: Exception) {
                                        // A write failure is only printed, and processing goes on
                                        // to release the retriever and record the dimensions.
                                        e.printStackTrace()
                                    } finally {
                                        try {
                                            // Close errors are dropped so that the retriever is
                                            // still released below.
                                            bos?.close()
                                        } catch (e: Exception) {

                                        }
                                    }
                                }

                                //记录视频的宽高信息
                                retriever.release()
                                // The dimensions are stored on the FileData before the cover
                                // upload, so they are set even when no thumbnail is uploaded.
                                it.width = videoWidth
                                it.height = videoHeight

                                //视频封面上传
                                if (saveFile.exists()) {
                                    // The cover upload is a separate subscription whose errors go
                                    // to ThrowableIgnorer. A token failure therefore leaves
                                    // cover_url unset without failing the video.
                                    getOssTokenObservable().subscribe({ tokenResp ->
                                        val ossClient = OSSUtils.createOssClient(tokenResp)
                                        // OSSUtils builds the key from the token, the thumbnail
                                        // path and uploadDir, using empty text when uploadDir is
                                        // null.
                                        val objectKey = OSSUtils.buildObjectKey(
                                            tokenResp,
                                            videoThumb,
                                            uploadDir ?: ""
                                        )
                                        // The download name is the text after the last slash; for
                                        // example, "/cache/v1.jpg" gives "v1.jpg". A path without
                                        // a slash is used whole.
                                        val decoded = if (videoThumb.indexOf("/") != -1) {
                                            videoThumb.substring(
                                                videoThumb.lastIndexOf("/") + 1
                                            )
                                        } else {
                                            videoThumb
                                        }
                                        // The name is URL-encoded so it can sit in the
                                        // Content-Disposition header; URLEncoder turns a space
                                        // into "+".
                                        val operationUrl = URLEncoder.encode(decoded)
                                        val oss = PutObjectRequest(
                                            tokenResp.oss_bucket_name,
                                            objectKey,
                                            videoThumb,
                                            ObjectMetadata().apply {
                                                setHeader(
                                                    "Content-Disposition",
                                                    "attachment;filename=${operationUrl}"
                                                )
                                            }
                                        )
                                        try {
                                            ossClient.putObject(oss)
                                        } catch (e: ClientException) {
                                            //客户端异常
                                        } catch (e: ServiceException) {
                                            // 服务异常
                                        }


                                        // The cached thumbnail is removed once the put has been
                                        // attempted, so the cache does not keep one JPEG per
                                        // video.
                                        saveFile.delete()

                                        // cover_url joins the CDN base and the object key; for
                                        // example, base "cdn" and key "dir/v1.jpg" give
                                        // "cdn/dir/v1.jpg".
                                        it.cover_url = "${tokenResp.oss_cdn_url}/$objectKey"

                                    }, ThrowableIgnorer)

                                }
                            }.subscribe(FileDataDiscarder, UploadErrorLogger)).bindToActivityLifecycle(
                        getActivity()
                    )


                } else {
                    //普通文件

                    (getOssTokenObservable().subscribe({ tokenResp ->
                            printLog(
                                "uploadFile",
                                "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}"
                            )

                            // Each file gets its own OSS client, built from the token it received.
                            val ossClient = OSSUtils.createOssClient(tokenResp)

                            // A null filePath is passed to the key builder as empty text.
                            val objectKey = OSSUtils.buildObjectKey(
                                tokenResp,
                                fileData.filePath ?: "",
                                uploadDir ?: ""
                            )

                            // The file name, not the full path, becomes the encoded download name
                            // in the Content-Disposition header.
                            val operationUrl = URLEncoder.encode(fileData.fileName)
                            val oss = PutObjectRequest(
                                tokenResp.oss_bucket_name,
                                objectKey,
                                fileData.filePath,
                                ObjectMetadata().apply {
                                    setHeader(
                                        "Content-Disposition",
                                        "attachment;filename=${operationUrl}"
                                    )
                                }
                            )
                            // Put failures are caught here, and fileUrl below is then left unassigned.
                            try {
                                ossClient.putObject(oss)
                            } catch (e: ClientException) {
                                //客户端异常
                                return@subscribe
                            } catch (e: ServiceException) {
                                // 服务异常
                                return@subscribe
                            }

                            // fileUrl is the CDN base plus the object key. The completion check
                            // looks for an "http" prefix on this value.
                            fileData.fileUrl = "${tokenResp.oss_cdn_url}/$objectKey"
                            printLog("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                        }, TokenErrorLogger)).bindToActivityLifecycle(
                        getActivity()
                    )

                }
            }
            .observeOn(AndroidSchedulers.mainThread()) //切换到主线程
            .doOnNext {
                //执行upload之前添加一个loading
                getActivity().showLoading(true)
            }
            .observeOn(AndroidSchedulers.mainThread()) //切换到主线程
            .subscribe(FileDataSink, {
                // A stream error hides the loading indicator and skips submitUpload, because
                // onComplete is never called after onError.
                printLog("uploadFile", it.message.toString())
                getActivity().showLoading(false)
            }, {
                // onComplete runs on the main thread after every file has passed through doOnNext.
                printLog("uploadFile", "onComplete")
                //判断上传结果，如果是失败，则暂时移除loading,若成功，则进行提交
                val uploadSuccess = uploadFiles?.all {
                    it.fileUrl?.startsWith("http") == true || !it.videoId.isNullOrEmpty()
                }
                if (uploadSuccess == true) {
                    // submitUpload runs first, then onUploadComplete; the loading indicator is not
                    // hidden on this branch.
                    submitUpload(tripleObservable, extTripleObservable)

                    // 触发上传完成后的回调
                    onUploadComplete?.invoke()
                } else {
                    // 上传失败，移除loading
                    getActivity().showLoading(false)
                }
            })
        // The outer subscription is bound to the host activity with the same autoDispose helper as
        // the per-file subscriptions.
        disposable.bindToActivityLifecycle(getActivity())
    }


    /**
     * 获取OSS令牌观察者
     *
     * 优先使用本地缓存的令牌，缓存无效时从网络获取，并将令牌写入缓存
     *
     * @return r<OSSUtils.OssTokenResponse> OSS令牌观察者
     */

    private fun getOssTokenObservable(): Observable<OSSUtils.OssTokenResponse> {
        // Each call starts from a fresh just(true), so OssTokenLoader always runs with isTopic
        // true and reads the topic token cache. OssTokenSaver then rewrites that entry with
        // whichever token came back, cached or fetched.
        return Observable.just(true)
            .flatMap(OssTokenLoader)
            .doOnNext(OssTokenSaver)
    }

    /**
     * 删除文件夹
     *
     * 递归删除指定文件夹及其所有内容
     *
     * @param folder 要删除的文件夹
     */
    protected fun deleteFolder(folder: File) {
        // Children are deleted depth-first because File.delete removes only an empty directory.
        if (folder.exists()) {
            // listFiles returns null for a regular file or an unreadable directory, and the method
            // then returns without deleting anything.
            val files = folder.listFiles() ?: return
            for (f in files) {
                if (f.isDirectory) {
                    deleteFolder(f)
                } else {
                    f.delete()
                }
            }
        }
        // This line is also reached when the folder does not exist, in which case delete just
        // returns false.
        folder.delete()
    }

    /**
     * 获取草稿目录
     *
     * 获取应用中草稿文件的存储目录路径
     *
     * @return String 草稿目录路径
     */
    protected fun getDraftDir() = "${MyApp.instance.getFileDirPath()}/draft"

    /** 草稿目录 (getDraftDir) */
    protected val draftDir: String
        /**
         * The getter of a property named draftDir would compile to getDraftDir(), which clashes
         * with the function above, so it gets another JVM name. Both return the draft folder under
         * the app's files directory.
         */
        @JvmName("draftDirPath") get() = getDraftDir()

    /** 附件目录: a draft's attachments are kept in the draft directory. */
    protected fun attachmentDir() = getDraftDir()

    /** 删除文件夹 (deleteFolder) */
    protected fun deleteDir(folder: File) = deleteFolder(folder)

    /**
     * As an extension, File.deleteFolder() compiles to deleteFolder(File), the same JVM signature
     * as the member, so it is renamed. It delegates to the member's recursion.
     */
    @JvmName("deleteFolderOf")
    protected fun File.deleteFolder() = deleteFolder(this)

    //endregion

    companion object
}
