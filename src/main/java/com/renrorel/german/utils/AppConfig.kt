/*
 * Holds the name of the app's preferences file, the key strings stored in it, and one shared Gson
 * instance, all as constants on a singleton object. Many properties and functions are aliases that
 * return the same key string, so code that writes under one alias is read back under another. The
 * nested CoterieUtils object repeats several of these lookups and hands out the same Gson.
 */
package com.renrorel.german.utils

import com.google.gson.Gson

object AppConfig {

    val debugEnabled = false
    private val retryCount = 4


    val configPrefsName = "config"

    val locationTimeKey = "c.g.v.l.time"
    val playTimeKey = "c.d.f.p.time"
    val deviceIdKey = "device_id0606"
    val countryCodeKey = "country_code"
    val phoneNumKey = "phone_num"
    val kickUserKey = "kick_user"
    private val userNameKey = "user_name"
    private val userDescKey = "user_desc"
    private val avatarKey = "avatar"
    private val pushIdKey = "push_id"
    private val gtModuleKey = "c.g.t.m"
    private val userKey = "u"
    private val smartisanVersionKey = "ro.smartisan.version"

    val textSpaceDescKey = "text_space_desc"
    val textSpaceQuestionKey = "text_space_question"
    val groupDescKey = "group_desc"
    val rolePermissionCustomUserKey = "role_permission_custom_user"
    val rolePermissionMembersKey = "role_permission_members"

    val userSelectTypeKey = "user_select_type"
    val userSelectKey = "user_select"
    private val ossBucketNameKey = "oss_bucket_name"
    private val ossAreaKey = "oss_area"
    private val ossDirNameKey = "oss_dir_name"
    val stsResponseKey = "sts_resposne_v2"
    val stsTopicResponseKey = "sts_topic_response_v2"
    val coterieIdentifierKey = "Coterie_Identifier"
    val gson = Gson()
    val isShareKey = "is_share"
    private val isBindWxKey = "is_bind_wx"
    private val loginWithWeChatKey = "Login_with_weChat"
    val shareDataKey = "share_data"
    val browserUrlKey = "browser_url"
    val auditCacheKey = "audit_cache"
    val costDurationCacheKey = "cost_duration_cache"
    val linkDialogTitleKey = "LINK_DIALOG_TITLE"
    val linkDialogDescKey = "LINK_DIALOG_DESC"
    val spaceTopicKey = "space_topic"
    private val sharePunchNoteKey = "share_punch_note"
    private val sharePunchNoteIdenKey = "share_punch_note_iden"
    val homeSingleCoterieShowKey = "HOME_SINGLE_COTERIE_SHOW"
    val homeSingleCoteriePartitionKey = "HOME_SINGLE_COTERIE_PARTITION"
    val miuiVersionNameKey = "ro.miui.ui.version.name"
    private val emuiApiLevelKey = "ro.build.hw_emui_api_level"

    /*
     * The names callers use for the keys above (and for the shared Gson).
     */
    val keys: AppConfig get() = this
    /**
     * Returns the nested object itself, so callers can reach the same keys through either name.
     */
    val coterieUtils: CoterieUtils get() = CoterieUtils
    fun getSpName() = configPrefsName
    fun prefsName() = configPrefsName
    /**
     * Every preferences-name accessor here resolves to configPrefsName, so renaming that one value
     * moves all callers to a different file.
     */
    val PREFERENCES_NAME = configPrefsName
    /**
     * Each of these token keys returns stsResponseKey, so they all share one preference slot and a
     * write through any of them replaces the others.
     */
    fun profileTokenKey() = stsResponseKey
    fun tokenKey() = stsResponseKey
    fun ossTokenKey() = stsResponseKey
    val OSS_TOKEN = stsResponseKey
    val OSS_FILE_TOKEN_FOR_JOB = stsResponseKey
    /**
     * The topic token accessors share their own slot, separate from the one above.
     */
    fun topicOssTokenKey() = stsTopicResponseKey
    val TOPIC_OSS_TOKEN = stsTopicResponseKey
    val OSS_FILE_TOKEN_FOR_TOPIC = stsTopicResponseKey
    /**
     * Delegates to the nested object, so both spellings return "join_mode".
     */
    fun joinModeKey() = CoterieUtils.joinModeKey()
    fun joinQuestionKey() = "join_question"
    fun isLogEnabled() = debugEnabled
    val jsonMapper = gson
    val GSON = gson
    fun gson() = gson
    fun jsonConverter() = gson
    fun phoneNumKey() = phoneNumKey
    fun countryCodeKey() = countryCodeKey
    /**
     * A function reads LAST_VERIFY_CODE_TIME at call time, after the object is fully built; a val
     * here reading a property declared below it would get null during initialisation.
     */
    fun countdownKey() = LAST_VERIFY_CODE_TIME
    val LAST_VERIFY_CODE_TIME = "last_verify_code_time"
    fun shareGuideKey() = "share_guide"
    /**
     * Must stay below coterieIdentifierKey, because object properties are initialised top to
     * bottom.
     */
    val IDENTIFIER = coterieIdentifierKey
    val memberList = userSelectKey
    val POST_PATH = "post_path"
    val LAUNCH_FLAG = "open_home"
    fun getMiuiVersionProp() = miuiVersionNameKey

    /**
     * Built on first use, after AppConfig's own properties, so it reads AppConfig's values already
     * set.
     */
    object CoterieUtils {
        /**
         * The same Gson instance as AppConfig.gson, not a second one.
         */
        val gson = AppConfig.gson
        fun gson() = gson
        fun jsonSerializer() = gson
        fun jsonConverter() = gson
        fun getJsonParser() = gson
        fun joinModeKey() = "join_mode"
        fun keyShareData() = shareDataKey
        fun keyPendingShare() = "pending_share"
        /**
         * Returns the same "pending_share" key as keyPendingShare.
         */
        fun loginFlagKey() = keyPendingShare()
        fun browserUrlKey() = browserUrlKey
        fun userInfoKey() = userKey
        /** LoginActivity: opened again after the server ended the session. */
        fun reLoginKey() = "re_login"
        fun openHomeFlagKey() = LAUNCH_FLAG
        fun countryCodeKey() = countryCodeKey
        fun ossTokenKey() = stsResponseKey
        fun tokenKey() = stsResponseKey
        fun topicTokenKey() = stsTopicResponseKey
        /**
         * Also resolves to stsResponseKey, in the same slot as the token keys above.
         */
        fun coverOssTokenKey() = stsResponseKey
        val linkUrlKey = "link_url"
        val linkDescKey = "link_desc"
        /**
         * Same key as AppConfig.memberList.
         */
        val userList = userSelectKey
    }
}
