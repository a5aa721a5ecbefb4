package com.renrorel.german.ui.editor.impl

import android.util.Base64

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.logDebug as printLog

import io.reactivex.functions.Function

import org.json.JSONObject

import kotlin.text.Charsets

/**
 * 上传认证映射器
 *
 * 将API返回的上传认证信息映射到FileData对象，并处理文件上传到OSS
 *
 * @property fileData 文件数据对象
 */
class UploadAuthMapper(private val fileData: FileData) : Function<UploadVideoAuthResponse, FileData> {
    /**
     * 转换API响应数据
     *
     * @param t API响应数据
     */
    override fun apply(t: UploadVideoAuthResponse) = mapToFileData(t)

    /**
     * 将API响应映射为FileData，并在当前线程上传文件
     *
     * @param t API响应数据
     * @return 更新了OSS信息的FileData对象
     */
    private fun mapToFileData(t: UploadVideoAuthResponse): FileData {
        printLog("uploadFile", "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}")

        // 解码上传地址和认证信息
        val uploadAddress = Base64.decode(t.uploadAddress, Base64.DEFAULT).toString(Charsets.UTF_8)
        // Both fields are Base64-encoded JSON. Malformed input throws, and the error reaches the
        // chain's error handler.
        val uploadAuth = Base64.decode(t.uploadAuth, Base64.DEFAULT).toString(Charsets.UTF_8)

        // 解析上传地址
        val auth = JSONObject(uploadAddress)
        // getString throws a JSONException if the key is absent.
        val bucket = auth.getString("Bucket")
        val endpoint = auth.getString("Endpoint")
        val filename = auth.getString("FileName")

        // 创建OSS客户端
        val ossClient = OSSUtils.createOssClientFromJson(endpoint, JSONObject(uploadAuth))

        // 上传文件到OSS
        val oss = PutObjectRequest(
            bucket,
            filename,
            fileData.filePath,
            ObjectMetadata()
        )
        try {
            // This blocks the calling thread. Failures are rethrown to the chain's error handler.
            ossClient.putObject(oss)
        } catch (e: ClientException) {
            //客户端异常
            throw e
        } catch (e: ServiceException) {
            // 服务异常
            throw e
        }

        // 更新FileData对象
        fileData.fileUrl = "${endpoint}/${filename}"
        // fileUrl and videoId are set only after a successful put. A non-empty videoId counts as
        // success in the completion check of uploadFiles.
        fileData.videoId = t.videoId
        printLog("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
        // Returns the constructor's instance after mutating it, not a copy.
        return fileData
    }
}
