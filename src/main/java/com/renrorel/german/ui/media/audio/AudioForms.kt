/*
 * Gives the state machine the verbs the recorder code uses, each passing straight through to
 * trigger or setState. Also provides a permission callback that starts the audio file picker.
 */
package com.renrorel.german.ui.media.audio

import android.app.Activity
import android.content.Intent
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.statemachine.StateMachine

/** The recorder's names for the state machine's trigger / setState. */
fun <S, T> StateMachine<S, T>.fireEvent(transition: T) = trigger(transition)

fun <S, T> StateMachine<S, T>.transition(state: S) = setState(state)

/**
 * Once the storage permission is granted, opens the system picker for an audio file; the screen
 * hands the picked file (REQUEST_CODE_AUDIO) to AudioRecordDialog.handlePickedAudio.
 */
class AudioPickPermissionCallback(private val activity: Activity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (!granted) return
        // CATEGORY_OPENABLE limits the picker to files that can be opened as a stream. A denied
        // permission returns above without opening anything.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("audio/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_AUDIO)
    }
}
