/*
 * Uploads a video with per-file credentials from an upload-auth response, then records on the
 * FileData where it went. uploadAddress and uploadAuth both arrive as Base64-encoded JSON. The
 * address supplies the bucket, endpoint and remote file name, and the auth JSON builds the OSS
 * client. The put is synchronous on the calling thread, and its exceptions are rethrown so the Rx
 * chain errors instead of going on.
 */
package com.renrorel.german.ui.editor.impl

import android.util.Base64
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Function
import org.json.JSONObject

/**
 * Holds the FileData being uploaded and mutates that same object, which is the one it returns.
 */
internal class VideoAuthMapper(private val fileData: FileData) :
    Function<UploadVideoAuthResponse, FileData> {

    override fun apply(t: UploadVideoAuthResponse): FileData {
        logDebug(
            "uploadFile",
            "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}"
        )
        val addressBytes = Base64.decode(
            t.uploadAddress,
            Base64.DEFAULT
        )
        val addressJson = String(addressBytes, Charsets.UTF_8)
        val authBytes = Base64.decode(t.uploadAuth, Base64.DEFAULT)
        val authJson = String(authBytes, Charsets.UTF_8)
        val addressObj = JSONObject(addressJson)
        // getString throws JSONException when a key is missing, which also makes the stream error.
        val bucket = addressObj.getString("Bucket")
        val endpoint = addressObj.getString("Endpoint")
        val fileNameRemote = addressObj.getString("FileName")

        val oss = OSSUtils.createOssClientFromJson(endpoint, JSONObject(authJson))
        try {
            oss.putObject(
                PutObjectRequest(
                    bucket,
                    fileNameRemote,
                    fileData.filePath,
                    ObjectMetadata()
                )
            )
        } catch (clientException: ClientException) {
            throw clientException
        } catch (serviceException: ServiceException) {
            throw serviceException
        }
        // Set only after putObject succeeds; a failed upload errors the stream.
        fileData.fileUrl = "$endpoint/$fileNameRemote"
        // A non-empty videoId is what lets FileUploadPresenter count this file as uploaded.
        fileData.videoId = t.videoId
        logDebug("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
        return fileData
    }
}
