package com.renrorel.german.ui.im.event

/**
 * The id of the chat a row of the chat tab asks to open (ImFragment.enterChat).
 */
class TextHolder {
    var text: String? = null
}
