/*
 * Supplies an OSS token for the flatMap in OssFileRepository. It parses the JSON stored under the
 * cover or regular key and reuses that token when it is present, unexpired and has both access key
 * fields. Otherwise it returns the server request for a new token, unwrapped through
 * handleResponse.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import com.renrorel.german.MyApp
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.getString
import io.reactivex.functions.Function
import io.reactivex.Observable

internal class OssTokenLoader(private val isCover: Boolean) : Function<Boolean, Observable<OSSUtils.OssTokenResponse>> {
    override fun apply(t: Boolean): Observable<OSSUtils.OssTokenResponse> {
        return loadOssToken(t)
    }

    private fun loadOssToken(it: Boolean): Observable<OSSUtils.OssTokenResponse> {

        val coterieToken = MyApp.instance.getString(if (isCover) AppConfig.coterieUtils.coverOssTokenKey() else AppConfig.coterieUtils.ossTokenKey(), "")
        val token: OSSUtils.OssTokenResponse? = AppConfig.coterieUtils.gson().fromJson(coterieToken, OSSUtils.OssTokenResponse::class.java)

        // Any failed check forces a network request; for example, an unexpired token with an empty
        // access_key_secret is still replaced. The key is chosen by the constructor flag, not by
        // the emitted Boolean.
        return if (token != null && OSSUtils.isTokenValid(token.expiration) && !token.access_key_id.isNullOrEmpty() && !token.access_key_secret.isNullOrEmpty()) {
            Observable.just(token)
        } else {
            UploadRequests.getOssToken(isCover).compose(RxTransformers.handleResponse())
        }
    }
}
