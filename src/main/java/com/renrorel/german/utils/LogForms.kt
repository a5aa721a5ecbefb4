package com.renrorel.german.utils

/** The receiver form of logError some callers write: `"message".logError()`. */
fun String.logError() = logErrorDefaultTag()
