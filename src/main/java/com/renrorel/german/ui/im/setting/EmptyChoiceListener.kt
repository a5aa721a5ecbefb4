/*
 * A shared ChoiceListener whose option-change callback does nothing with the three indices.
 */
package com.renrorel.german.ui.im.setting

import com.renrorel.german.widget.pickerview.listener.ChoiceListener

object EmptyChoiceListener : ChoiceListener {
    override fun onOptionsChanged(options1: Int, options2: Int, options3: Int) {
    }
}
