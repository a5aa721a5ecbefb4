package com.renrorel.german.ui.editor.impl

import com.renrorel.german.MyApp
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.putString as putPrefString
import com.renrorel.german.utils.AppConfig

import io.reactivex.functions.Consumer

/**
 * OSS令牌保存器
 *
 * 保存有效的OSS令牌到本地缓存
 */
object OssTokenSaver : Consumer<OSSUtils.OssTokenResponse> {
    /**
     * 保存OSS令牌到本地缓存
     *
     * @param tokenResponse OSS令牌响应
     */
    override fun accept(tokenResponse: OSSUtils.OssTokenResponse) {
        // 保存令牌到本地缓存
        MyApp.instance.putPrefString(
            AppConfig.topicOssTokenKey(),
            AppConfig.jsonConverter().toJson(tokenResponse).toString()
        )
    }
}
