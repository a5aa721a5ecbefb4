package com.renrorel.german.ui.editor.main

import java.io.Serializable

/**
 * A member mentioned in the editor's text: the span "@" + [userName] stands for [userId].
 */
class EditorAtInfo(val userId: String, val userName: String) : Serializable {

    /** The text the mention span holds after its "@". */
    val linkTitle: String?
        get() = userName
}
