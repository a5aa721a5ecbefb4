/*
 * Each constant is a getter that reads AppConfig on every access, so a changed value there shows
 * here at once.
 */
package com.renrorel.german.utils

import com.google.gson.Gson

/**
 * The shared Gson and the intent keys under the names the browser, user-picker and editor screens
 * use; the values are AppConfig's, so a screen writing a key with one name and its caller reading
 * it with the other agree.
 */
object Config {
    val GSON: Gson get() = AppConfig.gson
    val BROWSER_URL: String get() = AppConfig.browserUrlKey
    val USER_SELECT_TYPE: String get() = AppConfig.userSelectTypeKey
    /**
     * USER_SELECT_LIST and SELECTED_USERS return the same key, so writing under either name writes
     * the same extra.
     */
    val USER_SELECT_LIST: String get() = AppConfig.userSelectKey
    /** The picked users, read back as AppConfig.memberList / CoterieUtils.userList. */
    val SELECTED_USERS: String get() = AppConfig.userSelectKey
    /** The one picked user, read back as CoterieUtils.userInfoKey(). */
    val SELECTED_USER: String get() = AppConfig.CoterieUtils.userInfoKey()
}
