/*
 * Uploads local files and videos to OSS and records the resulting URLs and statuses on FileData
 * and UploadMsg. For plain files, uploadFileAsync gets STS credentials through
 * fetchOssTokenForUpload, which prefers a token cached in preferences and otherwise requests one
 * and caches it. It then builds a client and a dated object key and puts the file. For videos,
 * uploadVideoAsync asks the server for base64-encoded upload address and credentials, puts the
 * video with them, then saves a cover frame to JPEG and uploads it with the profile token.
 * Failures are mapped to networkError or error with a message instead of being thrown.
 */
package com.renrorel.german.ui.service

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.model.ErrorDetail
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.OSSUtils.OssTokenResponse
import com.renrorel.german.utils.externalImgDir as getExternalImgDir
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putString
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object OssUploader {

    /**
     * The pattern has slashes on both sides so buildObjectKey can splice it straight between the
     * prefix and the UUID. SimpleDateFormat is not thread-safe, so every use is synchronized on
     * this instance.
     */
    private val dateDirFormat = SimpleDateFormat("/yyyyMMdd/", Locale.getDefault())

    /**
     * 文件上传阿里云
     * 返回的 uploadMsg 描述上传状态
     */
    fun uploadFileAsync(identifier: String, data: FileData, progressCallBack: OSSProgressCallback<PutObjectRequest>) = runBlocking(Dispatchers.IO) {
        // Collects the outcome; the token callback and both catch blocks write into it, and it is
        // the value runBlocking returns.
        val uploadMsg = UploadMsg()
        // Passes true, so the profile token cache key is used. On a cache hit the lambda runs
        // before this call returns, so uploadMsg already holds the upload result at the end of the
        // block.
        fetchOssTokenForUpload(true, uploadMsg) { response ->
            val oss = buildOssClient(response)
            // 构造上传请求
            val objectKey = buildObjectKey(response, data.filePath!!,identifier) // 前缀路径
            // When the path contains a slash, only the part after the last slash is kept, e.g.
            // "dir/a.png" becomes "a.png"; a path with no slash is used whole.
            val indexOf = data.filePath!!.indexOf("/")
            val fileName2 = if (indexOf != -1) data.filePath!!.substring(data.filePath!!.lastIndexOf("/") + 1) else data.filePath
            val fileName = URLEncoder.encode(fileName2)
            // Only the content type is set, so the object is served with the type the caller put
            // on FileData.
            val metadata = ObjectMetadata().apply {
                contentType = data.contentType
            }
            val request =
                PutObjectRequest(response.oss_bucket_name, objectKey, data.filePath, metadata)
            request.setProgressCallback(progressCallBack)
            // 上传
            try {
                // putObject is the SDK's synchronous call; it blocks this IO thread and reports
                // failures by throwing the two exceptions caught below.
                val result = oss.putObject(request)
                if (result != null) {// 上传成功，记录文件的 CDN 地址
                    val url = "${response.oss_cdn_url}/$objectKey"
                    data.fileUrl = url
                    uploadMsg.status = UploadStatus.succeed
                }
            } catch (clientException: ClientException) {
                clientException.printStackTrace()
                val errorMsg = clientException.message?: ""
                // Only a client exception whose message contains "Failed to connect" counts as a
                // network problem; any other client message is a generic error.
                uploadMsg.status = if (errorMsg.contains("Failed to connect") ) {
                    UploadStatus.networkError
                } else {
                    UploadStatus.error
                }
                uploadMsg.errorMsg = errorMsg
            } catch (serviceException: ServiceException) {
                // Service errors always map to error, with the server message kept after a leading
                // newline.
                val errorMsg = "\n" + serviceException.message
                uploadMsg.status = UploadStatus.error
                uploadMsg.errorMsg = errorMsg
            }
        }
        uploadMsg
    }

    // 加载 Token（优先使用缓存中的）
    fun fetchOssTokenForUpload(isProfile: Boolean,uploadMsg: UploadMsg,response: (OssTokenResponse) -> Unit) {
        val mContext = MyApp.instance as Context
        // The profile flag chooses which preference key holds the cached token, so profile and
        // other uploads keep separate tokens.
        val sp_key = if (isProfile) {
            AppConfig.profileTokenKey()
        } else {
            AppConfig.tokenKey()
        }
        val tokenCache = mContext.getString(sp_key, "")
        // When nothing usable is cached or parsing gives null, the check below fails and the token
        // is fetched from the server.
        val cached = AppConfig.gson().fromJson(tokenCache, OssTokenResponse::class.java)
        // A cached token is reused only if it has not expired and carries both key parts;
        // otherwise it is refetched.
        if (cached != null && isTokenValid(cached.expiration)
            && !cached.access_key_id.isNullOrEmpty()
            && !cached.access_key_secret.isNullOrEmpty()
        ) {
            response(cached)
            return
        }
        // The callback runs before the new token is written to the cache, so the cache is updated
        // only after the upload inside the callback returns.
        UploadRequests.getOssToken(true)
            .compose(RxTransformers.handleResponse())
            .subscribe({ t ->
                response(t)
                val mContext = MyApp.instance as Context
                val sp_key = if (isProfile) {
                    AppConfig.profileTokenKey()
                } else {
                    AppConfig.tokenKey()
                }
                val gsonStr = Gson().toJson(t)
                putString(mContext, sp_key, gsonStr)
            }, { t: Throwable? ->
                if (t is ServerThrowable) {
                    val error = t.error?.error
                    if (error != null) {
                        // A server error code of "-4" is treated as a network failure; any other
                        // code becomes a generic error, and the message is copied only when
                        // present.
                        uploadMsg.status = if (error.code == (-4).toString()) {
                            UploadStatus.networkError
                        } else {
                            UploadStatus.error
                        }

                        error.message?.let {
                            uploadMsg.errorMsg = it
                        }
                    }
                }
            })
    }

    // 加载 Token（优先使用缓存中的）
    fun fetchOssToken(isProfile: Boolean,response: (OssTokenResponse) -> Unit) {
        val mContext = MyApp.instance as Context
        // The cache is always read from the profile key here, while the write below picks the key
        // by isProfile.
        val sp_key = AppConfig.profileTokenKey()
        val tokenCache = mContext.getString(sp_key, "")
        val cached = AppConfig.gson().fromJson(tokenCache, OssTokenResponse::class.java)
        // Same validity rule as fetchOssTokenForUpload: unexpired, with a non-empty key id and
        // secret.
        if (cached != null && isTokenValid(cached.expiration)
            && !cached.access_key_id.isNullOrEmpty()
            && !cached.access_key_secret.isNullOrEmpty()
        ) {
            response(cached)
            return
        }
        UploadRequests.getOssToken(true)
            .compose(RxTransformers.handleResponse())
            .subscribe({ t ->
                response(t)
                val mContext = MyApp.instance as Context
                // Fetch errors are ignored by the empty error handler, so on failure the callback
                // is never called and the caller gets no result.
                val sp_key = if (isProfile) {
                    AppConfig.profileTokenKey()
                } else {
                    AppConfig.tokenKey()
                }
                val gsonStr = Gson().toJson(t)
                putString(mContext, sp_key, gsonStr)
            }, { t: Throwable? ->

            })
    }

    /**
     * Expiration is in epoch seconds; zero is treated as no expiration known and counts as
     * invalid.
     */
    private fun isTokenValid(expirationSeconds: Long): Boolean {
        if (expirationSeconds == 0L) return false
        // Converts to milliseconds to compare with the clock, e.g. 5000 seconds becomes 5,000,000
        // ms, which is long past, so that token is invalid.
        val expiresMillis = expirationSeconds * 1000
        return System.currentTimeMillis() < expiresMillis
    }

    private fun buildOssClient(response: OssTokenResponse): OSSClient {
        val endpoint = response.endpoint
        // The non-null assertions throw if the token response lacks any of the three STS fields.
        val credentialProvider: OSSCredentialProvider =
            OSSStsTokenCredentialProvider(response.access_key_id!!, response.access_key_secret!!, response.security_token!!)
        val config = ClientConfiguration()
        val mContext = MyApp.instance as Context
        return OSSClient(mContext, endpoint, credentialProvider, config)
    }

    private fun buildObjectKey(response: OssTokenResponse,filePath: String, prefix: String): String {
        // Produces "/yyyyMMdd/" for the current local date, grouping uploads by day.
        val path = synchronized(dateDirFormat) { dateDirFormat.format(System.currentTimeMillis()) }

        // Keeps the extension from the last dot, e.g. "/x/pic.jpg" gives ".jpg". Without a dot,
        // end is 0 and the whole path is appended after the UUID.
        var end = if (filePath.contains(".")) {filePath.lastIndexOf(".")} else { 0 }
        val filepath = filePath.substring(end)
        if (prefix.isEmpty()) {
            // An empty prefix falls back to an "avatar" folder, giving keys like
            // "<oss_dir_name>/avatar/yyyyMMdd/<uuid>.jpg".
            return "${response.oss_dir_name}/avatar${path}${UUID.randomUUID().toString()}${filepath}"
        }
        return "${response.oss_dir_name}/${prefix}${path}${UUID.randomUUID().toString()}${filepath}"
    }

    /**
     * 取封面
     */
    private fun extractVideoCover(data: FileData): String? {
        // Reads the video's size and a frame from the local file in data.filePath.
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(data.filePath)

        // Missing width or height metadata becomes 0, and those values are written back onto data
        // below.
        val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
        val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0

        val mContext = MyApp.instance as Context
        val path = getExternalImgDir(mContext)
        // The cover is named after data.videoId, so the caller must set videoId before calling, as
        // uploadVideoAsync does.
        val f = File(path + "/" + data.videoId + ".jpg")

        // frameAtTime with no argument returns a representative frame, or null, in which case no
        // JPEG is written.
        var b: Bitmap? = mmr.frameAtTime
        if (null != b) {
            var out: BufferedOutputStream? = null
            try {
                out = BufferedOutputStream(FileOutputStream(f))
                // Quality 100 is the highest JPEG quality; flush before close makes sure the
                // buffered bytes reach the file.
                b.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: Exception) {
                }
            }
        }
        // Releases the retriever's native resources once the metadata and frame are no longer
        // needed.
        mmr.release()
        data.width = width
        data.height = height
        // The cover path is returned only if a file is present at that location.
        return if (f.exists()) path + "/" + data.videoId + ".jpg" else null
    }

    private fun uploadVideoFile(
        data: FileData,
        endpoint: String,
        bucket: String,
        objectName: String, //  file name
        uploadAuth: JSONObject,
        progressCallBack: OSSProgressCallback<PutObjectRequest>,
        uploadMsg: UploadMsg
    ): PutObjectResult? {
        // The client uses the per-upload credentials from the server, not the cached token.
        val oss = createOssClient(endpoint, uploadAuth)
        // The object name comes from the server's upload address, so the key is not built locally
        // here.
        val request = PutObjectRequest(bucket, objectName, data.filePath, ObjectMetadata())
        request.setProgressCallback(progressCallBack)
        var result: PutObjectResult? = null
        try {
            // A null result after an exception tells uploadVideoAsync the upload failed; uploadMsg
            // already carries the reason.
            result = oss.putObject(request)
        } catch (clientException: ClientException) {
            Log.d("uploadLocalVideo", "uploadVideoFailed")
            clientException.printStackTrace()
            val errorMsg = clientException.message?: ""
            // Uses the same "Failed to connect" rule as uploadFileAsync to separate network
            // failures from other client errors.
            uploadMsg.status = if (errorMsg.contains("Failed to connect") ) {
                UploadStatus.networkError
            } else {
                UploadStatus.error
            }
            uploadMsg.errorMsg = errorMsg
        } catch (serviceException: ServiceException) {

            Log.d("uploadLocalVideo", "uploadVideoFailed")
            val errorMsg2 = "\n" + serviceException.message
            uploadMsg.status = UploadStatus.error
            uploadMsg.errorMsg = errorMsg2
        }
        return result
    }

    private fun createOssClient(endpoint: String,data: JSONObject): OSSClient {
        // JSONObject.getString throws if any of these fields is missing, which aborts the whole
        // video upload.
        val stsAccessKeyId = data.getString("AccessKeyId")
        val stsAccessKeySecret = data.getString("AccessKeySecret")
        val stsToken = data.getString("SecurityToken")
        val expiration = data.getString("Expiration")

        val credentialProvider: OSSCredentialProvider =
            OSSStsTokenCredentialProvider(stsAccessKeyId, stsAccessKeySecret, stsToken)
        val config = ClientConfiguration()

        val mContext = MyApp.instance as Context
        return OSSClient(
            mContext, endpoint, credentialProvider, config )
    }

    // -------------------- 上传视频 OSS--------------------
    fun uploadVideoAsync(
        identifier: String,
        data: FileData,
        progressCallBack: OSSProgressCallback<PutObjectRequest>
    ) = runBlocking(Dispatchers.IO) {
        val uploadMsg = UploadMsg()
        val title = data.fileName.orEmpty()
        val fileName = data.fileName + data.fileExtension
        val fileSize = data.fileSize.toString()
        val desc = data.desc.orEmpty()
        val cover = ""

        // materialize wraps both the value and an error into a Notification, so blockingFirst
        // returns instead of throwing and the outcome is read below.
        val getAuth = UploadRequests.requestUploadAuth("CreateUploadVideo", title, fileName,
            fileSize, desc, cover)
            .compose(RxTransformers.handleResponse())
            .materialize()
            .blockingFirst()
        ("blockingFirst thread = " + Thread.currentThread().name).logErrorDefaultTag()

        // Awaited straight away at the end, so this block runs to completion before
        // uploadVideoAsync returns.
        val deferred = async(Dispatchers.IO) {
            // value is null when the auth request failed; the error branch below handles that
            // case.
            val response: UploadVideoAuthResponse? = getAuth.value
            if (response != null) {
                //step2 decode response and get credential arguments
                //解析上传凭证与oss上传地址（取base64编码结果字符串，先解码后解析）
                val decodeAddress = String(
                    Base64.decode(
                        response.uploadAddress,
                        Base64.DEFAULT
                    ), Charsets.UTF_8
                )

                val decodeAuth = String(
                    Base64.decode(
                        response.uploadAuth,
                        Base64.DEFAULT
                    ), Charsets.UTF_8
                )
                // The decoded address supplies Bucket, Endpoint and FileName; the decoded auth
                // JSON holds the STS fields read by createOssClient.
                val addressJson = JSONObject(decodeAddress)
                val bucket = addressJson.getString("Bucket")
                val endpoint = addressJson.getString("Endpoint")
                val objectName = addressJson.getString("FileName")
                val uploadAuth = JSONObject(decodeAuth)

                // step3 execute upload to OSS
                // 执行阿里云上传
                val putObjectResult: PutObjectResult? = uploadVideoFile(data,endpoint, bucket, objectName, uploadAuth,
                    progressCallBack, uploadMsg)
                // A null result means uploadVideoFile caught an exception and has already filled
                // in uploadMsg.
                val success = putObjectResult != null
                if (success) {
                    Log.d("uploadLocalVideo", "uploadVideoSucceed")
                    val videoId = response.videoId

                    // The video URL is the endpoint joined to the object name returned by the
                    // server.
                    val url = "$endpoint/$objectName"
                    uploadMsg.status = UploadStatus.succeed
                    data.fileUrl = url
                    data.videoId = videoId

                    // 封面上传
                    val coverPath = extractVideoCover(data)

                    // Without a cover file the video still counts as uploaded; cover_url is simply
                    // left unset.
                    if (coverPath != null) {
                        // The cover always uses the profile token cache. A missing token is fetched
                        // on this thread too, so the cover upload finishes inside this call.
                        fetchOssToken(isProfile = true) { cachedToken: OssTokenResponse ->
                            val coverObjectKey: String = buildObjectKey(cachedToken, coverPath,identifier)
                            // Passing true makes putObjectFile delete the local cover JPEG after
                            // it uploads.
                            val result_cover: PutObjectResult? = putObjectFile(true,coverPath, coverObjectKey, cachedToken)
                            if (result_cover != null) {
                                data.cover_url = cachedToken.oss_cdn_url + "/" + coverObjectKey
                            }
                        }
                    }

                }
            }

            // error
            // Retrieve the exception, and check if it is an ServerThrowable
            if (getAuth.error != null) {
                // Reached only when the auth request itself failed; errors from the OSS upload
                // were already recorded inside uploadVideoFile.
                getAuth.error.let { e ->
                    if (e is ServerThrowable) {
                        val error: com.renrorel.german.model.Error? = e.error

                        val errorDetail: ErrorDetail? = error?.error

                        if (errorDetail != null) {
                            uploadMsg.status = if (errorDetail.code == (-4).toString()) {
                                UploadStatus.networkError
                            } else {
                                UploadStatus.error
                            }
                            errorDetail.message?.let {
                                uploadMsg.errorMsg = it
                            }
                        }
                    }
                }
            }

            // Carries succeed, a mapped error, or the status UploadMsg started with if neither
            // branch set it.
            return@async uploadMsg

        }

        // Blocks the calling thread until the upload and cover steps finish.
        return@runBlocking deferred.await()
    }

    /**
     * 上传本地文件
     */
    private fun putObjectFile(isVideo: Boolean,filePath: String, prefix: String, response: OssTokenResponse) : PutObjectResult? {
        // Uses the token's bucket and credentials, unlike the video body, which uses server-issued
        // upload auth.
        val oss = buildOssClient(response)
        var result: PutObjectResult? = null

        // The prefix argument is already a full object key built by buildObjectKey.
        val objectKey = prefix
        val indexOf = filePath.indexOf("/")
        val fileName2 = if (indexOf != -1) filePath.substring(filePath.lastIndexOf("/") + 1) else filePath
        val fileName = URLEncoder.encode(fileName2)
        try {
            val metadata = ObjectMetadata()
            val request =
                PutObjectRequest(response.oss_bucket_name, objectKey, filePath, metadata)

            // The local file is deleted only when putObject returns without throwing, so a failed
            // upload keeps the file.
            result = oss.putObject(request)
            if (isVideo) {
                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }
            }

        } catch (clientException: ClientException) {
            clientException.printStackTrace()
        } catch (serviceException: ServiceException) {
        }
        // Exceptions are swallowed, so a null result is the only failure signal the caller gets.
        return result
    }
}
