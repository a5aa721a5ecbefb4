package com.renrorel.german.ui.service

import androidx.annotation.Keep

/**
 * Describe: 上传状态
 */
@Keep
 enum class UpLoad{
    /**
     * Kept from shrinking so constant names stay stable across builds.
     */
    start,//开始上传
    succeed,//上传成功
    failed,//上传失败
    stop,//暂停上传
    ext,//结束上传
    invlid//无效
}
