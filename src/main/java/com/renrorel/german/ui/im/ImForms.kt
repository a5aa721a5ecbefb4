package com.renrorel.german.ui.im

import com.renrorel.german.model.Coterie

// Call forms of the chat screens for members of shared classes.

/** The image a chat image message shows (its local or downloaded path), null when it has none. */
internal val com.renrorel.german.im.presentation.model.ViewImageMessage.image: String? get() = path.ifEmpty { null }

/** Opens the chat's images; from a chat the page counter is hidden. */
internal fun com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity.PreviewLauncher.start(
    activity: android.app.Activity, images: List<com.renrorel.german.model.PhotoPreViewBean>, currentPath: String,
    isFromChat: Boolean
) = start(activity, images, currentPath, hidePageText = isFromChat)

/** Whether the member may not speak in the chat. */
internal val com.renrorel.german.im.presentation.model.TeamMemberInfo.isMuted: Boolean get() = isMuted()

/** The delete action of the image-message menu (asks before deleting). */
typealias ConfirmDeleteAction = DeleteMessageAction

/** The chat's members (first page) for the group detail grid; request errors are not reported (the repository drops them). */
internal fun com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel.getGroupUsers(
    coterieId: String, conversationId: String?,
    block: (com.renrorel.german.api.response.AllUserResponse) -> Unit, error: () -> Unit
) = getGroupUsers(coterieId, 1, null, "", conversationId, onSuccess = block)

internal fun com.renrorel.german.network.viewmodel.CoterieViewModel.openSpace(id: String, block: (Coterie) -> Unit) =
    openSpace(identifier = id, block = block)

/** Opens the home screen on [coterie] from a chat (the home screen reads no extra for this). */
internal fun com.renrorel.german.NewHomeActivity.Companion.startWithCoterie(
    act: android.app.Activity, coterie: Coterie?, fromIm: Boolean
) = startWithCoterie(act, coterie)

/** The members list of the space, for the chat [conversationId]. */
internal fun com.renrorel.german.ui.home.coterie.setting.CoterieUserListActivity.Companion.start(
    activity: android.app.Activity, identifier: String, conversationId: String?
) = start(activity, identifier, tid = conversationId)

// The one-to-one peer's profile under the names the chat screens use.
internal val com.renrorel.german.im.presentation.model.NimC2CProfile.nickname: String get() = nick
/** The peer's IM account (the team member key). */
internal val com.renrorel.german.im.presentation.model.NimC2CProfile.memberId: String get() = accid
internal val com.renrorel.german.im.presentation.model.NimC2CProfile.avatar: String get() = avatarUrl
/** The peer's user id in the app. */
internal val com.renrorel.german.im.presentation.model.NimC2CProfile.userId: String get() = id


/** Enters the space (loads its detail), then runs [succeed]. */
internal fun com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel.enter(
    identifier: String, succeed: (com.renrorel.german.api.response.CoterieDetailResponse) -> Unit
) = enterCoterie(identifier, succeed)

/** The other party of a one-to-one chat (the member whose mute state the chat checks). */
internal val com.renrorel.german.im.presentation.model.ViewConversation.target get() = c2

internal fun com.renrorel.german.im.presentation.model.NimC2CProfile.accountId(): String = accid
