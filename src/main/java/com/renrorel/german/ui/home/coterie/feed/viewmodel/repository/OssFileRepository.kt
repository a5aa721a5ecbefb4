/*
 * Uploads local files to an OSS bucket and downloads objects back to local files, each operation
 * wrapped in an RxJava Observable. Every public method first gets credentials from getOssToken,
 * which either reads a cached token or fetches a new one and stores it again. It then builds a
 * client from that token for a single request. Uploads produce the CDN url, either returned
 * directly or set on the FileData. Downloads emit the saved File or an error.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import android.graphics.BitmapFactory
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logError
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.net.URLEncoder

class OssFileRepository {

    /**
     * Emits the same FileData instance after setting fileUrl, width and height on it. The put is a
     * blocking call inside map, so it runs on whatever thread the token is emitted on.
     */
    fun uploadFileData(identifier: String, fileData: FileData): Observable<FileData> {
        return getOssToken(true).map { ossTokenResponse ->

            val filePath = fileData.filePath
            val thread = Thread.currentThread()
            logDebug("uploadFile", "fileData = $filePath, current thread = ${thread.name}")

            val ossClient = OSSUtils.createOssClient(ossTokenResponse)

            val fileObjectKey: String = OSSUtils.buildObjectKey(ossTokenResponse, fileData.filePath.orEmpty(), identifier)
            // Keeps the part after the last slash as the attachment name, e.g.
            // "/sdcard/pics/b.jpg" gives "b.jpg"; a path with no slash is used whole.
            val fileName = if (fileData.filePath.orEmpty().indexOf("/") != -1) {
                fileData.filePath.orEmpty().substring(fileData.filePath.orEmpty().lastIndexOf("/") + 1)
            } else {
                fileData.filePath.orEmpty()
            }
            // Encoding keeps the Content-Disposition value URL-safe; a space becomes "+", so "my
            // pic.jpg" is sent as "my+pic.jpg".
            val encode = URLEncoder.encode(fileName)
            val metadata = ObjectMetadata()
            metadata.setHeader("Content-Disposition", "attachment;filename=$encode")

            // Upload failures are emitted as an error; the CDN url is filled in only after the put
            try {
                val putRequest = PutObjectRequest(ossTokenResponse.oss_bucket_name, fileObjectKey, fileData.filePath, metadata)
                ossClient.putObject(putRequest)
            } catch (e1: ClientException) {
                throw e1
            } catch (e1: ServiceException) {
                throw e1
            }

            // This is set only after the put succeeded.
            fileData.fileUrl = ossTokenResponse.oss_cdn_url + "/" + fileObjectKey

            // Only the image bounds are decoded, with no pixels loaded. For a file BitmapFactory
            // cannot decode, outWidth and outHeight are -1, and those values are stored as width
            // and height.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(fileData.filePath, options)

            fileData.width = options.outWidth
            fileData.height = options.outHeight

            logDebug("uploadFile", "fileData = " + fileData.fileUrl + " and " + fileData.videoId)

            fileData
        }
    }

    /**
     * Follows the same flow as uploadFileData, but the key comes from buildChatIconKey and does
     * not depend on the file path. The result is only the CDN url string; the local path supplies
     * the bytes and the attachment name.
     */
    fun uploadFilePath(identifier: String, filePath: String): Observable<String> {
        return getOssToken(true).map { ossTokenResponse ->

            val thread = Thread.currentThread()
            logDebug("uploadFile", "fileData = $filePath, current thread = ${thread.name}")

            val ossClient = OSSUtils.createOssClient(ossTokenResponse)

            val fileObjectKey: String = OSSUtils.buildChatIconKey(ossTokenResponse, identifier)
            val fileName = if (filePath.indexOf("/") != -1) {
                filePath.substring(filePath.lastIndexOf("/") + 1)
            } else {
                filePath
            }
            val encode = URLEncoder.encode(fileName)
            val metadata = ObjectMetadata()
            metadata.setHeader("Content-Disposition", "attachment;filename=$encode")

            // Upload failures are emitted as an error; the CDN url is returned only after the put
            try {
                val putRequest = PutObjectRequest(ossTokenResponse.oss_bucket_name, fileObjectKey, filePath, metadata)
                ossClient.putObject(putRequest)
            } catch (e1: ClientException) {
                throw e1
            } catch (e1: ServiceException) {
                throw e1
            }

            ossTokenResponse.oss_cdn_url + "/" + fileObjectKey
        }
    }

    /** [downloadFile] under the name the photo preview calls. */
    fun downFile(url: String, toAlbum: Boolean, progressCallback: OSSProgressCallback<GetObjectRequest>?): Observable<File> =
        downloadFile(url, toAlbum, progressCallback)

    /**
     * Uses flatMap so failures come back as Observable.error values rather than being thrown out
     * of the lambda. The File is emitted only after the whole stream has been written to savePath.
     */
    fun downloadFile(url: String, toAlbum: Boolean, progressCallback: OSSProgressCallback<GetObjectRequest>?): Observable<File> {
        return getOssToken(true).flatMap { ossTokenResponse ->
            val ossClient: OSSClient = OSSUtils.createOssClient(ossTokenResponse)
            val bucketName = ossTokenResponse.oss_bucket_name
            val ossDirName = ossTokenResponse.oss_dir_name
            // The object key is the url from the first occurrence of the token's dir name onward.
            // For example, dir "feed" and a url ending in "/feed/2/a.jpg" give "feed/2/a.jpg". A
            // url without "/feed" gives an empty key.
            val objectKey = if (!ossDirName.isNullOrEmpty() && url.contains("/$ossDirName") && url.indexOf(ossDirName) != -1) {
                url.substring(url.indexOf(ossDirName))
            } else {
                ""
            }

            if (objectKey.isEmpty()) {
                // The error message is the url itself, so a subscriber can tell which download had
                // no matching key.
                return@flatMap Observable.error<File>(Throwable(url))
            }
            val thread = Thread.currentThread()
            logDebug("downFile", "bucketName = $bucketName objectKey=$objectKey, current thread = ${thread.name}")

            var result: Observable<File>
            val get = GetObjectRequest(bucketName, objectKey)
            get.setProgressListener(progressCallback)
            //filePath
            val savePath = if (toAlbum) FileUtils.savePathForUrl(url) else FileUtils.cachePathForUrl(url)
            //save

            try {
                val getObj: GetObjectResult = ossClient.getObject(get)
                logDebug("downFile", "Content-Length = ${getObj.contentLength}")
                val inputStream = getObj.objectContent
                FileUtils.writeStreamToFile(inputStream, savePath)
                val obj = File(savePath)

                if (toAlbum) {
                    FileUtils.scanMedia(obj)
                }

                result = Observable.just(obj)
            } catch (e1: ClientException) {
                e1.printStackTrace()
                logError("downFile", e1.message.toString())
                result = Observable.error(e1)
            } catch (e1: ServiceException) {
                logError("downFile", "RequestId=" + e1.requestId)
                logError("downFile", "ErrorCode=" + e1.errorCode)
                logError("downFile", "HostId=" + e1.hostId)
                logError("downFile", "RawMessage=" + e1.rawMessage)
                result = Observable.error(e1)
            } catch (e1: IOException) {
                e1.printStackTrace()
                logError("downFile", e1.message.toString())
                // An IOException from writing the stream is wrapped in a plain Throwable, whereas
                // the OSS exceptions are passed on as they are.
                result = Observable.error(Throwable(e1))
            }

            result
        }
    }

    // Uses the cached token while it is valid, otherwise requests a new one and caches it
    private fun getOssToken(isCover: Boolean): Observable<OSSUtils.OssTokenResponse> {
        // All three callers pass true, so only the cover token key is read and written. The
        // Boolean emitted by just is what the loader's apply receives.
        return Observable.just(isCover)
                .flatMap(OssTokenLoader(isCover))
                .doOnNext(OssTokenSaver(isCover))
    }
}
