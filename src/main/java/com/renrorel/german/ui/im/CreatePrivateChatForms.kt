package com.renrorel.german.ui.im

import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.ui.im.event.ChatInfoVos

// The new-chat screen's forms of the members request and the chat list.

/** A page of the coterie's members; request errors are not reported (the view model drops them), so [onError] is not called. */
internal fun CoterieViewModel.getGroupUsers(
    identifier: String, page: Int, sort: String?, order: String, tid: String?, perPage: String?,
    onSuccess: (AllUserResponse) -> Unit, onError: (Throwable) -> Unit
) = getGroupUsers(identifier, page, sort, order, tid, perPage, onSuccess)

/** Every chat of the user. */
internal val ChatInfoVos.allMine: List<ChatInfoVo>
    get() = chatInfoVos.orEmpty()

/** The chat's name; empty when the chat has none. */
internal val ChatInfoVo.name: String
    get() = chatName.orEmpty()
