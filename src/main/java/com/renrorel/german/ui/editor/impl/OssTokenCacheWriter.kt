/*
 * Saves an OSS token response as Gson JSON in app storage under the topic token key.
 * OssTokenProvider reads it back from there and reuses it while it is still valid.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.MyApp
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.OSSUtils
import com.renrorel.german.utils.putString
import io.reactivex.functions.Consumer

internal object OssTokenCacheWriter : Consumer<OSSUtils.OssTokenResponse> {
    override fun accept(t: OSSUtils.OssTokenResponse) {
        saveOssToken(t)
    }

    private fun saveOssToken(response: OSSUtils.OssTokenResponse) {
        MyApp.instance.putString(AppConfig.TOPIC_OSS_TOKEN, AppConfig.gson.toJson(response))
    }
}
