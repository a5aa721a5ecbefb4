/*
 * Shows a centered dialog with an optional title, an optional sub-message, one text field and
 * sure/cancel buttons. Callers set the public fields before the view is built, because
 * createContentView reads them once. The text watcher turns the sure button on and off; for number
 * input it only enables it for whole numbers from 1 to 2000. Pressing sure hides the keyboard, may
 * send a tip amount to the activity-scoped ToTaViewModel, runs the listener and dismisses. A
 * Main-dispatcher coroutine scope, cancelled in onDestroy, delays showing the keyboard.
 */
package com.renrorel.german.widget.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.calcVisibleRect as getVisibleRect
import com.renrorel.german.ui.home.coterie.feed.viewmodel.ToTaViewModel
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logDebug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext

class InputDialog : BaseFragmentDialog(), CoroutineScope {
    /**
     * create() and createDialog() both return a new instance, and factory returns the companion
     * object itself.
     */
    companion object Factory {
        fun create() = createDialog()
        val factory: Factory get() = this
        fun createDialog(): InputDialog {
            return InputDialog()
        }
    }

    var title: String? = null
    var subMsg: String? = null
    private var hideCancel: Boolean = false
    var remainderVisible: Boolean = false
    /**
     * Besides setting the field's input type, this value picks the validation path in the watcher;
     * only TYPE_CLASS_NUMBER gets the 1 to 2000 range check.
     */
    var inputType: Int = InputType.TYPE_NULL
    private var onCancelListener: (() -> Unit)? = null
    private var onSureListener: (() -> Unit)? = null

    private lateinit var inputContent: EditText
    private lateinit var tvTenRemainder: TextView
    private lateinit var sure: TextView

    private var sureText: String = MyApp.instance.string(R.string.sure)
    private var cancelText: String = MyApp.instance.string(R.string.cancel)
    /**
     * Matches 1 to 2000 with no leading zero: "7" and "999" match the first branch, "1500" matches
     * the second, "2000" matches the third, and "2001" or "0" match none.
     */
    private val rangeRegex = "^(?:[1-9]\\d{0,2}|1\\d{0,3}|2000)$"
    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops a pending
     * delayed keyboard show.
     */
    private val job = Job()
    private lateinit var toTaViewModel: ToTaViewModel

    init {
        // The dialog is as wide as the screen minus 76dp, which gives 38dp on each side when
        // centered.
        val width = MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(76f)
        this.width = width
        gravity = Gravity.CENTER
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_input, container, false)
        val inputTitle = view.findViewById<TextView>(R.id.inputTitle)
        val inputSubMsg = view.findViewById<TextView>(R.id.inputSubMsg)
        inputContent = view.findViewById<EditText>(R.id.inputContent)
        val requestFocusView = view.findViewById<View>(R.id.requestFocusView)
        tvTenRemainder = view.findViewById<TextView>(R.id.tvTenRemainder)
        sure = view.findViewById<TextView>(R.id.sure)
        val verticalLine = view.findViewById<View>(R.id.vertical_line)
        val cancel = view.findViewById<TextView>(R.id.cancel)

        // A null title hides the title view rather than showing it empty; subMsg below works the
        // same way.
        title?.let { _ ->
            inputTitle.visibility = View.VISIBLE
            inputTitle.text = title
        } ?: run { inputTitle.visibility = View.GONE }

        subMsg?.let { _ ->
            inputSubMsg.visibility = View.VISIBLE
            inputSubMsg.text = subMsg
        } ?: run { inputSubMsg.visibility = View.GONE }

        // Sure starts dimmed and disabled and stays that way until the watcher sees acceptable
        // text.
        sure.alpha = 0.4f
        sure.isEnabled = false
        sure.text = sureText
        sure.setOnClickListener {
            //in case input method still in screen.
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(inputContent.windowToken, 0)
            // append("0") changes the field's own Editable, so the watcher runs again, and the
            // amount sent is ten times the entered number: "15" becomes "150". toTaViewModel must
            // already be set in onActivityCreated, or this throws.
            if (!inputContent.text.toString().startsWith("0")) toTaViewModel.setTipAmount("${inputContent.text.append("0")}")
            onSureListener?.invoke()
            dismiss()
        }

        if (hideCancel) {
            cancel.visibility = View.GONE
            verticalLine.visibility = View.GONE
        } else {
            cancel.visibility = View.VISIBLE
            verticalLine.visibility = View.VISIBLE
            cancel.text = cancelText
            cancel.setOnClickListener {
                onCancelListener?.invoke()
                dismiss()
            }
        }
        tvTenRemainder.visibility = if (remainderVisible) View.VISIBLE else View.GONE
        // Tapping this view moves focus into the field and then opens the keyboard after the same
        // 200ms delay used in onResume.
        requestFocusView.setOnClickListener {
            if (inputContent.requestFocus()) {
                launch {
                    delay(200)
                    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(inputContent, InputMethodManager.SHOW_FORCED)
                }
            }
        }
        inputContent.inputType = inputType
        inputContent.addTextChangedListener(textWatcher)
        // On a touch down outside the visible rect of the touched view, the keyboard is hidden.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            logDebug(QuickCommentDialog::class.java.simpleName, "setOnTouchListener")
            //Hide the keyboard on a touch down outside the visible area of the touched view.
            if (event.action == MotionEvent.ACTION_DOWN) {
                val viewVisibleRect = v.getVisibleRect()
                logDebug(
                    QuickCommentDialog::class.java.simpleName,
                    "viewVisibleRect=$viewVisibleRect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                )
                if (!viewVisibleRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard()
                }
            }
            // Returning false leaves the event unconsumed, so normal touch handling still happens.
            return@setOnTouchListener false
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so the tip amount set here reaches other screens of the same
        // activity; it stays unset if there is no activity.
        activity?.let { toTaViewModel = ViewModelProviders.of(it)[ToTaViewModel::class.java] }
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            // Clearing the field disables sure again, for every input type.
            if (editable.isNullOrEmpty()) {
                sure.isEnabled = false
                sure.alpha = 0.4f
            } else {
                if (inputType == InputType.TYPE_CLASS_NUMBER) {
                    // For example "150" passes and turns the text dark, while "2500" or "05" turn
                    // the field and remainder text to the accent color and block sure.
                    val range0_2000 = !editable.startsWith("0") && Pattern.matches(rangeRegex, editable.toString())
                    if (range0_2000) {
                        inputContent.setTextColor(color(R.color.color_4A4A4A))
                        tvTenRemainder.setTextColor(color(R.color.color_4A4A4A))
                        sure.isEnabled = true
                        sure.alpha = 1F
                    } else {
                        inputContent.setTextColor(color(R.color.colorAccent))
                        tvTenRemainder.setTextColor(color(R.color.colorAccent))
                        sure.isEnabled = false
                        sure.alpha = 0.4f
                    }
                } else {
                    // Without number input, any non-empty text is accepted.
                    sure.isEnabled = true
                    sure.alpha = 1F
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The delay gives the window time to take focus before the keyboard is requested; the
        // request is skipped if focus fails.
        if (inputContent.requestFocus()) {
            launch {
                delay(200)
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(inputContent, InputMethodManager.SHOW_FORCED)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Pauses the parent fragment while the dialog is attached, and onDetach resumes it again.
        parentFragment?.onPause()
    }

    override fun onDetach() {
        // The guard is needed because inputContent is only set once createContentView runs, which
        // may not happen before detach.
        if (::inputContent.isInitialized)
            inputContent.removeTextChangedListener(textWatcher)
        super.onDetach()
        parentFragment?.onResume()
    }

    override fun dismiss() {
        // The keyboard is hidden first, while the dialog's views still exist.
        hideKeyboard()
        super.dismiss()
        logDebug(this::class.java.simpleName, "onDismiss")
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
