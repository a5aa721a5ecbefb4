/*
 * Supplies an OSS token. It returns the cached response from app storage when that response is
 * still valid and has both an access key id and secret. Otherwise it fetches a fresh token from
 * the upload API.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.MyApp
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.getString
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object OssTokenProvider : Function<Boolean, Observable<OSSUtils.OssTokenResponse>> {
    override fun apply(isTopic: Boolean): Observable<OSSUtils.OssTokenResponse> {
        // true picks the topic key, which is the key OssTokenCacheWriter writes.
        val tokenKey = if (isTopic) AppConfig.TOPIC_OSS_TOKEN else AppConfig.OSS_TOKEN
        val tokenJson = MyApp.instance.getString(tokenKey, "")
        // An empty stored string parses to null, which takes the network path.
        val cached = AppConfig.gson.fromJson(tokenJson, OSSUtils.OssTokenResponse::class.java)
        return if (cached?.let { OSSUtils.isTokenValid(it.expiration) } == true &&
            !cached.access_key_id.isNullOrEmpty() &&
            !cached.access_key_secret.isNullOrEmpty()) {
            Observable.just(cached)
        } else {
            UploadRequests.getOssToken(isTopic)
                .compose(RxTransformers.handleResponse())
        }
    }
}
