/*
 * Pairs a session id with an SDK IMMessage, which may be null.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep
class RemoveOrRevokeMessageParams constructor(val sessionId: String, val imMessage: IMMessage?)
