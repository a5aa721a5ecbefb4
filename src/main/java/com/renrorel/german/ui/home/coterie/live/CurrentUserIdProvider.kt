/*
 * Supplies the session user's id as a plain function, yielding an empty string when the user or
 * its id is null.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.store.SessionStore

object CurrentUserIdProvider : () -> String {
    override fun invoke(): String {
        return invokeInternal()
    }

    private fun invokeInternal(): String {
        return SessionStore.UserStore.user?.id.orEmpty()
    }
}
