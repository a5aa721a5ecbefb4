/*
 * Builds the app's server, web-page, share and mini-program addresses from the fields of
 * ConfigManager.configInfo4, and parses a JSON media type. Host fields from domainParams are
 * joined with schemaPrefix to make domains. Those domains are then joined with path and query
 * fields from urlPath and urlQuery to make full links. The lazy values each keep the config they
 * saw at first access, including the schema read through schemaPrefix, while the getter-based
 * SCHEMA, HOST, schemaPrefix, baseUrl, apiBaseUrl and getHost follow later config changes.
 */
package com.renrorel.german.utils

import com.renrorel.appconfig.ConfigManager
import okhttp3.MediaType

/**
 * SCHEMA, HOST, baseUrl and apiBaseUrl are read from the current config on every access, so a config set after start
 * (AppConfigActivity, a test pointing the API at its server) is used by the API clients made after it. The lazy
 * values are read once, at their first access.
 */
object AppUrlConfig {

    val RELEASE by lazy {
        ConfigManager.configInfo4.publish
    }

    val IS_MINI_PROGRAM_RELASE by lazy {
        true
    }

    val QQAPPID by lazy {
        ConfigManager.configInfo4.thirdSdkKey.qq_app_id
    }

    val SCHEMA get() = ConfigManager.configInfo4.domainParams.schema

    val HOST get() = ConfigManager.configInfo4.domainParams.apiHost

    private val schemaPrefix get() = "$SCHEMA://"

    val baseUrl get() = "$schemaPrefix$HOST"

    val apiBaseUrl: String get() = baseUrl + ConfigManager.configInfo4.urlPath.api_path + "/"

    private val mockApiUrl = "https://mock.example/mock/346/api/"

    val VISITOR_TOKEN by lazy {
        ConfigManager.configInfo4.thirdSdkKey.visitor_token
    }

    private val MANAGER_CIRCLE_URL by lazy {
        ConfigManager.configInfo4.webPageUrl.manager_circle_url
    }

    private val AGREEMENT_URL by lazy {
        ConfigManager.configInfo4.webPageUrl.agreement_url
    }

    val WALLET_QA by lazy {
        ConfigManager.configInfo4.webPageUrl.wallet_qa
    }

    val LOGIN_NEED_HELP by lazy {
        ConfigManager.configInfo4.webPageUrl.need_help
    }

    val WALLET_RECHARGE by lazy {
        ConfigManager.configInfo4.webPageUrl.wallet_recharge
    }

    val WALLET_WITHDRAW by lazy {
        ConfigManager.configInfo4.webPageUrl.wallet_withdraw
    }

    val ADMIN_PROTOCOL by lazy {
        ConfigManager.configInfo4.webPageUrl.admin_protocol
    }

    val VIP_PROTOCOL by lazy {
        ConfigManager.configInfo4.webPageUrl.vip_protocol
    }

    val bad_video_img_large by lazy {
        ConfigManager.configInfo4.resUrl.bad_video_img_large
    }

    val bad_video_img_small by lazy {
        ConfigManager.configInfo4.resUrl.bad_video_img_small
    }

    val notice_other_punch_url by lazy {
        ConfigManager.configInfo4.resUrl.notice_other_punch_url
    }

    val notice_other_punch_url1 by lazy {
        ConfigManager.configInfo4.resUrl.notice_other_punch_url1
    }

    val levelToastIconUrl by lazy {
        ConfigManager.configInfo4.resUrl.levelToastIconUrl
    }

    val levelBigIconUrl by lazy {
        ConfigManager.configInfo4.resUrl.levelBigIconUrl
    }

    val levelSmallIconUrl by lazy {
        ConfigManager.configInfo4.resUrl.levelSmallIconUrl
    }

    val APP_HOST by lazy {
        ConfigManager.configInfo4.domainParams.appHost
    }

    val UVW_APP_HOST by lazy {
        ConfigManager.configInfo4.domainParams.uvwAppHost
    }

    val UVW_H5_HOST by lazy {
        ConfigManager.configInfo4.domainParams.uvwH5Host
    }

    val UVW_WEB_HOST by lazy {
        ConfigManager.configInfo4.domainParams.uvwWebHost
    }

    val SHARE_HOST by lazy {
        ConfigManager.configInfo4.domainParams.shareHost
    }

    val UVW_SHARE_HOST by lazy {
        ConfigManager.configInfo4.domainParams.uvwShareHost
    }

    /**
     * schemaPrefix reads the current schema, but this lazy block runs only once, so the domain
     * keeps the schema and APP_HOST seen at first access even if the config changes later. The
     * other lazy domains below behave the same way.
     */
    val QUANZI_DOMAIN by lazy {
        "$schemaPrefix$APP_HOST"
    }

    val UVW_DOMAIN by lazy {
        "$schemaPrefix$UVW_APP_HOST"
    }

    val UVW_WEB_DOMAIN by lazy {
        "$schemaPrefix$UVW_WEB_HOST"
    }

    val UVW_H5_DOMAIN by lazy {
        "$schemaPrefix$UVW_H5_HOST"
    }

    val UVW_SHARE_DOMAIN by lazy {
        "$schemaPrefix$UVW_SHARE_HOST"
    }

    /**
     * Start of a chain: GO_TOPIC_LINK appends to this value, and GO_TOPIC_LINK_WITH_PARTITION
     * appends to GO_TOPIC_LINK. Accessing any of the three first fixes the share domain and the
     * circle path for all of them.
     */
    val GO_CIRCLE_LINK by lazy { UVW_SHARE_DOMAIN + ConfigManager.configInfo4.urlPath.uvw_circle_path }

    val GO_CIRCLE_STATISTICS_LINK by lazy {
        UVW_H5_DOMAIN + ConfigManager.configInfo4.urlPath.uvw_statistics_path
    }

    val GO_CIRCLE_GROUP_CHAT_STATISTICS_LINK by lazy {
        UVW_H5_DOMAIN + ConfigManager.configInfo4.urlPath.uvw_groupChat_statistics_path
    }
    /**
     * A String.format pattern, not a ready address. Its three placeholders take arguments in
     * order: the identifier, then the begin color, then the end color.
     */
    val GO_CREATE_LVE_LINK by lazy {
        "$UVW_H5_DOMAIN/setUpLive?identifier=%1s&begin_color=%3s&end_color=%4s"
    }

    val GO_USER_PROTOCOL_LINK by lazy {
        "$UVW_WEB_DOMAIN/user_protocol"
    }

    val GO_PRIVATE_POLICY_LINK by lazy {
        "$UVW_WEB_DOMAIN/privacy_policy"
    }

    /**
     * A format pattern with one placeholder for the live id. liveInfoUrlFormat hands the pattern
     * back unformatted.
     */
    val GO_LIVE_DETAIL_LINK by lazy {
        "$UVW_H5_DOMAIN/liveInfo?liveId=%1s"
    }

    val GO_LIVE_DETAIL_DIALOG_LINK by lazy {
        "$UVW_H5_DOMAIN/liveIframePage?liveId=%1s"
    }

    val GO_TOPIC_LINK by lazy { GO_CIRCLE_LINK + ConfigManager.configInfo4.urlPath.uvw_topic_path }

    val GO_VIP_LINK by lazy { UVW_SHARE_DOMAIN + ConfigManager.configInfo4.urlPath.uvw_vip_path }

    /**
     * No separator is added here, so any "?" or "&" before the partition query has to come from
     * query_partition.
     */
    val GO_TOPIC_LINK_WITH_PARTITION by lazy { GO_TOPIC_LINK + ConfigManager.configInfo4.urlQuery.query_partition }

    val GO_WECHAT_MINI_PROGRAME_CIRCLE_PATH by lazy {
        ConfigManager.configInfo4.urlPath.wx_mini_circle_path
    }

    val GO_WECHAT_MINI_PROGRAME_VIP_PATH by lazy {
        ConfigManager.configInfo4.urlPath.wx_mini_vip_path
    }

    private val GO_WECHAT_MINI_PROGRAME_TOPIC_DETAIL_PATH by lazy {
        ConfigManager.configInfo4.urlPath.wx_mini_topic_detail_path
    }

    val GO_WECHAT_MINI_PROGRAME_FREE_TO_JOIN by lazy {
        ConfigManager.configInfo4.urlPath.wx_mini_free_to_join_path
    }

    val GO_WECHAT_MINI_PROGRAME_NO_PERMISSION_TO_JOIN by lazy {
        ConfigManager.configInfo4.urlPath.wx_mini_no_permission_to_join_path
    }

    /**
     * Built on QUANZI_DOMAIN, which is made from APP_HOST rather than from one of the uvw hosts.
     */
    val WB_REDIRECT_URL by lazy { QUANZI_DOMAIN + ConfigManager.configInfo4.urlPath.weibo_callback_path }

    /**
     * okhttp3 MediaType.parse returns null for a string it cannot parse, which is why
     * jsonMediaType has a nullable type.
     */
    val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
    private val imageMediaType = MediaType.parse("image/*")
    private val textMediaType = MediaType.parse("text/plain")

    fun isPublish() = RELEASE

    /**
     * Always true, because the lazy block of IS_MINI_PROGRAM_RELASE returns a constant and reads
     * no config.
     */
    val isMiniProgramRelease get() = IS_MINI_PROGRAM_RELASE

    fun getQqAppId() = QQAPPID

    /**
     * Unlike most accessors around it, this returns HOST, so every call reflects the current
     * config.
     */
    fun getHost() = HOST

    val visitorToken get() = VISITOR_TOKEN

    val walletQa get() = WALLET_QA

    val loginNeedHelp get() = LOGIN_NEED_HELP

    val walletRecharge get() = WALLET_RECHARGE

    val walletWithdraw get() = WALLET_WITHDRAW

    val adminProtocol get() = ADMIN_PROTOCOL

    val vipProtocol get() = VIP_PROTOCOL

    val badVideoImgLarge get() = bad_video_img_large

    val badVideoImgSmall get() = bad_video_img_small

    val noticeOtherPunchUrl get() = notice_other_punch_url

    val noticeOtherPunchUrl1 get() = notice_other_punch_url1

    fun getAppHost() = APP_HOST

    val uvwAppHost get() = UVW_APP_HOST

    fun getH5Host() = UVW_H5_HOST

    fun getWebHost() = UVW_WEB_HOST

    fun getShareHost() = SHARE_HOST

    fun getAltShareHost() = UVW_SHARE_HOST

    fun getAppBaseUrl() = QUANZI_DOMAIN

    val uvwAppBaseUrl get() = UVW_DOMAIN

    fun getUvwStatisticsLink() = GO_CIRCLE_STATISTICS_LINK

    val uvwGroupChatStatisticsLink get() = GO_CIRCLE_GROUP_CHAT_STATISTICS_LINK

    val setUpLiveUrlFormat get() = GO_CREATE_LVE_LINK

    fun getUserProtocolUrl() = GO_USER_PROTOCOL_LINK

    fun getPrivacyPolicyUrl() = GO_PRIVATE_POLICY_LINK

    val liveInfoUrlFormat get() = GO_LIVE_DETAIL_LINK

    val liveIframeUrlFormat get() = GO_LIVE_DETAIL_DIALOG_LINK

    val uvwTopicLink get() = GO_TOPIC_LINK

    val uvwVipLink get() = GO_VIP_LINK

    val queryPartitionLink get() = GO_TOPIC_LINK_WITH_PARTITION

    val wxMiniCirclePath get() = GO_WECHAT_MINI_PROGRAME_CIRCLE_PATH

    val vipDetailLink get() = GO_WECHAT_MINI_PROGRAME_VIP_PATH

    val wxMiniFreeToJoinPath get() = GO_WECHAT_MINI_PROGRAME_FREE_TO_JOIN

    val wxMiniNoPermissionToJoinPath get() = GO_WECHAT_MINI_PROGRAME_NO_PERMISSION_TO_JOIN

    val weiboCallbackLink get() = WB_REDIRECT_URL
}
