/*
 * Controls the audio button of the post editor. A tap while the editor is loading is dropped.
 * Otherwise Azure requests record and storage permissions, and its callback chooses between the
 * recorder dialog, a toast about the one-clip limit and the permission-denied dialog. The
 * activity's companion helpers supply the lock state, the permission check, keyboard hiding and
 * the dialog.
 */
package com.renrorel.german.ui.editor

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.utils.showToast as toast
import com.werb.azure.Azure

/**
 * Requests audio and storage permissions before opening the audio recorder. Taps are ignored while
 * the editor is locked.
 */
class AudioPermissionClickListener(private val activity:NewEditorActivity):View.OnClickListener{
    override fun onClick(v: View) {
        if (NewEditorActivity.isLocked(activity)) {
            return
        } else {
            Azure(activity)
                .permissions("android.permission.RECORD_AUDIO",
                    "android.permission.WRITE_EXTERNAL_STORAGE")
                .subscribe {
                    // The recorder opens only when this check passes and the request is granted. A
                    // failed check shows the denied notice.
                    if (NewEditorActivity.needsPermission(activity)) {
                        // When the check passes but the request result is false, nothing happens
                        // at all: no recorder and no notice.
                        if (it) {
                            // Only one audio clip may be added to a post
                            if (activity.findViewById<KoalaRichEditorView>(R.id.editor).audioCount < 1) {
                                NewEditorActivity.hideKeyboard(activity)
                                NewEditorActivity.audioDialog(activity).show()
                                // When the audio dialog is dismissed, the editor is clicked again.
                                NewEditorActivity.audioDialog(activity).setOnDismissListener {
                                    val editorView =
                                        activity.findViewById<KoalaRichEditorView>(R.id.editor)
                                    editorView?.performClick()
                                }
                            } else {
                                activity.toast(
                                    activity.string(R.string.limit_audio_upload_one)
                                )
                            }
                        }
                    } else {
                        // Reached when RECORD_AUDIO is not granted at callback time, whatever the
                        // request answered.
                        activity.showPermissionDenied()
                    }
                }
                .request()
        }
    }

}
