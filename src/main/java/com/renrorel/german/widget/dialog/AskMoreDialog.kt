/*
 * A three-button prompt whose setters only store texts, colours and actions. createContentView
 * copies them into the inflated layout, so everything must be set before the view is created. Each
 * button shows its text and, when tapped, runs its action if there is one and then dismisses.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R

/**
 * A prompt with a title, a message and three buttons (sure, negative, cancel), as the member card's removal prompt
 * builds it. A button runs its action and closes the dialog.
 */
class AskMoreDialog : BaseFragmentDialog() {

    companion object {
        fun newInstance() = AskMoreDialog()
    }

    /**
     * message is the only public property, so callers assign it directly while the other values go
     * through setters.
     */
    var message: String? = null
    private var title: String? = null
    private var messageColor: Int? = null
    private var sure: Pair<String, () -> Unit>? = null
    private var negative: Pair<String, () -> Unit>? = null
    private var cancel: Pair<String, () -> Unit>? = null
    private var cancelColor: Int? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setMessageColor(color: Int) {
        messageColor = color
    }

    fun setSureButton(text: String, action: () -> Unit) {
        // Setting a button again replaces its text and action.
        sure = text to action
    }

    fun setNegativeButton(text: String, action: () -> Unit) {
        negative = text to action
    }

    fun setCancelButton(text: String, color: Int, action: () -> Unit) {
        cancel = text to action
        cancelColor = color
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_ask_more_dialog, container, false)
        root.findViewById<AppCompatTextView>(R.id.title).text = title
        root.findViewById<AppCompatTextView>(R.id.message).apply {
            text = message
            messageColor?.let { setTextColor(it) }
        }
        // A button that was never set still gets a listener: its text is null and a tap only
        // dismisses.
        listOf(R.id.sure to sure, R.id.negative to negative, R.id.cancel to cancel).forEach { (id, button) ->
            root.findViewById<AppCompatTextView>(id).apply {
                text = button?.first
                setOnClickListener {
                    button?.second?.invoke()
                    dismissAllowingStateLoss()
                }
            }
        }
        // Only the message and the cancel button take a colour, and unset colours leave the
        // layout's own.
        cancelColor?.let { root.findViewById<AppCompatTextView>(R.id.cancel).setTextColor(it) }
        return root
    }
}
