/*
 * Handles taps on the publish button. In edit mode it sets the edit state to 0, leaves edit mode
 * and relabels the button as finish. Otherwise it hides the keyboard and calls the activity's
 * publish.
 */
package com.renrorel.german.ui.editor

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.string

class PublishClickListener (private val activity:NewEditorActivity):View.OnClickListener{

    override fun onClick(v: View) {
        if (NewEditorActivity.isInEditMode(activity)) {
            NewEditorActivity.setEditState(activity, 0)
            NewEditorActivity.exitEditMode(activity)

            activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.finish)
        } else {
            NewEditorActivity.hideKeyboard(activity)
            activity.publish()
        }
    }

}
