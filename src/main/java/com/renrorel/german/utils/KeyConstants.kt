package com.renrorel.german.utils

/**
 * Shared string keys. Each value must match on both the writing and the reading side, and matching
 * is case-sensitive: "Files", "FILE_PATH" and "filesKey" follow different spellings and must stay
 * as written.
 */
interface KeyConstants {
    companion object KeyHolder {

        val countryKey = "country"
        val codeKey = "code"
        val phoneKey = "phone"
        val countryCodeKey = "country_code"
        val verifyCodeKey = "verify_code"
        val passwordKey = "password"

        val dataKey = "data"
        val flagKey = "flag"

        val chatIdKey = "chatID"
        val categoryIdKey = "category_id"

        /**
         * Private consts are visible only inside this companion, so other classes cannot read this
         * key through KeyConstants.
         */
        private const val wechatPrefix = "wx"
        val editorTypeKey = "EDITOR_TYPE"
        val coterieKey = "coterie"
        val identifierKey = "identifier"
        val coterieDetailResponseKey = "coterieDetailResponse"
        val isPreviewKey = "IS_PREVIEW"
        val topicIdKey = "topic_id"
        val activityIdKey = "activity_id"
        val topicKey = "topic"
        val tagKey = "tag"
        val typeKey = "type"
        val isShareKey = "is_share"
        val imagesKey = "images"
        val filesKey = "Files"
        val textKey = "text"
        val hintKey = "hint"
        val toChatKey = "ToChat"
        val isTextKey = "IsText"
        val formShareKey = "FormShare"
        val imConversationKey = "ImConversation"
        val showUnreadKey = "showUnread"
        val imKey = "im"
        val idKey = "id"
        val titleKey = "title"
        val contentNullableKey = "contentNullable"
        val maxLengthKey = "maxLength"
        val supportImageKey = "supportImage"
        private const val notifyKey = "notify"
        val extraMapKey = "extraMap"
        val videoUrlKey = "videoUrl"
        val punchThemeEventKey = "PUNCH_THEME_EVENT"
        val editorExtModelKey = "TYPE_EDITOR_EXT_MODEL"
        val spaceActivityModelKey = "SPACE_ACTIVITY_MODEL"
        val keyBackKey = "KEY_BACK"
        private const val pageSourceKey = "PAGE_SOURCE"
        /**
         * The value is spelled the same as the name, so renaming the property alone keeps stored
         * or passed data readable.
         */
        val stopTaksKey = "STOP_TAKS"
        val filePathKey = "FILE_PATH"
        val shareSpaceImageWithMiniKey = "share_space_image_with_mini"
        val shareImageToImKey = "shareImageToIM"
        val shareTopicToImKey = "shareTopicToIM"
        val shareVoteToImKey = "shareVoteToIM"
        val shareLiveToImKey = "shareLiveToIM"
        val shareCourseToImKey = "shareCourseToIM"
        val shareGoodsToImKey = "shareGoodsToIM"
        val shareChatToImKey = "shareChatToIM"
        val shareVipToImKey = "shareVipToIM"
        /**
         * The value differs from the property name; any code reading this key must use
         * "key_user_info".
         */
        val userInfoKey = "key_user_info"
        val topicPageTypeKey = "topic_page_type"
        private const val labelIdKey = "label_id"
        private const val previewTypeKey = "preview_type"
        val jumpOwnNotifyKey = "jump_own_notify"
        val updateTimeKey = "update_time"
        val listKey = "LIST"
        val partitionKey = "partition"
        private const val hasPhoneKey = "has_phone"
        val feedPageParamKey = "feed_page_param"

    }
}
