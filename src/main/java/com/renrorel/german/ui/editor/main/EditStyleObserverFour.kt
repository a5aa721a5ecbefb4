/*
 * Restyles the edit text each time the observed style id is assigned. ObservableProperty calls
 * afterChange after every assignment, even when the new id equals the old one, so re-assigning an
 * id re-applies its style.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R as ViewIds
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.renrorel.german.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Applies the text style of the new style id to the edit text.
 */
class EditStyleObserverFour(private val key: Any, value: Any, private val view: KoalaEditTextView) :
    ObservableProperty<Any>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Any, newValue: Any) {
        // The stored value must be an Int; any other type throws ClassCastException here.
        val styleId = (newValue as Int)
        val oldStyleId = (oldValue as Int)

        // With no context or resources nothing is applied; if the edit text view is missing, each
        // setter below is skipped.
        view.context?.apply {
            resources?.let { resources ->
                val style = KoalaEditTextView.EditTextStyle.styleFor(
                    KoalaEditTextView.styleToken,
                    styleId
                )

                view.findViewById<KoalaEditText>(ViewIds.id.edit_text)?.setTextColor(
                    ContextCompat.getColor(
                        this,
                        style.colorRes
                    )
                )
                // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                view.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                    ?.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(style.textSizeRes)
                    )
                // Boldness is faked on the paint from a boolean resource, not set through a bold
                // typeface.
                view.findViewById<KoalaEditText>(ViewIds.id.edit_text)?.paint?.isFakeBoldText =
                    resources.getBoolean(style.boldRes)
                // The dimension is extra spacing added to each line; the multiplier stays 1f, so
                // line height is otherwise unchanged.
                view.findViewById<KoalaEditText>(ViewIds.id.edit_text)?.setLineSpacing(
                    resources.getDimension(style.lineSpacingRes),
                    1f
                )
            }
        }
    }
}
