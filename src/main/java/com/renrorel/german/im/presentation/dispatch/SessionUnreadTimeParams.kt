/*
 * Holds a session id, unread count and time, all as private properties.
 */
package com.renrorel.german.im.presentation.dispatch

class SessionUnreadTimeParams(
  private val sessionId: String,
  private val unread: Int,
  private val time: Long
)
