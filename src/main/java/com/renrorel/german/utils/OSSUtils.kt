/*
 * Uploads local files and videos to object storage from background threads, and reports progress,
 * results and errors to an UploadListener on the main looper. A file upload reads a cached STS
 * token from the app's string store. If that token is absent, expired or missing keys, it fetches
 * and stores a new one, then builds an object key and does an async put whose callback returns a
 * CDN URL. A video upload first asks the server for upload auth, decodes its Base64 address and
 * credentials into a client and puts the video. It then saves a frame as a JPEG cover and uploads
 * that through the same token flow, adding fields to one JsonObject before a single final
 * onSuccess. Topic and regular uploads keep separate token entries, and listeners are carried in
 * soft or weak references.
 */
package com.renrorel.german.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.german.BaseApp
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.api.response.uploadAddress
import com.renrorel.german.api.response.uploadAuth
import com.renrorel.german.api.response.videoId
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.model.ErrorDetail
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.editor.main.FileData
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.renrorel.german.utils.externalImgDir as getExternalImgDir

/**
 * OSS upload utility class.
 * Listeners are held through soft or weak references and results are posted to the main thread via Handler.
 */
object OSSUtils {

    /**
     * At most five upload tasks run at a time, and further calls queue until a thread is free.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)

    /**
     * SimpleDateFormat is not thread-safe, and executor and callback threads share this one
     * instance, so buildObjectKey formats while holding its lock. The pattern gives an eight-digit
     * day folder wrapped in slashes, which is why no separator is added around it.
     */
    private val dateFormat = SimpleDateFormat("/yyyyMMdd/", Locale.getDefault())

    /**
     * Asynchronous file upload - public interface
     * @param filePath file path
     * @param isTopic is topic upload
     * @param listener upload callback listener (soft reference)
     * @param identifierId identifier ID
     * @param prefix custom OSS path prefix
     */
    fun uploadFileAsync(
        filePath: String,
        isTopic: Boolean,
        listener: UploadListener,
        identifierId: String = "",
        prefix: String? = null
    ) {
        // The task holds only this soft reference while it waits in the queue, so the listener can
        // be reclaimed under memory pressure, and a cleared reference stops the task before any
        // token work.
        val modBaseReference = SoftReference<UploadListener?>(listener)
        executor.execute(FileUploadTask(isTopic, modBaseReference, filePath, identifierId, prefix))
    }

    /**
     * Asynchronous video upload - public interface
     * @param fileData file data
     * @param listener upload callback listener (soft reference)
     * @param identifierId identifier ID
     */
    fun uploadVideoAsync(fileData: FileData, listener: UploadListener, identifierId: String) {
        // VideoUploadTask passes the listener it unwraps to createUploadVideo, which checks it
        // once before the server request.
        val modBaseReference = SoftReference<UploadListener?>(listener)
        executor.execute(VideoUploadTask(fileData, modBaseReference, identifierId))
    }

    /**
     * time is an expiry in epoch seconds, and it is compared with the current time in milliseconds
     * by multiplying it by 1000. For example, 1,700,000,000 stays valid while currentTimeMillis is
     * below 1,700,000,000,000. Zero is the field's default and means no token was stored, so it
     * counts as invalid. There is no safety margin, so a token one millisecond from expiry still
     * passes.
     */
    fun isTokenValid(time: Long): Boolean {
        if (time == 0L) return false
        val ctime = System.currentTimeMillis()
        return ctime < time * 1000
    }

    /**
     * Without a prefix the key is oss_dir_name, then identifierId (or "avatar" when it is empty),
     * then the day folder, a random UUID and the extension. For example, dir "d", id "42" and path
     * "x/b.jpg" give "d/42/<day>/<uuid>.jpg". With a prefix the key is "prefix/<uuid>.jpg": the
     * date folder is left out and oss_dir_name is ignored. A new UUID on each call means repeated
     * uploads of the same file never overwrite each other.
     */
    fun buildObjectKey(response: OssTokenResponse, path: String, identifierId: String, prefix: String? = null): String {
        val sb = StringBuilder()

        // Build path
        val dateStr = synchronized(dateFormat) { dateFormat.format(System.currentTimeMillis()) }
        // The day folder begins with a slash, so it is added only when the name will be joined
        // straight onto the directory and id with no separator.
        if (prefix.isNullOrEmpty()) {
            sb.append(dateStr)
        }
        sb.append(UUID.randomUUID().toString())

        // Add file extension
        val ext = if (path.contains(".")) {
            // The extension is taken from the last dot onward, including the dot.
            path.substring(path.lastIndexOf("."))
        } else {
            path
        }
        sb.append(ext)

        val fileName = sb.toString()

        // If there is a prefix, use it directly
        if (!prefix.isNullOrEmpty()) {
            // A caller-supplied prefix is trusted as the full directory, and no slash is trimmed
            // from it.
            return "$prefix/$fileName"
        }

        // Otherwise use the OSS directory name
        return if (identifierId.isEmpty()) {
            "${response.oss_dir_name}/avatar${fileName}"
        } else {
            "${response.oss_dir_name}/$identifierId${fileName}"
        }
    }

    /**
     * Chat icons always get a ".png" key under the identifier's chat_icon folder, whatever the
     * source format, and no date folder.
     */
    fun buildChatIconKey(response: OssTokenResponse, identifierId: String): String {
        val name = UUID.randomUUID().toString()
        return "${response.oss_dir_name}/$identifierId/chat_icon/$name.png"
    }

    /**
     * A new client is built for each upload from the cached token. The three !! operators throw
     * NullPointerException if the key id, secret or security token is null.
     */
    fun createOssClient(response: OssTokenResponse): OSSClient {
        val endpoint = response.endpoint
        val credentialProvider =
            OSSStsTokenCredentialProvider(
                response.access_key_id!!,
                response.access_key_secret!!,
                response.security_token!!,
            )
        return OSSClient(MyApp.instance, endpoint, credentialProvider)
    }

    /**
     * The credentials come from the decoded upload-auth JSON rather than the cached token, so
     * video uploads do not use the shared STS cache.
     */
    fun createOssClientFromJson(oosEndpoint: String, jsonAuthString: JSONObject): OSSClient {
        val accessId = jsonAuthString.getString("AccessKeyId")
        val accessKey = jsonAuthString.getString("AccessKeySecret")
        val sessionToken = jsonAuthString.getString("SecurityToken")
        // The Expiration value is discarded, but getString still throws JSONException if the key
        // is missing, just as it does for the three credentials above.
        jsonAuthString.getString("Expiration")

        val credentialProvider = OSSStsTokenCredentialProvider(
            accessId,
            accessKey,
            sessionToken
        )
        return OSSClient(MyApp.instance, oosEndpoint, credentialProvider)
    }

    @Keep
    class OssTokenResponse : BaseResponse() {
        var access_key_id: String? = null
        var access_key_secret: String? = null
        var security_token: String? = null
        /**
         * This is the expiry in epoch seconds, as isTokenValid reads it. It stays 0 when the
         * server omits it, which makes the token invalid.
         */
        var expiration: Long = 0
        var session_name: String? = null
        var oss_bucket_name: String? = null
        var oss_dir_name: String? = null
        var oss_area: String? = null
        var endpoint: String? = null
        /**
         * This is the base of every returned file and cover URL, joined to the object key with a
         * single "/".
         */
        var oss_cdn_url: String? = null
    }

    /**
     * All three methods are called only through posts to the main looper. onSuccess for a file
     * carries type 0 and fileUrl. For a video it carries type, videoUrl, videoId, videoWidth,
     * videoHeight and, when a cover was attempted, coverUrl. onError may get an empty string.
     */
    interface UploadListener {
        fun onSuccess(json: JsonObject?)
        fun onError(msg: String)
        fun onProgress(current: Long, total: Long)
    }

    /**
     * File upload task - holds the listener through a SoftReference
     */
    private class FileUploadTask(
        private val isTopic: Boolean,
        private val modBaseReference: SoftReference<UploadListener?>,
        private val filePath: String,
        private val identifierId: String,
        private val prefix: String?
    ) : Runnable {
        /**
         * This runs on an executor thread. It picks the token, decides between fetching a token
         * and uploading, and hands off to asynchronous calls.
         */
        override fun run() {
            // Topic uploads read a separate token entry, so a token fetched for one kind is never
            // reused for the other.
            val tokenJson = if (isTopic) CoterieUtils.topicTokenKey() else CoterieUtils.tokenKey()
            val oss = MyApp.instance.getString(tokenJson, "")
            // Gson returns null for an empty string, so a first run with nothing cached falls into
            // the token request below.
            val ossToken = CoterieUtils.gson().fromJson(oss, OssTokenResponse::class.java)

            // Check if reference is valid
            if (modBaseReference.get() == null) {
                Handler(Looper.getMainLooper()).post {
                    modBaseReference.get()?.onError("")
                }
                return
            }

            // Only the expiry, key id and secret are checked here. createOssClient also requires
            // security_token to be non-null.
            if (ossToken == null || !isTokenValid(ossToken.expiration) ||
                ossToken.access_key_id.isNullOrEmpty() ||
                ossToken.access_key_secret.isNullOrEmpty()) {
                // Token invalid, re-request
                requestToken(isTopic, filePath, modBaseReference.get(), identifierId, prefix)
            } else {
                // Token valid, perform upload directly
                uploadFileWithToken(filePath, ossToken, modBaseReference.get(), identifierId, prefix)
            }
        }
    }

    /**
     * Video upload entry
     */
    private class VideoUploadTask(
        private val fd: FileData,
        private val modBaseReference: SoftReference<UploadListener?>,
        private val identifierId: String
    ) : Runnable {
        /**
         * The listener is not checked here; createUploadVideo checks it before contacting the
         * server.
         */
        override fun run() {
            // First create upload request to get VideoAuth
            createUploadVideo(fd, modBaseReference.get(), identifierId)
        }
    }

    /**
     * This is the success consumer of requestTokenForCover. It caches the new token, then uploads
     * the cover JPEG. A null response skips the upload and delivers the video result with no
     * coverUrl.
     */
    private class TokenSaveAndUpload(
        private val isTopic: Boolean,
        private val filePath: String,
        private val modBaseReference: UploadListener?,
        private val deleteSource: Boolean,
        private val identifierId: String,
        private val json: JsonObject
    ) : Consumer<OssTokenResponse?> {

        override fun accept(response: OssTokenResponse?) {
            // If the app instance is null the token is neither cached nor used, and the listener
            // never hears back.
            val act: BaseApp = MyApp.instance ?: return
            val key = if (isTopic) CoterieUtils.topicTokenKey() else CoterieUtils.tokenKey()
            // Gson writes a null response as the text "null", which parses back to null, so the
            // next upload requests a token again.
            val oss = Gson().toJson(response)
            act.putString(key, oss)

            logDebug(msg = "time=" + response?.expiration)
            logDebug(msg = "ctime=" + System.currentTimeMillis())

            if (response != null) {
                // deleteSource is true on the video path, so the temporary JPEG is removed once
                // the cover put finishes either way.
                uploadCoverWithToken(filePath, response, modBaseReference, deleteSource, identifierId, json)
            } else {
                Handler(Looper.getMainLooper()).post {
                    modBaseReference?.onSuccess(json)
                }
            }
        }
    }

    /**
     * File upload progress callback - using SoftReference
     */
    private class FileProgressReporter(
        private val reference: SoftReference<UploadListener?>
    ) : OSSProgressCallback<PutObjectRequest> {
        /**
         * The SDK calls this on its own thread. The reference is checked again inside the post
         * because it can be cleared before the main looper runs it.
         */
        override fun onProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long) {
            if (reference.get() != null) {
                Handler(Looper.getMainLooper()).post {
                    reference.get()?.onProgress(currentSize, totalSize)
                }
            }
        }
    }

    /**
     * File upload callback - results are posted to the main thread via Handler
     */
    private class FileUploadCallback(
        private val ossToken: OssTokenResponse,
        private val objectKey: String,
        private val reference: SoftReference<UploadListener?>
    ) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

        /**
         * The URL is built from the CDN base and the same key that was put, so base B and key
         * "d/42/<day>/<uuid>.jpg" give "B/d/42/<day>/<uuid>.jpg".
         */
        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            Handler(Looper.getMainLooper()).post {
                val json = JsonObject()
                val s = ossToken.oss_cdn_url + "/" + objectKey
                // Type 0 marks a plain file result; video results carry fd.type instead.
                json.addProperty("type", 0)
                json.addProperty("fileUrl", s)
                reference.get()?.onSuccess(json)
            }
        }

        override fun onFailure(
            request: PutObjectRequest,
            clientException: ClientException?,
            serviceException: ServiceException?
        ) {
            // The client message comes first, then a newline and the service message. With only a
            // service error the text starts with a newline, and with neither it is empty.
            val sb = StringBuilder()
            if (clientException != null) {
                clientException.printStackTrace()
                sb.append(clientException.message ?: "")
            }
            if (serviceException != null) {
                sb.append("\n").append(serviceException.message)
            }

            Handler(Looper.getMainLooper()).post {
                reference.get()?.onError(sb.toString())
            }
        }
    }

    /**
     * Video upload progress callback - using SoftReference
     */
    private class VideoProgressReporter(
        private val endpoint: String,
        private val bucket: String,
        private val fileName: String,
        private val uploadAddress: JSONObject,
        private val uploadAuth: String,
        private val fd: FileData,
        private val reference: SoftReference<UploadListener?>,
        private val ua: UploadVideoAuthResponse,
        private val identifierId: String
    ) : OSSProgressCallback<PutObjectRequest> {
        /**
         * This forwards only byte counts. The other constructor values are only stored.
         */
        override fun onProgress(request: PutObjectRequest, currentSize: Long, totalSize: Long) {
            if (reference.get() != null) {
                Handler(Looper.getMainLooper()).post {
                    reference.get()?.onProgress(currentSize, totalSize)
                }
            }
        }
    }

    /**
     * Video upload callback - results are posted to the main thread via Handler
     */
    private class VideoUploadCallback(
        private val endpoint: String,
        private val bucket: String,
        private val fileName: String,
        private val uploadAddress: JSONObject,
        private val uploadAuth: String,
        private val fd: FileData,
        private val reference: SoftReference<UploadListener?>,
        private val ua: UploadVideoAuthResponse,
        private val identifierId: String
    ) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

        /**
         * Success here does not reach the listener yet. The result json goes on to the cover step,
         * which sends the one final onSuccess.
         */
        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            Log.d("uploadLocalVideo", "uploadVideoSucceed")
            Handler(Looper.getMainLooper()).post {
                val json = JsonObject()
                // The video URL joins the endpoint and FileName from the decoded upload address,
                // not the CDN base used for files.
                val s = endpoint + "/" + fileName
                json.addProperty("type", fd.type)
                json.addProperty("videoUrl", s)
                json.addProperty("videoId", ua.videoId)
                // This runs on the main thread, and isTopic is fixed to true, so the cover always
                // uses the topic token entry. A listener that is already gone arrives as null, but
                // the frame is still extracted.
                uploadVideoCover(fd, true, ua.videoId, reference.get(), identifierId, json)
            }
        }

        override fun onFailure(
            request: PutObjectRequest,
            clientException: ClientException?,
            serviceException: ServiceException?
        ) {
            // A failed video put ends the chain with onError, so no cover is made.
            Log.d("uploadLocalVideo", "uploadVideoFailed")
            val sb = StringBuilder()
            if (clientException != null) {
                clientException.printStackTrace()
                sb.append(clientException.message ?: "")
            }
            if (serviceException != null) {
                sb.append("\n").append(serviceException.message)
            }

            Handler(Looper.getMainLooper()).post {
                reference.get()?.onError(sb.toString())
            }
        }
    }

    /**
     * Upload file with token
     */
    private fun uploadFileWithToken(
        filePath: String,
        ossToken: OssTokenResponse,
        modBase: UploadListener?,
        identifierId: String,
        prefix: String?
    ) {
        val ossClient = createOssClient(ossToken)
        val reference = SoftReference(modBase)

        // No identifier-free fallback applies when a prefix is given; see buildObjectKey for the
        // key layouts.
        val objectKey = buildObjectKey(ossToken, filePath, identifierId, prefix)

        // Only the last path segment is used as the download name. The object key keeps the random
        // UUID.
        val fileName = if (filePath.contains("/")) {
            filePath.substring(filePath.lastIndexOf("/") + 1)
        } else {
            filePath
        }
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into "+".
        val encode = URLEncoder.encode(fileName)

        val metadata = ObjectMetadata()
        // This header tells downloaders to save the object as an attachment under the local file
        // name rather than the UUID key.
        metadata.setHeader("Content-Disposition", "attachment;filename=$encode")

        val put = PutObjectRequest(
            ossToken.oss_bucket_name,
            objectKey,
            filePath,
            metadata
        )

        // The progress callback must be set before asyncPutObject, because the request is handed
        // to the SDK at that point.
        put.progressCallback = FileProgressReporter(reference)

        ossClient.asyncPutObject(put, FileUploadCallback(ossToken, objectKey, reference))
    }

    /**
     * Upload cover
     */
    private fun uploadCoverWithToken(
        filePath: String,
        ossToken: OssTokenResponse,
        modBase: UploadListener?,
        delete: Boolean,
        identifierId: String,
        json: JsonObject
    ) {
        val ossClient = createOssClient(ossToken)
        val reference = SoftReference(modBase)
        // Cover keys never take a prefix, so they always sit in a day folder under the identifier
        // (or "avatar"). No progress callback is attached, so the listener gets no onProgress for
        // covers.
        val objectKey = buildObjectKey(ossToken, filePath, identifierId)

        var fileName = filePath
        if (filePath.contains("/")) {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1)
        }
        val encode = URLEncoder.encode(fileName)

        val metadata = ObjectMetadata()
        metadata.setHeader("Content-Disposition", "attachment;filename=$encode")
        val put = PutObjectRequest(
            ossToken.oss_bucket_name,
            objectKey,
            filePath,
            metadata
        )
        ossClient.asyncPutObject(put, CoverUploadCallback(delete, filePath, ossToken, objectKey, json, reference))
    }

    /**
     * Cover upload callback - on failure the listener still gets the json, with an empty coverUrl
     */
    private class CoverUploadCallback(
        private val delete: Boolean,
        private val filePath: String,
        private val ossToken: OssTokenResponse,
        private val objectKey: String,
        private val json: JsonObject,
        private val reference: SoftReference<UploadListener?>
    ) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

        override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
            // The local file is deleted before the result is posted, so the listener never sees
            // the temporary JPEG.
            if (delete) {
                val it = File(filePath)
                if (it.exists()) {
                    it.delete()
                }
            }
            Handler(Looper.getMainLooper()).post {
                val s = ossToken.oss_cdn_url + "/" + objectKey
                json.addProperty("coverUrl", s)
                reference.get()?.onSuccess(json)
            }
        }

        override fun onFailure(
            request: PutObjectRequest,
            clientException: ClientException?,
            serviceException: ServiceException?
        ) {
            // On failure the JPEG is still deleted, and the video result is still delivered
            // through onSuccess.
            if (delete) {
                val it = File(filePath)
                if (it.exists()) {
                    it.delete()
                }
            }

            val s = StringBuilder()
            if (clientException != null) {
                clientException.printStackTrace()
                s.append(clientException.message ?: "")
            }
            if (serviceException != null) {
                s.append("\n").append(serviceException.message)
            }

            Handler(Looper.getMainLooper()).post {
                // An empty coverUrl tells the listener the cover failed. When no frame file was
                // written, coverUrl is left out instead.
                json.addProperty("coverUrl", "")
                reference.get()?.onSuccess(json)
            }
        }
    }

    /**
     * This fetches a fresh token through the app's network transformers. TokenSaver caches it and
     * retries the file upload, and TokenErrorNotifier reports the failure.
     */
    private fun requestToken(isTopic: Boolean, path: String, modBase: UploadListener?, identifierId: String, prefix: String?) {
        RxTransformers
            .applyNetSchedulers(UploadRequests.getOssToken(true))
            .compose(RxTransformers.handleResponse())
            .subscribe(
                TokenSaver(isTopic, modBase, path, identifierId, prefix),
                TokenErrorNotifier(modBase)
            )
    }

    /**
     * Token save and upload consumer
     */
    private class TokenSaver(
        private val isTopic: Boolean,
        private val modBase: UploadListener?,
        private val filePath: String,
        private val identifierId: String,
        private val prefix: String?
    ) : Consumer<OssTokenResponse?> {

        override fun accept(response: OssTokenResponse?) {
            val key = if (isTopic) CoterieUtils.topicTokenKey() else CoterieUtils.tokenKey()
            // The response is cached before the null checks, so a null response overwrites any
            // previous token with "null".
            val json = Gson().toJson(response)
            MyApp.instance.putString(key, json)

            logDebug(msg = "time=" + response?.expiration)
            logDebug(msg = "ctime=" + System.currentTimeMillis())

            // When either the token or the listener is missing, the chain stops here and no
            // callback ever fires.
            if (response != null && modBase != null) {
                uploadFileWithToken(filePath, response, modBase, identifierId, prefix)
            }
        }
    }

    private class TokenErrorNotifier(
        private val modBase: UploadListener?
    ) : Consumer<Throwable> {
        /**
         * A server error such as one whose detail message is "quota" reports "quota". Any other
         * throwable reports its own message, or an empty string when that is null.
         */
        override fun accept(throwable: Throwable?) {
            Handler(Looper.getMainLooper()).post {
                if (modBase != null) {
                    // Server errors report their message; other failures, such as network
                    // errors, report the throwable's message.
                    val message = (throwable as? ServerThrowable)?.error?.error?.message
                        ?: throwable?.message ?: ""
                    modBase.onError(message)
                }
            }
        }
    }

    private fun createUploadVideo(
        fd: FileData,
        modBase: UploadListener?,
        identifierId: String
    ) {
        // The listener is held weakly here, unlike the soft references used elsewhere, and is
        // checked only once before the request. If it is already gone, nothing is sent and no
        // callback fires.
        val reference = WeakReference(modBase)

        if (reference.get() != null) {
            // The request carries the action name, the file name as title, the name with
            // extension, the size as decimal text, the description and an empty final argument.
            RxTransformers
                .applyNetSchedulers(
                    UploadRequests.requestUploadAuth(
                        "CreateUploadVideo",
                        fd.fileName,
                        fd.fileName + fd.fileExtension,
                        fd.fileSize.toString(),
                        fd.desc, ""
                    )
                )
                .compose(RxTransformers.handleResponse())
                .subscribe(
                    VideoAuthConsumer(fd, modBase, identifierId, reference),
                    VideoErrorNotifier(fd, modBase, identifierId, reference)
                )
        }
    }

    /**
     * Video authentication success consumer
     */
    private class VideoAuthConsumer(
        private val fd: FileData,
        private val modBase: UploadListener?,
        private val identifierId: String,
        private val modBaseReference: WeakReference<UploadListener?>
    ) : Consumer<UploadVideoAuthResponse> {

        /**
         * The strong modBase is passed on rather than the weak reference, so the listener stays
         * reachable through the upload. An exception thrown here, such as a JSONException from bad
         * auth data, goes to this subscription's error consumer under RxJava 2's lambda
         * subscribers.
         */
        override fun accept(ua: UploadVideoAuthResponse) {

            // Upload directly
            uploadVideoByAuth(fd, ua, modBase, identifierId)
        }
    }

    /**
     * Video authentication error notification
     */
    private class VideoErrorNotifier(
        private val fd: FileData,
        private val modBase: UploadListener?,
        private val identifierId: String,
        val modBaseReference: WeakReference<UploadListener?>
    ) : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            // Only a ServerThrowable with a nested error detail takes the VideoErrorPoster path.
            val error = (throwable as? ServerThrowable)?.error?.error
            // Errors that are not server errors with detail report the throwable's message.
            if (error != null) {
                Handler(Looper.getMainLooper()).post(VideoErrorPoster(error, this))
            } else {
                // Network errors and exceptions thrown by VideoAuthConsumer land here and report
                // their own message.
                Handler(Looper.getMainLooper()).post { modBaseReference.get()?.onError(throwable?.message ?: "") }
            }
        }
    }

    private class VideoErrorPoster(private val error: ErrorDetail, private val notifier: VideoErrorNotifier) : Runnable {
        override fun run() {
            // This runs on the main looper and reads the listener through the notifier's weak
            // reference, so a listener collected meanwhile gets no error.
            notifier.modBaseReference.get()?.onError(error.message)
        }
    }

    /**
     * Upload video
     */
    private fun uploadVideoByAuth(
        fd: FileData,
        ua: UploadVideoAuthResponse,
        modBase: UploadListener?,
        identifierId: String
    ) {
        // The strong listener is wrapped softly again, so during the put only the SDK callbacks
        // keep the reference.
        val modBaseReference = SoftReference(modBase)

        // Upload video
        val addressBytes = Base64.decode(ua.uploadAddress, Base64.DEFAULT)
        // String(bytes) decodes with the platform default charset, which on Android is UTF-8.
        val addressDecodeJson = String(addressBytes)
        val authBytes = Base64.decode(ua.uploadAuth, Base64.DEFAULT)
        val authDecodeJson = String(authBytes)
        val uploadAddress = JSONObject(addressDecodeJson)
        // Each getString throws JSONException when Bucket, Endpoint or FileName is missing, and
        // that exception ends the upload before any put.
        var bucket = uploadAddress.getString("Bucket")
        var endpoint = uploadAddress.getString("Endpoint")
        var fileName = uploadAddress.getString("FileName")
        val uploadAuth = JSONObject(authDecodeJson)
        val client = createOssClientFromJson(endpoint, uploadAuth)

        // FileName from the server becomes the object key directly. The metadata is empty, so
        // video objects get no Content-Disposition header, unlike file uploads.
        val req = PutObjectRequest(
            bucket,
            fileName,
            fd.filePath,
            ObjectMetadata()
        )

        // progress callback - using SoftReference
        req.progressCallback = VideoProgressReporter(endpoint, bucket, fileName, uploadAddress, authDecodeJson, fd, modBaseReference, ua, identifierId)

        // async upload callback - using SoftReference
        client.asyncPutObject(req, VideoUploadCallback(endpoint, bucket, fileName, uploadAddress, authDecodeJson, fd, modBaseReference, ua, identifierId))
    }

    private fun uploadVideoCover(
        fd: FileData,
        isTopic: Boolean,
        videoId: String?,
        modBase: UploadListener?,
        identifierId: String,
        json: JsonObject
    ) {
        // Use coroutine to process video cover in IO thread, then use Handler to switch to main thread for callback
        GlobalScope.launch(Dispatchers.IO) {
            // This is a second soft reference to the same listener, read later on the main thread.
            val modBaseReference = SoftReference(modBase)

            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(fd.filePath)

            // A missing width or height key releases the retriever and ends this coroutine with no
            // callback.
            val videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
                ?: run { mmr.release(); return@launch }
            val videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
                ?: run { mmr.release(); return@launch }

            // The cover file is named after the video id inside the app's external image
            // directory, so uploading the same video again overwrites it.
            val picPath = MyApp.instance.getExternalImgDir() + "/" + videoId + ".jpg"
            val picFile = File(picPath)
            val frameAtTime = mmr.frameAtTime
            // A null frame writes no file, and the exists check below then reports the result
            // without a cover.
            if (frameAtTime != null) {
                var bos: BufferedOutputStream? = null
                try {
                    bos = BufferedOutputStream(FileOutputStream(picFile))
                    // Quality 100 is the highest JPEG quality, giving the largest cover file.
                    frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    bos.flush()
                } catch (e: Exception){
                    e.printStackTrace()
                } finally {
                    try {
                        bos?.close()
                    } catch (_: Exception) {

                    }
                }
            }
            // The retriever is released only after the frame has been read and written. The early
            // returns above release it themselves.
            mmr.release()

            // Switch to main thread for callback
            Handler(Looper.getMainLooper()).post {
                // The dimensions are added before any branch, so every onSuccess from this path
                // includes them.
                json.addProperty("videoWidth", videoWidth)
                json.addProperty("videoHeight", videoHeight)

                if (!picFile.exists()) {
                    if (modBase != null) {
                        // This second post delivers onSuccess on a later pass of the main looper,
                        // after the current runnable finishes.
                        Handler(Looper.getMainLooper()).post {
                            modBaseReference.get()?.onSuccess(json)
                        }
                    }
                    return@post
                }

                val key = if (isTopic) CoterieUtils.topicTokenKey() else CoterieUtils.tokenKey()
                val oss = MyApp.instance.getString(key, "")
                val ossToken = CoterieUtils.gson().fromJson(oss, OssTokenResponse::class.java)

                // If the listener is gone, the cover is neither uploaded nor deleted, and no
                // callback fires.
                if (modBaseReference.get() == null) return@post

                if (ossToken == null || !isTokenValid(ossToken.expiration) ||
                    ossToken.access_key_id.isNullOrEmpty() ||
                    ossToken.access_key_secret.isNullOrEmpty()) {
                    // This is the same token test as FileUploadTask. The fetch always passes
                    // deleteSource true, so the JPEG is removed after the cover put.
                    requestTokenForCover(isTopic, picPath, modBaseReference.get(), true, identifierId, json)
                } else {
                    uploadCoverWithToken(picPath, ossToken, modBaseReference.get(), true, identifierId, json)
                }
            }
        }
    }

    private fun requestTokenForCover(
        isTopic: Boolean,
        filePath: String,
        modBase: UploadListener?,
        deleteSource: Boolean,
        identifierId: String,
        json: JsonObject
    ) {
        // With a null listener no token is requested, so the result and the JPEG stay unreported.
        modBase?.let {
            RxTransformers
                .applyNetSchedulers(UploadRequests.getOssToken(true))
                .compose(RxTransformers.handleResponse())
                .subscribe(
                    TokenSaveAndUpload(isTopic, filePath, modBase, deleteSource, identifierId, json),
                    Consumer<Throwable> {
                        // A token failure reports onSuccess with an empty coverUrl, like a failed
                        // cover upload.
                        Handler(Looper.getMainLooper()).post {
                            // A token failure gives the same outcome as a failed cover put: the
                            // listener still receives the video fields, with coverUrl empty.
                            json.addProperty("coverUrl", "")
                            modBase.onSuccess(json)
                        }
                    }
                )
        }
    }

    /**
     * Drops a Throwable without acting on it.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {

        }
    }
}
