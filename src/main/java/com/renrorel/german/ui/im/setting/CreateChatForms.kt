package com.renrorel.german.ui.im.setting

import com.renrorel.german.extension.isFastClick

/** Whether this tap of the create button follows the previous tap too quickly (it is then ignored). */
internal fun CreateChatFragment.roleFromValue(): Boolean = !requireView().isFastClick()
