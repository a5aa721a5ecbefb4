/*
 * Maps a BindResponsInfo to a localized label: changeBindMethod exactly "wechat" yields the WeChat
 * string, any other value the phone string.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.R
import com.renrorel.german.extension.string

fun BindResponsInfo.typeString(): String {
    return if (changeBindMethod == "wechat") string(R.string.wechat) else string(R.string.phone)
}
