/*
 * Receives the Void? result of a successful forbidUser request and ignores it.
 */
package com.renrorel.german.ui.home.coterie.live

internal object ForbidWordsSuccessHandler {
    fun handleSuccess(success : Void?) {
    }
}
