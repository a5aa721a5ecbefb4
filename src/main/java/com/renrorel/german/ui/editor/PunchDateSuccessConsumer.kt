/*
 * RxJava calls accept with the flag reply, whose content is ignored; the date and model held since
 * construction go to NewEditorActivity.applyPunchDate for the listener's activity.
 */
package com.renrorel.german.ui.editor

import com.google.gson.JsonObject
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import io.reactivex.functions.Consumer
import java.util.Date

/**
 * Success side of the subject-flag request of a picked punch date: the editor takes the date
 * (FlagErrorConsumer is the failure side and does the same).
 */
class PunchDateSuccessConsumer(private val model: TypeEditorExtModel, private val listener: DateSelectListener, private val date: Date) : Consumer<JsonObject> {

    override fun accept(flag: JsonObject) {
        NewEditorActivity.applyPunchDate(listener.activity, date, model)
    }
}
