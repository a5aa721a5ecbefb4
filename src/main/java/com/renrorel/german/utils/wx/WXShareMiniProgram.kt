/*
 * Builds WeChat mini-program share payloads from punch or VIP share data, both addressed to
 * wxMiniUsername. Each companion create overload forwards to its from* builder. miniProgramType is
 * derived from the AppUrlConfig release flag each time it is read.
 */
package com.renrorel.german.utils.wx

import com.renrorel.german.proxy.SharePunch
import com.renrorel.german.proxy.ShareVip
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.wxMiniUsername

data class WXShareMiniProgram(val miniProgramUsername: String,
                              val title: String,
                              val description: String,
                              val webPageUrl: String,
                              val miniProgramPath: String,
                              val thumbData: ByteArray) {
    /**
     * Recomputed on every read, so it reflects the release flag at share time: 0 when the flag is
     * set, 2 otherwise.
     */
    val miniProgramType: Int
        get() = if (AppUrlConfig.isMiniProgramRelease) {
            0
        } else {
            2
        }

    companion object {
        fun create(sharePunch: SharePunch) = fromPunch(sharePunch)
        fun create(shareVip: ShareVip) = fromVip(shareVip)

        /**
         * The description is always empty, and a null sharePunch.thumb throws
         * NullPointerException.
         */
        fun fromPunch(sharePunch: SharePunch): WXShareMiniProgram {
            return WXShareMiniProgram(wxMiniUsername, sharePunch.content, "",
                                      AppUrlConfig.uvwAppBaseUrl, sharePunch.miniProgramPath,
                                      sharePunch.thumb!!)
        }

        @Suppress("unused")
        fun fromVip(shareVip: ShareVip): WXShareMiniProgram {
            // The web page URL fills the topic link with the identifier and an empty topic id; the
            // mini-program path comes from the VIP detail template.
            return WXShareMiniProgram(wxMiniUsername, shareVip.title, shareVip.desc,
                                      String.format(AppUrlConfig.uvwTopicLink, shareVip.identifier, ""),
                                      String.format(AppUrlConfig.vipDetailLink, shareVip.identifier), shareVip.thumb)
        }
    }
}
