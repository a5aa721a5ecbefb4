/*
 * Pairs a PUBLIC or PRIVATE ChoiceType, nested in the companion object, with an enable flag.
 */
package com.renrorel.german.widget.card

import java.io.Serializable

data class ChoiceCreateChatType(val type: ChoiceType, val enable: Boolean) : Serializable {

    companion object {

        enum class ChoiceType {
            PUBLIC, PRIVATE
        }
    }


}
