package com.renrorel.german.utils

/**
 * Argument keys of the screens the home screen opens from a notice (read by ImNavActivity).
 */
object BundleKeys {
    /** The space the chat list opens in. */
    fun spaceIdKey() = KeyConstants.identifierKey
}
