/*
 * Holds string keys in one companion object, so callers write KeyConstants.dataKey or reach the
 * same holder through KeyConstants.keys. The first block defines the base key strings. The block
 * after it defines aliases that copy a base string, with a few new literals mixed in. A final
 * block wraps many of those names in zero-argument functions that return the same string. Changing
 * a base string therefore changes every alias and function that copies it, with no other edit
 * needed.
 */
package com.renrorel.german.utils

/**
 * The interface declares no members of its own; every key lives in the companion and is reached
 * through the interface name.
 */
interface KeyConstants {
    /**
     * Named KeyHolder, so it can be written as KeyConstants.KeyHolder. Every property here is a
     * plain val read through a getter, not a compile-time constant, except the six private const
     * vals.
     */
    companion object KeyHolder {

        /**
         * These strings differ in casing and separators (for example "chatID", "Files",
         * "EDITOR_TYPE", "country_code"), so a new alias should copy the existing val rather than
         * retype the text.
         */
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
         * The private const keys cannot be read from outside KeyHolder.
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


        /**
         * The names callers use for the keys above; a name for the same thing gives the same key, so a
         * value put under one name is read back under another.
         */
        val keys: KeyHolder get() = this
        /**
         * As a property, ExtraKeys returns this holder, as keys does. The function of the same
         * name on the next line instead returns the identifier key. For example,
         * KeyConstants.ExtraKeys.dataKey gives "data", but KeyConstants.ExtraKeys() gives
         * "identifier".
         */
        val ExtraKeys: KeyHolder get() = this
        fun ExtraKeys() = identifierKey
        /**
         * identifier, IDENTIFIER, KEY_IDENTIFIER, spaceIdentifier, coterieId and coterieIdKey all
         * equal identifierKey. coterieId is therefore the identifier key, not coterieKey.
         */
        val identifier = identifierKey
        val IDENTIFIER = identifierKey
        val KEY_IDENTIFIER = identifierKey
        val spaceIdentifier = identifierKey
        val coterieId = identifierKey
        val coterieIdKey = identifierKey
        val COTERIE = coterieKey
        val KEY_COTERIE = coterieKey
        val EXTRA_COTERIE = coterieKey
        val PARTITION = partitionKey
        val KEY_PARTITION = partitionKey
        val partition = partitionKey
        /**
         * partitionIdKey is a separate base key, "partition_id", distinct from partitionKey;
         * DEFAULT_PARTITION_ID further down copies it.
         */
        val partitionIdKey = "partition_id"
        val TOPIC = topicKey
        val topic = topicKey
        val TOPIC_ID = topicIdKey
        val topicId = topicIdKey
        /**
         * Lines with a string literal on the right add new base keys inside the alias block, so
         * SERVER_TOPIC_ID is not an alias of topicIdKey.
         */
        val SERVER_TOPIC_ID = "server_topic_id"
        /**
         * LABEL is a base key that label and labelKey copy, so it must stay above them, because
         * the initializers run in declaration order.
         */
        val LABEL = "label"
        val label = LABEL
        val labelKey = LABEL
        /**
         * EXTRA_REMOVED, needDeleteLabel, removeLabelKey, deleteKey and removed (further down) all
         * hold this same "label_remove" string.
         */
        val LABEL_REMOVE = "label_remove"
        val EXTRA_REMOVED = LABEL_REMOVE
        val needDeleteLabel = LABEL_REMOVE
        val removeLabelKey = LABEL_REMOVE
        val deleteKey = LABEL_REMOVE
        val defaultLabelKey = "default_label"
        val data = dataKey
        val EXTRA_DATA = dataKey
        val type = typeKey
        val SPACE_ACTIVITY = spaceActivityModelKey
        val spaceActivity = spaceActivityModelKey
        val EDITOR_EXT_MODEL = editorExtModelKey
        val EXTRA_EXT_MODEL = editorExtModelKey
        val KEY_EXT_MODEL = editorExtModelKey
        val TYPE_EDITOR_EXT_MODEL = editorExtModelKey
        val typeEditorExtKey = editorExtModelKey
        val EDITOR_TYPE = editorTypeKey
        val EXTRA_PUNCH_THEME_EVENT = punchThemeEventKey
        val KEY_CATEGORY_ID = categoryIdKey
        val CATEGORY_NAME = "category_name"
        val VIDEO_URLS = "video_urls"
        val IMAGE_URLS = "image_urls"
        val KEY_IMAGE_PATH = "image_path"
        val imagePath = KEY_IMAGE_PATH
        val FROM_LINK = "from_link"
        /**
         * The push names map onto extraMapKey rather than onto a key of their own; pushTitle is a
         * separate base key.
         */
        val PUSH_NOTIFY = extraMapKey
        val pushExtraMap = extraMapKey
        val pushExtraKey = extraMapKey
        val pushTitle = "push_title"
        val KEY_USER = userInfoKey
        val KEY_USER_INFO = userInfoKey
        val userInfo = userInfoKey
        val extraUserInfo = userInfoKey
        @JvmName("userInfoOf")
        fun getUserInfo() = userInfoKey
        val verifyCode = verifyCodeKey
        val pwd = passwordKey
        val pwdKey = passwordKey
        val phoneNum = phoneKey
        val phoneNumKey = phoneKey
        val countryCode = countryCodeKey
        val countryName = countryKey
        val conversation = imConversationKey
        val conversationKey = imConversationKey
        val toChat = toChatKey
        val keyShareToChat = toChatKey
        val isText = isTextKey
        val keyIsText = isTextKey
        val loadText = textKey
        val keyShareText = textKey
        val inputTextKey = textKey
        val loadImages = imagesKey
        val keyShareImages = imagesKey
        val loadFiles = filesKey
        val keyShareFiles = filesKey
        val titleTextKey = titleKey
        val hintTextKey = hintKey
        val hidePageTextKey = "hide_page_text"
        val isFromShare = formShareKey
        val previewKey = isPreviewKey
        val sharedImage = shareImageToImKey
        val shareTopic = shareTopicToImKey
        val shareVote = shareVoteToImKey
        val shareLive = shareLiveToImKey
        val shareCourse = shareCourseToImKey
        val shareGoods = shareGoodsToImKey
        val shareChat = shareChatToImKey
        val shareVip = shareVipToImKey
        /**
         * RESULT, resultKey and goodsInfo share "result". A goods value and a generic result
         * written to the same container under these names would overwrite each other.
         */
        val RESULT = "result"
        val resultKey = RESULT
        val goodsInfo = RESULT
        val miniKey = "mini"
        /**
         * network returns a literal directly and has no property behind it, unlike the functions
         * in the block below.
         */
        fun network() = "network"
        val tid = "tid"
        val mode = "mode"
        /**
         * editModeKey copies mode, so both read "mode".
         */
        val editModeKey = mode
        val showJoinRequest = "show_join_request"
        /**
         * extraSource, and later its function form, are the public names for the private
         * pageSourceKey.
         */
        val extraSource = pageSourceKey
        val allowSearch = "allow_search"
        val uploadOptionKey = "upload_option"
        val threadOptionKey = "thread_option"
        val UPLOAD_DIR = "upload_dir"
        val SOURCE_TYPE = "source_type"
        val LOADING = "loading"
        val FINISHED = "finished"
        val TIMEOUT_MILLIS = "timeout_millis"
        val EXTRA_VALUE = "extra_value"
        val removed = LABEL_REMOVE
        /**
         * The two router names point at different base keys (identifierKey and
         * coterieDetailResponseKey), so they do not collide.
         */
        val ROUTER_COTERIE_IDENTIFIER = identifierKey
        val ROUTER_COTERIE_ITEM = coterieDetailResponseKey
        val DEFAULT_PARTITION_ID = partitionIdKey
        val DEEP_LINK = "deep_link"
        val REMOTE_DEEP_LINK = "remote_deep_link"
        val DEEP_LINK_SPACE_LAUNCH = "deep_link_space_launch"
        val IS_DEEP_LINK_LOGIN_SKIP = "is_deep_link_login_skip"
        /**
         * Each function from here down returns the current value of the property with the same
         * name, giving a call form of the same key. Adding an alias does not add a function here.
         */
        fun activityIdKey() = activityIdKey
        fun allowSearch() = allowSearch
        fun contentNullableKey() = contentNullableKey
        fun conversation() = conversation
        fun coterieId() = coterieId
        fun coterieIdKey() = coterieIdKey
        fun coterieKey() = coterieKey
        fun countryCode() = countryCode
        fun countryCodeKey() = countryCodeKey
        fun countryName() = countryName
        fun dataKey() = dataKey
        fun defaultLabelKey() = defaultLabelKey
        fun deleteKey() = deleteKey
        fun editModeKey() = editModeKey
        fun extraSource() = extraSource
        fun filePathKey() = filePathKey
        fun hidePageTextKey() = hidePageTextKey
        fun hintTextKey() = hintTextKey
        fun idKey() = idKey
        fun identifier() = identifier
        fun identifierKey() = identifierKey
        fun imagePath() = imagePath
        fun inputTextKey() = inputTextKey
        @JvmName("isFromShareOf")
        fun isFromShare() = isFromShare
        @JvmName("isTextOf")
        fun isText() = isText
        fun keyIsText() = keyIsText
        fun keyShareFiles() = keyShareFiles
        fun keyShareImages() = keyShareImages
        fun keyShareText() = keyShareText
        fun keyShareToChat() = keyShareToChat
        fun labelKey() = labelKey
        fun loadFiles() = loadFiles
        fun loadImages() = loadImages
        fun loadText() = loadText
        fun maxLengthKey() = maxLengthKey
        fun mode() = mode
        fun partition() = partition
        fun partitionKey() = partitionKey
        fun phoneNumKey() = phoneNumKey
        fun pwdKey() = pwdKey
        fun removeLabelKey() = removeLabelKey
        fun resultKey() = resultKey
        fun shareChat() = shareChat
        fun shareCourse() = shareCourse
        fun shareGoods() = shareGoods
        fun shareLive() = shareLive
        fun shareTopic() = shareTopic
        fun shareVip() = shareVip
        fun shareVote() = shareVote
        fun sharedImage() = sharedImage
        fun showJoinRequest() = showJoinRequest
        fun spaceActivity() = spaceActivity
        fun spaceIdentifier() = spaceIdentifier
        fun tid() = tid
        fun titleKey() = titleKey
        fun titleTextKey() = titleTextKey
        fun toChat() = toChat
        fun topic() = topic
        fun topicKey() = topicKey
        fun typeEditorExtKey() = typeEditorExtKey
        fun uploadOptionKey() = uploadOptionKey
        fun userInfo() = userInfo
        fun verifyCodeKey() = verifyCodeKey
        fun videoUrlKey() = videoUrlKey
    }
}
