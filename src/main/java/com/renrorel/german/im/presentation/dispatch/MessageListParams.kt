/*
 * Wraps a list of NimMessage items so they can be dispatched together.
 */
package com.renrorel.german.im.presentation.dispatch

import com.renrorel.german.im.presentation.model.NimMessage

class MessageListParams(val messages: List<NimMessage>)
