/*
 * Serializable value holding a chat id, an identifier and an optional member id.
 */
package com.renrorel.german.ui.im.event

import java.io.Serializable

data class TransferChat(val chatId: String, val identifier: String, val transferToMemberId: String? = null) :
    Serializable
