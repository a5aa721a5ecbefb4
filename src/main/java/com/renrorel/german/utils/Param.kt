/*
 * Holds the screens' argument keys: most copy KeyConstants values, and the rest are literals.
 */
package com.renrorel.german.utils

/**
 * Intent extra and argument keys of the login, crop and detail screens. Keys also written or read
 * through KeyConstants take the same value from there.
 */
object Param {
    /**
     * These are plain vals, unlike Config's getters: each KeyConstants value is read once, when
     * Param is first used, and then kept.
     */
    val IDENTIFIER = KeyConstants.identifierKey
    val PHONE = KeyConstants.phoneKey
    val CODE = KeyConstants.codeKey
    val COUNTRY_CODE = KeyConstants.countryCodeKey
    val VERIFY_CODE = KeyConstants.verifyCodeKey
    val PASSWD = KeyConstants.passwordKey
    val TYPE = KeyConstants.typeKey
    val FILE_PATH = KeyConstants.filePathKey
    // CropImageActivity returns the crop under the key its callers read as FILE_PATH
    val CROPPED_IMAGE = KeyConstants.filePathKey
    val SPACE_ACTIVITY = KeyConstants.spaceActivityModelKey
    /**
     * Literal keys with no KeyConstants counterpart; each string is the key itself.
     */
    const val PARTITION_ID = "partition_id"
    const val REQUEST_TYPE = "request_type"
    const val CROP_MODE = "crop_mode"
    const val ATTACHMENT_FILE = "attachment_file"
    const val LEVEL_LIST = "level_list"
    const val RULE_UPDATE_TIME = "rule_update_time"
}
