/*
 * A confirm-or-cancel dialog configured through its public properties and through cancelClick and
 * sureClick before it is shown. createContentView reads the labels, message, gravity and colours
 * once, when the view is built, so changing them afterwards does not update the visible dialog.
 * Each button runs its callback and then dismisses the dialog, allowing state loss. When
 * singleButton is true, the cancel button and its divider are hidden.
 */
package com.renrorel.german.widget.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible

open class AskDialog : BaseFragmentDialog() {

    companion object {
        /**
         * AskDialogFactory and companion both return this same companion object. create, instance
         * and getAskDialog all delegate to newInstance, which returns a new dialog with default
         * settings.
         */
        val AskDialogFactory: Companion get() = this
        fun newInstance(): AskDialog {
            return AskDialog()
        }
        val companion: Companion get() = this
        fun create() = newInstance()
        fun instance() = newInstance()
        fun getAskDialog() = newInstance()
    }

    var title: String? = null
    var message: String? = null
    var styledMessage: SpannableStringBuilder? = null
    var messageGravity: Int = Gravity.CENTER
    var singleButton = false

    /**
     * Read from MyApp.instance at construction, as are the two button labels below, so
     * MyApp.instance must be set before any AskDialog is created.
     */
    var buttonColor: Int = MyApp.instance.color(R.color.colorAccent)

    /**
     * When non-null, this colour applies only to the cancel button and also resets its typeface to
     * the default; the sure button keeps buttonColor.
     */
    var customTextColor: Int? = null

    var cancelText = MyApp.instance.string(R.string.cancel)
    var sureText = MyApp.instance.string(R.string.sure)

    protected var cancelCallback: (() -> Unit)? = null
    protected var sureCallback: (() -> Unit)? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.layout_ask_dialog, container, false)

        val titleView = root.findViewById<AppCompatTextView>(R.id.title)
        val messageView = root.findViewById<AppCompatTextView>(R.id.message)
        val sureView = root.findViewById<AppCompatTextView>(R.id.sure)
        val cancelView = root.findViewById<AppCompatTextView>(R.id.cancel)
        val verticalLine = root.findViewById<View>(R.id.vertical_line)

        cancelView.setVisible(!singleButton)
        verticalLine.setVisible(!singleButton)

        titleView.text = title

        // If neither message is set, messageView keeps the visibility given by the layout.
        message?.let {
            messageView.visibility = View.VISIBLE
            messageView.text = it
            messageView.gravity = messageGravity
        }

        // Applied after the plain message, so when both are set, styledMessage is the one shown.
        styledMessage?.let {
            messageView.visibility = View.VISIBLE
            messageView.text = it
            messageView.text = it
            // Lets clickable spans inside the styled message respond to taps.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            messageView.gravity = messageGravity
        }

        cancelView.text = cancelText
        cancelView.setTextColor(customTextColor ?: buttonColor)
        customTextColor?.let {
            cancelView.typeface = Typeface.DEFAULT
        }

        cancelView.setOnClickListener {
            // A null callback still dismisses the dialog.
            cancelCallback?.invoke()
            dismissAllowingStateLoss()
        }

        sureView.text = sureText
        sureView.setTextColor(buttonColor)

        sureView.setOnClickListener {
            sureCallback?.invoke()
            dismissAllowingStateLoss()
        }

        return root
    }

    /**
     * A null text keeps the current label. The label only reaches the button if this is called
     * before the view is built, whereas the callback is read at click time. Calling this again
     * replaces the previous callback.
     */
    fun cancelClick(text: String? = null, onClick: () -> Unit) {
        text?.also {
            this.cancelText = it
        }
        this.cancelCallback = onClick
    }

    fun sureClick(text: String? = null, onClick: () -> Unit) {
        text?.also {
            this.sureText = it
        }
        this.sureCallback = onClick
    }

}
