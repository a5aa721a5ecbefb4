package com.renrorel.german.utils

/** The receiver form of logError some callers write: `"message".logError()`. */
fun String.logError() = logErrorDefaultTag()

/** The receiver form `"Tag".logDebug("message")`. */
fun String.logDebug(msg: String) = logDebug(this, msg)
