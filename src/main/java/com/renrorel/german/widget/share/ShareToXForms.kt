/*
 * Extension accessors expose the profile's nick and accid, and the view model's coterieCache and
 * loadingState, under the names that the share screens call.
 */
package com.renrorel.german.widget.share

/** The name a one-to-one conversation shows: the peer's nickname. */
internal fun com.renrorel.german.im.presentation.model.NimC2CProfile.displayName(): String = nick

internal val com.renrorel.german.im.presentation.model.NimC2CProfile.account: String get() = accid

internal val com.renrorel.german.im.presentation.model.NimC2CProfile.nickname: String get() = nick

internal fun com.renrorel.german.ui.im.ImConversationViewModel.getCoterieCache() = coterieCache

internal fun com.renrorel.german.ui.im.ImConversationViewModel.getLoadingState() = loadingState
