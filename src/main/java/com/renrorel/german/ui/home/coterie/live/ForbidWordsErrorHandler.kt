/*
 * Receives errors from forbidUser's request and drops them without logging.
 */
package com.renrorel.german.ui.home.coterie.live

internal object ForbidWordsErrorHandler {
    fun handleError(err: Throwable) {
    }
}
