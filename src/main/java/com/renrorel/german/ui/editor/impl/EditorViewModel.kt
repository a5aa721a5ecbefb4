/*
 * Backs the editor screen by reading a coterie, an editor model and a punch theme event from the
 * launching intent's URI query, then publishing them through the LiveData fields inherited from
 * EditorBase, and it may also load subject details through PunchReq. It uploads attached files to
 * Alibaba Cloud OSS, starting one upload per file from an IO-thread stream, and writes each
 * resulting URL, plus a video id for videos, back onto the FileData objects. handleIntent has to
 * run before setupViews, because setupViews publishes what handleIntent parsed. When the file
 * stream completes, submitUpload is called if every file has a URL or video id; otherwise only
 * loading is switched off.
 */
package com.renrorel.german.ui.editor.impl

import android.content.Intent
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.MyApp
import com.renrorel.german.model.Att
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.network.req.UploadRequests as UploadReq
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.putString
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import org.json.JSONObject

class EditorViewModel(activity: AppBaseActivity) : EditorBase(activity) {

    private val activity: AppBaseActivity = activity

    /**
     * These hold what handleIntent parsed until setupViews copies them into LiveData, and each
     * stays null if the intent, its data or the matching query parameter is absent.
     */
    private var coterieValue: Coterie? = null
    private var typeEditorModel: TypeEditorExtModel? = null
    private var punchThemeEventValue: CreatePunchThemeEvent? = null

    /**
     * The LiveData holders are created here before any other method uses them, although the rest
     * of the class still reaches them through safe calls.
     */
    init {
        saving = MutableLiveData()
        this.coterie = MutableLiveData()
        this.editorModel = MutableLiveData()
        this.punchThemeEvent = MutableLiveData()
        this.subject = MutableLiveData()
    }


    override fun getActivity(): AppBaseActivity = activity

    /**
     * Nothing is read when the intent or its data URI is null, so all three parsed fields stay
     * null.
     */
    override fun handleIntent(intent: Intent?) {
        intent?.data?.run {
            val coterieString = getQueryParameter(KeyConstants.KEY_COTERIE)
            val editorModelString = getQueryParameter(KeyConstants.KEY_EXT_MODEL)
            val punchThemeEventString = getQueryParameter(KeyConstants.EXTRA_PUNCH_THEME_EVENT)

            // Each parameter is decoded with its own Gson instance; a missing parameter gives null
            // instead of an error, while malformed JSON throws JsonSyntaxException out of this
            // method.
            this@EditorViewModel.coterieValue = Gson().fromJson(coterieString, object : TypeToken<Coterie>() {}.type)
            this@EditorViewModel.typeEditorModel = Gson().fromJson(editorModelString, object :
                TypeToken<TypeEditorExtModel>() {}.type)
            this@EditorViewModel.punchThemeEventValue = Gson().fromJson(punchThemeEventString, object :
                TypeToken<CreatePunchThemeEvent>() {}.type)
        }
    }

    override fun setupViews() {
        coterie?.setValue(coterieValue)
        editorModel?.setValue(typeEditorModel)
        // saving is set to true on every call, before the optional subject request starts.
        saving?.setValue(true)
        if (punchThemeEvent != null) {
            punchThemeEvent?.setValue(punchThemeEventValue)
        } else {
            val model = typeEditorModel
            val cid = coterieValue?.identifier
            // The subject detail request is made only when an editor model with a non-empty
            // subjectId and a coterie identifier are both present; otherwise subject is left
            // unset.
            if (model != null && model.subjectId.isNotEmpty() && cid != null) {
                val subscribe: Disposable =
                    PunchReq.subjectDetail(
                        cid,
                        model.activityId,
                        model.subjectId,
                        true
                    )
                        .compose(RxTransformers.delayedLoadingTransformer())
                        .compose(RxTransformers.handleResponse(cid))
                        .subscribe(
                            {
                                // A successful result goes straight into subject, and the empty
                                // error handler below drops any failure without a message.
                                subject?.value = it
                            },
                            { }
                        )

                RxTransformers.bindToActivityLifecycle(subscribe, activity)
            }
        }
    }

    override fun uploadFiles(
        uploadFiles: List<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // Each FileData is emitted on an IO thread, and doOnNext starts a separate upload
        // subscription per file: the video upload-auth path for video files of type 2, and the OSS
        // token path for everything else.
        val observable = Flowable.fromIterable(uploadFiles)
            .onBackpressureBuffer()
            .subscribeOn(Schedulers.io())
            .doOnNext({ fileData ->
                logDebug("uploadFile", "fileData = ${fileData.filePath} , current thread = ${Thread.currentThread().name}")
                // An existing non-empty fileUrl is preferred over the local filePath for the video
                // check, so a null or empty fileUrl falls back to filePath.
                val url = fileData.fileUrl.takeUnless { it.isNullOrEmpty() } ?: fileData.filePath
                // Both conditions are required, so a video-looking path whose type is not 2 takes
                // the generic OSS branch.
                if (EditorFileUtils.isVideoFile(url) && fileData.type == 2) {
                    val observable = UploadReq.getUploadAuth("CreateUploadVideo", fileData.title,
                        fileData.fileName + fileData.fileExtension, fileData.fileSize.toString(), fileData.desc, "")
                        .compose(RxTransformers.handleResponse())
                        .subscribe(
                            { result ->
                                logDebug("uploadFile", "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}")
                                // Base64解码
                                val oss = String(Base64.decode(result.uploadAddress, Base64.DEFAULT))
                                // uploadAddress and uploadAuth arrive Base64-encoded, and each
                                // decodes to a JSON object.
                                val auth = String(Base64.decode(result.uploadAuth, Base64.DEFAULT))

                                // Json转换Obj模型
                                val authInfo: JSONObject = JSONObject(oss)
                                val authJson: JSONObject = JSONObject(auth)
                                // A missing key makes getString throw JSONException, which RxJava
                                // passes to the error handler below, so the file gets no URL.
                                val bucketName = authInfo.getString("Bucket")
                                val oosEndpoint = authInfo.getString("Endpoint")
                                val objectKey = authInfo.getString("FileName")

                                val ossClient = OSSUtils.createOssClientFromJson(oosEndpoint, authJson)
                                try {
                                    // putObject uploads synchronously from the local filePath, and
                                    // on a client or service exception the handler returns early,
                                    // leaving fileUrl and videoId as they were.
                                    val put = PutObjectRequest(bucketName, objectKey, fileData.filePath, ObjectMetadata())
                                    ossClient.putObject(put)
                                } catch (e: ClientException) {
                                    // 客户端异常，例如网络异常等。
                                    return@subscribe
                                } catch (e: ServiceException) {
                                    // 服务端异常。
                                    return@subscribe
                                }

                                // The stored URL is endpoint and object key joined by a slash, for
                                // example endpoint E and key K give "E/K", and the video id lets
                                // the completion check accept this file even without a URL.
                                fileData.fileUrl = "$oosEndpoint/$objectKey"
                                fileData.videoId = result.videoId
                                logDebug("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                            },
                            {
                                logDebug("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${it.message}")
                            }
                        )
                    RxTransformers.bindToActivityLifecycle(observable, activity)
                } else {
                    val uploadObservable = getOssTokenObservable().subscribe({ tokenObject ->
                        logDebug("uploadFile", "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}")
                        // The client and object key come from the cached or fresh token, the local
                        // path and the current coterie identifier, with an empty string used for
                        // whichever of the last two is absent.
                        val ossClient = OSSUtils.createOssClient(tokenObject)
                        val uploadKey = OSSUtils.buildObjectKey(
                            tokenObject, fileData.filePath ?: "", coterie?.value?.identifier ?: "")

                        // The download name is the part after the last slash, for example
                        // "/sdcard/a/photo.jpg" gives "photo.jpg", and a path without a slash is
                        // used whole.
                        val fileName = if (fileData.filePath.orEmpty().indexOf("/") != -1) {
                            fileData.filePath!!.substring(fileData.filePath!!.lastIndexOf("/") + 1)
                        } else {
                            fileData.filePath
                        }

                        // Get the encoded filename
                        val encodedFilename: String = URLEncoder.encode(fileName)
                        // The one-argument URLEncoder.encode uses the platform default charset and
                        // turns spaces into '+'; the Content-Disposition header makes a download
                        // come as an attachment under that name.
                        val metadata = ObjectMetadata()
                        metadata.setHeader("Content-Disposition", "attachment;filename=$encodedFilename")

                        try {
                            // The object goes into the token's bucket under uploadKey, and a
                            // failure returns early with fileUrl unset.
                            val put = PutObjectRequest(tokenObject.oss_bucket_name, uploadKey, fileData.filePath, metadata)
                            ossClient.putObject(put)
                        } catch (e: ClientException) {
                            // 客户端异常，例如网络异常等。
                            return@subscribe
                        } catch (e: ServiceException) {
                            // 服务端异常。
                            return@subscribe
                        }

                        // The public URL is the CDN base and key joined by a slash, for example
                        // base B and key K give "B/K".
                        fileData.fileUrl = "${tokenObject.oss_cdn_url}/$uploadKey"
                        logDebug("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                    }, {
                        logDebug("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${it.message}")
                    })
                    RxTransformers.bindToActivityLifecycle(uploadObservable, activity)
                }

            }).observeOn(AndroidSchedulers.mainThread()).subscribe({

                }, {
                    // An error in the outer stream is only logged, and neither submitUpload nor
                    // loading(false) runs afterwards, because onComplete is not called after
                    // onError.
                    logDebug("uploadFile", it.message.toString())
                }) {
                    logDebug("uploadFile", "onComplete")
                    // Submit only if no file is left without both a URL and a video id
                    val any = uploadFiles.any { it.fileUrl.isNullOrEmpty() && it.videoId.isNullOrEmpty() }
                    if (!any) {
                        submitUpload(tripleObservable, extTripleObservable)
                    } else {
                        // When any file still lacks both values, the upload is not retried here
                        // and only the loading indicator is turned off.
                        activity.loading(false)
                    }
                }
        RxTransformers.bindToActivityLifecycle(observable, activity)
    }

    // Reuses the cached OSS token while it is valid, otherwise requests a new one
    private fun getOssTokenObservable(): Observable<OSSUtils.OssTokenResponse> {
        // The stream starts from a fixed true, so isTopic is always true: the topic token key is
        // read, and getOssToken(true) is requested when a new token is needed.
        return Observable.just(true)
            .flatMap { isTopic ->
                val token = MyApp.instance.getString(
                        if (isTopic) AppConfig.OSS_FILE_TOKEN_FOR_TOPIC else AppConfig.OSS_FILE_TOKEN_FOR_JOB, "")
                val tokenObject = AppConfig.gson.fromJson(token, OSSUtils.OssTokenResponse::class.java)
                // A fresh token is requested when the stored one fails to parse to an object, is
                // expired according to OSSUtils.isTokenValid, or lacks an access key id or secret.
                if (tokenObject != null && OSSUtils.isTokenValid(tokenObject.expiration) &&
                        !tokenObject.access_key_id.isNullOrEmpty() && !tokenObject.access_key_secret.isNullOrEmpty()) {
                    Observable.just(tokenObject)
                } else {
                    UploadReq.getOssToken(isTopic).compose(RxTransformers.handleResponse())
                }
            }
            .doOnNext {
                // Every emitted token, whether reused or fresh, is written back as JSON under the
                // topic key, so the cache is rewritten even when it was reused.
                MyApp.instance.putString(AppConfig.OSS_FILE_TOKEN_FOR_TOPIC, Gson().toJson(it).toString())
            }
    }


    override fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
    }

    override fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
    }

    override fun onItemSelected(position: Int) {
    }

    override fun release() {
    }
}
