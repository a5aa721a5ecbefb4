package com.renrorel.german.ui.im.event

/**
 * text can only be set inside this class, so outside code only reads it.
 */
class TextHolder {
    var text: String? = null
        private set
}
