package com.renrorel.german.ui.im

import com.renrorel.german.im.presentation.model.NimC2CProfile
import com.renrorel.german.ui.base.AppBaseFragment

/**
 * Members of the conversation list's view model, profile and base fragment under the names
 * ImFragment calls them by.
 */
internal fun ImConversationViewModel.getMuteState() = muteState

internal fun NimC2CProfile.account(): String = accid

internal fun AppBaseFragment.getLoadMoreListener() = loadMoreListener
