/*
 * Resolves an OSS upload token by reading a JSON token cached in preferences under a key chosen by
 * isTopic. It returns the cached token when it is usable and otherwise requests one from the
 * server. OssTokenSaver writes tokens back, and EditorBase.getOssTokenObservable chains the two.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.MyApp
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.network.handleResponse
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.getString as getPrefString
import com.renrorel.german.utils.AppConfig

import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * OSS令牌加载器
 *
 * 加载OSS令牌，优先使用本地缓存，如果缓存无效则从网络获取
 */
object OssTokenLoader : Function<Boolean, Observable<OSSUtils.OssTokenResponse>> {
    /**
     * 加载OSS令牌
     * @param isTopic 是否为话题类型
     * @return r<OSSUtils.OssTokenResponse> OSS令牌响应
     */
    override fun apply(isTopic: Boolean): Observable<OSSUtils.OssTokenResponse> = loadToken(isTopic)


    /**
     * A cached token is used only when it parses, isTokenValid accepts its expiration and both
     * access key fields are non-empty. If any check fails, the method falls through to a network
     * request.
     */
    fun loadToken(isTopic: Boolean): Observable<OSSUtils.OssTokenResponse> {
        // 首先尝试从本地缓存获取令牌
        val cacheKey = if (isTopic) AppConfig.topicOssTokenKey() else AppConfig.ossTokenKey()
        val json = MyApp.instance.getPrefString(cacheKey, "")
        val tokenResponse = AppConfig.jsonConverter().fromJson(json, OSSUtils.OssTokenResponse::class.java)

        // 检查令牌是否有效
        if (tokenResponse != null &&
            OSSUtils.isTokenValid(tokenResponse.expiration) &&
            !tokenResponse.access_key_id.isNullOrEmpty() &&
            !tokenResponse.access_key_secret.isNullOrEmpty()
        ) {
            // 如果令牌有效，直接返回缓存的令牌
            return Observable.just(tokenResponse)
        }

        // 如果缓存的令牌无效，从网络获取
        return UploadRequests.getOssToken(isTopic)
            .compose(handleResponse())
    }
}
