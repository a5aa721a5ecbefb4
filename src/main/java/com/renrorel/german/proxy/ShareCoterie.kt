/*
 * Share payload for a coterie, with an optional QR image and optional thumbnail bytes, plus
 * mutable invite details that are set after construction.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Coterie

@Keep
data class ShareCoterie(
    val coterie: Coterie,
    val qrImage: String? = null,
    val thumb: ByteArray? = null
) {
    /**
     * Read from SingleCoterieCache once, at construction. It is null when the cache has no entry
     * or no me.
     */
    val inviteId: String? = SingleCoterieCache.instance.getCoterie(coterie.identifier)?.me?.id
    var inviteVip: Boolean = false
    var memberDuration: Int = 0
    var giveType = ""
    var inviteName = ""
}
