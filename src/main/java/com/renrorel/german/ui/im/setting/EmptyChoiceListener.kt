package com.renrorel.german.ui.im.setting

import com.renrorel.german.widget.choice.listener.ChoiceListener

/**
 * Used where a ChoiceListener is required but changes need no handling.
 */
object EmptyChoiceListener : ChoiceListener {
    override fun onChange(position: Int, oldValue: Int, newValue: Int) {
    }
}
