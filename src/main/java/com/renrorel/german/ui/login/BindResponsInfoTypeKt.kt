package com.renrorel.german.ui.login

import com.renrorel.german.R
import com.renrorel.german.extension.string as getString2

/**
 * Any method other than "wechat", including null, shows the phone label.
 */
fun BindResponsInfo.typeString(): String {
    return if (changeBindMethod == "wechat") getString2(R.string.wechat) else getString2(R.string.phone)
}
