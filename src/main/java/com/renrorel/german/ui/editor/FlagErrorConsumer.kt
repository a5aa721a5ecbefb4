package com.renrorel.german.ui.editor

import com.renrorel.german.ui.editor.main.TypeEditorExtModel

import io.reactivex.functions.Consumer

import java.util.Date

/**
 * Error side of the subject-flag request; it falls back to applying the date so the editor still
 * takes the picked date.
 */
class FlagErrorConsumer(private val model: TypeEditorExtModel, private val listener: DateSelectListener, private val date: Date):Consumer<Throwable> {

    override fun accept(t: Throwable) {

        onError(t)
    }

    // When the flag request fails, the chosen date is still applied to the editor
    fun onError(e: Throwable) {
        NewEditorActivity.applyPunchDate(listener.activity, date, model)
    }

}
