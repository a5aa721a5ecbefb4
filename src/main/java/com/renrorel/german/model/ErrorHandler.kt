/*
 * Maps a server error code to a client reaction: logging the session out, refetching the coterie
 * named by identifier and then posting an IdentifierHolder event, or dispatching a no-permission
 * message. Codes without a branch, and the empty branches, do nothing.
 */
package com.renrorel.german.model

import com.renrorel.german.AppContext
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.feed.IdentifierHolder
import org.greenrobot.eventbus.EventBus

// [网络回调异常处理]
fun Error.dealSelf(identifier: String?, isFromNetWork: Boolean = false, isEncrypted: Boolean = true) {
    error.code.let { errorCode ->
        when (errorCode) {
            "unauthorized" -> {
                SessionStore.logout()
            }
            "permission_denied" -> {
                // With a null identifier there is no coterie to refetch, so nothing is fetched and
                // no event is posted.
                identifier?.let {
                    // The event is posted only from the fetch callback, after fetchCoterie calls
                    // back.
                    SingleCoterieCache.instance.fetchCoterie( it) {
                        EventBus.getDefault().post(IdentifierHolder(identifier))
                    }
                }

            }
            "no_promission" -> {
                identifier?.let {
                    SingleCoterieCache.instance.fetchCoterie( it) {
                        EventBus.getDefault().post(IdentifierHolder(identifier))
                    }
                }

            }
            "not_found_space" -> {

            }
            "kicked_out_login" -> {
                // Unlike unauthorized, this logout passes true.
                SessionStore.logout(true)
            }
            "was_banner" -> {

            }
            "space_mode_error" -> {
                identifier?.let {
                    SingleCoterieCache.instance.fetchCoterie(it) {
                        EventBus.getDefault().post(IdentifierHolder(identifier))
                    }
                }
            }
            "no_permission" -> {
                // With the defaults (false, true) the message is dispatched, while (true, false)
                // returns early.
                if (isFromNetWork && !isEncrypted) {
                    return
                }
                error.message_detail?.let {
                    AppContext.dispatch(NoPermissionMsg(it))
                }
            }
            else -> {
            }
        }
    }
}
