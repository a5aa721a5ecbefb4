/*
 * Holds one environment's settings: endpoints and keys come from the constructor, while the body
 * fixes resource URLs, path templates and a query template. Templates use positional placeholders
 * such as %1s and %2s for format-style substitution. Body properties are outside the primary
 * constructor, so equals, hashCode and copy ignore them. @Keep stops shrinking from removing or
 * renaming the class.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep

@Keep
data class ConfigInfo(
    val domainParams: DomainParams,
    val thirdSdkKey: ThirdSdkKey,
    val webPageUrl: WebPageUrl
) {
    val resUrl = ResUrl(
        "https://data.sampleapp.example/assets/video_blocked2.jpg",
        "https://data.sampleapp.example/assets/video_blocked1.png",
        "https://data.sampleapp.example/theme_color/check_in/invitation/1-red.png?x-oss-process=image/watermark,text_text1,type_ZHJvaWRzYW5zZmFsbGJhY2s,size_54,g_north,y_132,color_FFFFFF/watermark,text_text2,type_ZHJvaWRzYW5zZmFsbGJhY2s,size_54,g_north,y_216,color_FFFFFF",
        "https://data.sampleapp.example/theme_color/check_in/invitation/1-red.png?x-oss-process=image/watermark,text_text1,type_ZHJvaWRzYW5zZmFsbGJhY2s,size_54,g_north,y_174,color_FFFFFF",
        "https://data.sampleapp.example/assets/icon/badge/lv.%1s-toast.png",
        "https://data.sampleapp.example/assets/icon/level/lv.%1s-big.png",
        "https://data.sampleapp.example/assets/icon/level/lv.%1s-small.png"
    )
    /**
     * Relative paths; placeholders per template range from none to four.
     */
    val urlPath = UrlPath(
        "/api",
        "/circle",
        "/%1s/post/%2s",
        "/vip/detail/%1s",
        "/statistics/circle?circleId=%1s&token=%2s",
        "/weibo/callback",
        "/pages/list/list?identifier=%1s",
        "/subPackages/detail/memberDetail/memberDetail?identifier=%1s",
        "/subPackages/detail/topic/topic?identifier=%1s&id=%2s",
        "/subPackages/show/noAuditJoin/noAuditJoin?identifier=%1s&from=question&isFrom=free&inviter_id=%2s&no=%3s",
        "/subPackages/show/noAuditJoin/noAuditJoin?identifier=%1s&from=question&inviter_id=%2s&no=%3s",
        "/statistics/groupChatDetail?circleId=%1s&token=%2s&tid=%3s&chat_type=%4s"
    )
    /**
     * Refers to the third format argument, so formatting needs at least three values.
     */
    val urlQuery = UrlQuery("?partition_id=%3s")
    var intl: Boolean = false
    var publish: Boolean = false
    /**
     * Shown in labels and compared against configList names to preselect the spinner.
     */
    var name: String = "自定义"
}
