/*
 * Handles text entered in a label edit dialog. Empty text shows the add_label_empty message as a
 * toast. Any other text, even whitespace only such as " ", is posted on the default EventBus as an
 * AddLabelEvent.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.DSLEditDialog

import com.renrorel.german.ui.home.coterie.setting.AddLabelEvent

import org.greenrobot.eventbus.EventBus

class LabelInputHandler(private val thisEditDialog: DSLEditDialog):(String) -> kotlin.Unit {
    override fun invoke(it: String) {
        if (it.isEmpty()) {
            val context = thisEditDialog.context
            // If the dialog has no context, empty input passes without any feedback.
            if (context != null) {
                context.showToast(thisEditDialog.context?.string(
                    R.string.add_label_empty
                ))
            }
        } else {
            EventBus.getDefault().post(AddLabelEvent(it))
        }
    }

}
