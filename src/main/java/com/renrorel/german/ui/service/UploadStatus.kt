package com.renrorel.german.ui.service

/**
 * Describe: 上传状态
 */

enum class UploadStatus{error, networkError, succeed, other}
