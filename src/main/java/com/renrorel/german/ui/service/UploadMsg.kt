package com.renrorel.german.ui.service

import androidx.annotation.Keep

/**
 * Describe: 上传信息
 */
@Keep
data class UploadMsg(
     var status: UploadStatus = UploadStatus.error,
     var errorMsg: String = ""
)
