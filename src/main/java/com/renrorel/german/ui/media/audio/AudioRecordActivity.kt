/*
 * Hosts the audio record dialog as a screen: the dialog shows on creation, its dismissal finishes
 * the activity, and leaving the foreground toggles recording.
 */
package com.renrorel.german.ui.media.audio

import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

class AudioRecordActivity : AppBaseActivity() {

    /**
     * Created lazily on first use through onPageError, which simply returns it.
     */
    private val audioRecordDialog: AudioRecordDialog by lazy { AudioRecordDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_record)

        onPageError().show()
        onPageError().setOnDismissListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        onPageError().toggleRecording()
    }

    override fun finish() {
        super.finish()
        // Replaces the default closing transition with the two given animation resources.
        overridePendingTransition(R.anim.activity_anim_not_change
                , R.anim.activity_anim_alpha_1_0_quick_reply)
    }

    private fun onPageError() = audioRecordDialog

    companion object {
    }

}
