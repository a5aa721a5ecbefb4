package com.renrorel.german.model

import java.io.Serializable

/**
 * Desc : 上传进度
 */
class UploadProgress(var uploadSucceed: Boolean = true, var uploadProgress: Int = 0) : Serializable
