/*
 * Writes a token back as JSON under the key that matches its isCover flag. It runs in doOnNext, so
 * it handles every token emitted: one just read from the cache is rewritten unchanged, and a
 * freshly fetched one replaces the old entry.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import com.renrorel.german.MyApp
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.putString
import io.reactivex.functions.Consumer
import com.google.gson.Gson

internal class OssTokenSaver(private val isCover: Boolean) : Consumer<OSSUtils.OssTokenResponse> {
    override fun accept(t: OSSUtils.OssTokenResponse?) {
        saveOssToken(t)
    }

    private fun saveOssToken(response: OSSUtils.OssTokenResponse?) {
        MyApp.instance.putString(if (isCover) AppConfig.coterieUtils.coverOssTokenKey() else AppConfig.coterieUtils.ossTokenKey(), Gson().toJson(response).toString())
    }
}
