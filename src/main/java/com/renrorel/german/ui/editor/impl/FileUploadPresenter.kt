/*
 * Drives an editor screen that seeds its LiveData from launch URI query parameters and uploads
 * picked files to OSS. handleIntent has to run before setupViews, because setupViews copies the
 * parsed values into the LiveData created in init. uploadFiles walks the files on the IO
 * scheduler. Video files go through a per-file upload-auth request and VideoAuthMapper, and then a
 * frame is saved and uploaded as a cover. Other files are put with a token from
 * getOssTokenObservable. Each per-file upload is its own subscription bound to the activity
 * lifecycle, while the outer stream shows the loading view and decides at completion whether to
 * call onUploadComplete.
 */
package com.renrorel.german.ui.editor.impl

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.MutableLiveData
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.german.MyApp
import com.renrorel.german.model.Att
import com.renrorel.german.model.Label
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.logDebug
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder

/**
 * Reuses ImplBase's LiveData properties, uploadDir and onUploadComplete, and fills them rather
 * than declaring its own.
 */
class FileUploadPresenter(private val activity: AppBaseActivity) : ImplBase(activity) {
    /**
     * Raw query values set by handleIntent. setupViews copies each one into a LiveData whose name
     * does not match the field's.
     */
    private var editPara: String = ""

    private var sourceType: String = ""

    private var flagOne: String = ""

    private var flagTwo: String = ""

    /**
     * Kept as text and parsed with toInt in setupViews, so a non-numeric query value throws
     * NumberFormatException there.
     */
    private var timeoutMillis: String = "8000"

    private var extraValue: String = ""


    /**
     * The LiveData objects are created here, before setupViews writes to them, and they hold no
     * value until then.
     */
    init {
        isPreviewing = MutableLiveData<Boolean>()
        videoPath = MutableLiveData<String>()
        thumbPath = MutableLiveData<String>()
        coverPath = MutableLiveData<String>()
        isLoading = MutableLiveData<Boolean>()
        isFinished = MutableLiveData<Boolean>()
        progress = MutableLiveData<Int>()
        errorMessage = MutableLiveData<String>()
    }

    override fun getActivity(): AppBaseActivity = activity

    /**
     * Reads its settings from the launch URI's query parameters. Without a URI, every field keeps
     * its default: empty, or "8000" for timeoutMillis.
     */
    override fun handleIntent(intent: Intent?) {
        // With a null intent or no data URI, nothing changes and the earlier values stay.
        // uploadDir goes to the inherited property that uploadFiles uses when it builds object
        // keys.
        intent?.data?.let { uri ->
            editPara = uri.getQueryParameter("edit_para") ?: ""
            uploadDir = uri.getQueryParameter(KeyConstants.UPLOAD_DIR) ?: ""
            sourceType = uri.getQueryParameter(KeyConstants.SOURCE_TYPE) ?: ""
            flagOne = uri.getQueryParameter(KeyConstants.LOADING) ?: ""
            flagTwo = uri.getQueryParameter(KeyConstants.FINISHED) ?: ""
            timeoutMillis = uri.getQueryParameter(KeyConstants.TIMEOUT_MILLIS) ?: "8000"
            extraValue = uri.getQueryParameter(KeyConstants.EXTRA_VALUE) ?: ""
        }
    }

    /**
     * The mapping goes by position, not by name: editPara to videoPath, sourceType to thumbPath,
     * uploadDir to coverPath, timeoutMillis to progress, extraValue to errorMessage. A flag
     * becomes true only for the exact string "true", so "TRUE" or "1" gives false.
     */
    override fun setupViews() {
        videoPath?.value = editPara
        thumbPath?.value = sourceType
        isLoading?.value = flagOne == "true"
        isFinished?.value = flagTwo == "true"
        progress?.value = timeoutMillis.toInt()
        coverPath?.value = uploadDir
        errorMessage?.value = extraValue
        isPreviewing?.value = true
    }

    override fun onItemSelected(position: Int) {

    }

    override fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

    }

    override fun uploadFiles(
        uploadFiles: List<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // fromIterable emits the files one by one on Schedulers.io(), and doOnNext only starts
        // each upload. The inner subscriptions are not merged back, so the outer onComplete fires
        // once every file has been dispatched, with whatever fileUrl and videoId are set by then.
        Flowable.fromIterable(uploadFiles).onBackpressureBuffer().subscribeOn(Schedulers.io()).doOnNext { fileData ->
            logDebug("uploadFile", "fileData = ${fileData.filePath} , current thread = ${Thread.currentThread().name}")
            // A file takes the auth-based video route only when its path looks like video and its
            // type is 2. Everything else is put directly, including a video file with another
            // type.
            if (EditorFileUtils.isVideoFile(fileData.filePath) && fileData.type == 2) {
                // The remote name is fileName followed by fileExtension, so "clip" and ".mp4" give
                // "clip.mp4".
                UploadRequests.requestUploadAuth(
                    "CreateUploadVideo",
                    fileData.title ?: "",
                    fileData.fileName + fileData.fileExtension,
                    fileData.fileSize.toString(),
                    fileData.desc ?: "",
                    ""
                )
                    .compose(RxTransformers.handleResponse())
                    .map(VideoAuthMapper(fileData))
                    .doOnNext { fileData ->
                        // 提取视频封面
                        val retr = MediaMetadataRetriever()
                        // Runs after VideoAuthMapper has put the video, on the same FileData it
                        // returned, which by now carries videoId.
                        retr.setDataSource(fileData.filePath)
                        // Width and height are read before release() below and are stored on the
                        // FileData after it.
                        val width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt() // 视频宽度
                        val height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt() // 视频高度
                        // May be null. Then no JPEG is written and the cover upload below is
                        // skipped, unless a file with that name already exists.
                        val frame = retr.frameAtTime
                        // The file is named by videoId, so videoId "abc" gives "<img
                        // dir>/abc.jpg".
                        val coverPath = "${getExternalImgDir(MyApp.instance)}/${fileData.videoId}.jpg"
                        val coverFile = File(coverPath)
                        if (frame != null) {
                            var fos: BufferedOutputStream? = null
                            try {
                                fos = BufferedOutputStream(FileOutputStream(coverFile))
                                // 100 is the highest JPEG quality setting.
                                frame.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                fos.flush()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                // close runs in finally, so the stream is closed even when
                                // compress throws, and a failure of close itself is dropped.
                                try {
                                    fos?.close()
                                } catch (e: Exception) {
                                }
                            }
                        }
                        retr.release()
                        fileData.width = width
                        fileData.height = height
                        // The gate is the file on disk rather than the frame, so a compress that
                        // produced no file skips the cover upload.
                        if (coverFile.exists()) {
                            // 上传封面图片
                            getOssTokenObservable()
                                .subscribe(
                                    { uploadReportResponse ->
                                        val ossClient = OSSUtils.createOssClient(uploadReportResponse)
                                        // The key comes from the token response, the local cover
                                        // path and uploadDir, and a null uploadDir becomes an
                                        // empty string.
                                        val objectKey = OSSUtils.buildObjectKey(uploadReportResponse, coverPath, uploadDir ?: "")
                                        // Takes the last path segment, so ".../img/abc.jpg" gives
                                        // "abc.jpg". A path without a slash is used as it is.
                                        val filename = if (coverPath.indexOf("/") != -1)
                                            coverPath.substring(coverPath.lastIndexOf("/") + 1)
                                        else coverPath
                                        // Encoded for the Content-Disposition value, where
                                        // URLEncoder turns a space into "+".
                                        val encodeFilename = URLEncoder.encode(filename)
                                        val metaData = ObjectMetadata().apply {
                                            setHeader("Content-Disposition", "attachment;filename=$encodeFilename")
                                        }
                                        try {
                                            // A synchronous put. Both exceptions are caught with
                                            // empty handlers, so the lines below run whether or
                                            // not the put threw.
                                            ossClient.putObject(
                                                PutObjectRequest(
                                                    uploadReportResponse.oss_bucket_name,
                                                    objectKey,
                                                    coverPath,
                                                    metaData
                                                )
                                            )
                                        } catch (clientException: ClientException) {
                                        } catch (serviceException: ServiceException) {
                                        }
                                        // Removes the local JPEG once the put attempt returns.
                                        coverFile.delete()
                                        // The CDN base and the object key joined by a slash, so
                                        // base "B" and key "K" give "B/K".
                                        fileData.cover_url =
                                            "${uploadReportResponse.oss_cdn_url}/${objectKey}"
                                    }, ErrorIgnorer)
                        }
                    }.subscribe(UploadFileIgnorer, UploadErrorLogger).bindToActivityLifecycle(getActivity())

            } else {
                // The direct path fetches a token, then puts the file from its local path under a
                // key built from that path and uploadDir.
                getOssTokenObservable()
                    .subscribe(
                        { uploadReportResponse ->
                            logDebug(
                                "uploadFile",
                                "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}"
                            )
                            val ossClient = OSSUtils.createOssClient(uploadReportResponse)
                            val objectKey = OSSUtils.buildObjectKey(uploadReportResponse, fileData.filePath ?: "", uploadDir ?: "")
                            // Only fileName goes into the header; fileExtension is not added.
                            val encodeFilename = URLEncoder.encode(fileData.fileName)
                            val metaData = ObjectMetadata().apply {
                                setHeader("Content-Disposition", "attachment;filename=$encodeFilename")
                            }
                            // On either caught exception the lambda returns before fileUrl is set,
                            // so the file later fails the allUploaded check.
                            try {
                                ossClient.putObject(
                                    PutObjectRequest(
                                        uploadReportResponse.oss_bucket_name,
                                        objectKey,
                                        fileData.filePath,
                                        metaData
                                    )
                                )
                            } catch (clientException: ClientException) {
                                return@subscribe
                            } catch (serviceException: ServiceException) {
                                return@subscribe
                            }
                            // Reached only after a successful put, so base "B" and key "K" give
                            // fileUrl "B/K".
                            fileData.fileUrl = "${uploadReportResponse.oss_cdn_url}/${objectKey}"
                            logDebug("uploadFile","fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                        }, CoverErrorLogger)
                    .bindToActivityLifecycle(getActivity())
            }
        }.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs on the thread that subscribes, so the loading view is turned
                // on as soon as uploadFiles is called.
                getActivity().loading(true)
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe(FileDataIgnorer, Consumer { t ->
                logDebug("uploadFile", t.message.toString())
                // An error in the outer stream ends it here and turns the loading view off.
                getActivity().loading(false)
            }, Action {
                logDebug("uploadFile", "onComplete")
                // Every file has either an http url or a video id
                val allUploaded = uploadFiles.all { it.fileUrl?.startsWith("http") == true || !it.videoId.isNullOrEmpty() }
                // Example: a file whose fileUrl starts with "http" and a video with videoId "v1"
                // both pass, while a file whose put failed has neither, so loading is switched off
                // instead. An empty list passes, because all() is true when there are no items.
                if (allUploaded) {
                    // Loading is not switched off on this path; only the else branch does that.
                    onUploadComplete?.invoke()
                } else {
                    getActivity().loading(false)
                }
            })
            .bindToActivityLifecycle(getActivity())
    }

    /**
     * Always passes true, so the topic token key is read, and every token received, cached or
     * fresh, is written back under the topic key by OssTokenCacheWriter.
     */
    private fun getOssTokenObservable(): Observable<OSSUtils.OssTokenResponse> = Observable
        .just(true)
        .flatMap(OssTokenProvider)
        .doOnNext(OssTokenCacheWriter)

    override fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

    }

    override fun release() {

    }
}
