/*
 * Shows a fixed-size dialog in which the user types a label, and on confirm posts it as an
 * AddLabelEvent on the default EventBus. onCreate reads the argument string, onCreateView uses it
 * to fetch a coterie from SingleCoterieCache for its theme color, and a TextWatcher keeps the
 * confirm button's enabled state and color in step with the text. The edit field is kept in a
 * property so that show, dismiss and submit can open or hide the soft keyboard and read the text.
 */
package com.renrorel.german.widget.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoft as hideSoftInputFromView
import com.renrorel.german.utils.showSoft as showSoftInputFromView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

@Deprecated(message = "v1.8 替换了新的标签")
class AddLabelDialog : DialogFragment() {

    /**
     * setStyle runs at construction, before the dialog is built, so the full-screen style applies
     * to the dialog this fragment creates.
     */
    init {
        setStyle(R.style.DialogFullScreen, 0)
    }

    private var labelEdit: AppCompatEditText? = null

    /**
     * Filled from the argument stored under KeyConstants.coterieIdKey(), with an empty default,
     * and then used as the lookup key in SingleCoterieCache.
     */
    private var label = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments)?.apply {
            label = getString(KeyConstants.coterieIdKey(), "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog?.window
        // requestFeature has to be called before the window receives content, and that happens
        // only after onCreateView returns.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view: View? =
                inflater.inflate(R.layout.widget_view_label_dialog, window?.findViewById(android.R.id.content), false)

        val labelEdit: AppCompatEditText? = view?.findViewById(R.id.labelEdit)
        this.labelEdit = labelEdit
        val cancelBtn: AppCompatTextView? = view?.findViewById(R.id.cancel)
        val sureBtn: AppCompatTextView? = view?.findViewById(R.id.sure)

        // When the coterie or its theme color is missing, themeColor stays null: cancel keeps its
        // layout color, and confirm keeps the assist color even when enabled.
        val coterie = SingleCoterieCache.instance.getCoterie(label)
        val themeColor = coterie?.space?.theme_color?.color()
        if (themeColor != null) {
            cancelBtn?.setTextColor(themeColor)
        }
        sureBtn?.setTextColor(color(MyApp.instance, R.color.colorAssistText))

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window is sized to 320 by 200 dp through dp2px, and this step is skipped when
            // the fragment has no context.
            this@AddLabelDialog.context?.let { setLayout(dp2px(it, 320f), dp2px(it, 200f)) }
        }

        cancelBtn?.setOnClickListener { dismiss() }
        sureBtn?.setOnClickListener { submit() }

        labelEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isBlank()) {
                        sureBtn?.apply {
                            isEnabled = false
                            setTextColor(color(MyApp.instance, R.color.colorAssistText))
                        }
                    } else {
                        sureBtn?.apply {
                            isEnabled = true
                            themeColor?.let { setTextColor(it) }
                        }

                        // Beyond 16 characters, one character before the cursor is removed. For
                        // example, typing a 17th character at the end gives a selection of 17..17,
                        // so 16..17 is deleted and 16 characters are left. The edited text is then
                        // written back and the cursor moved to the end.
                        if (s.length > 16) {
                            context?.let { ToastUtils.showToast(it, it.string(R.string.max_label_length)) }
                            this@AddLabelDialog.labelEdit?.apply { s.delete(selectionStart - 1, selectionEnd) }
                                    ?.let {
                                        it.setText(s)
                                        it.moveCursorToEnd()
                                    }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        return view
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Bring up the soft keyboard shortly after the dialog is shown
        GlobalScope.launch(Dispatchers.Main) {
            // show only schedules the fragment transaction, so the view and labelEdit may not
            // exist yet. The wait lets them be created, and if labelEdit is still null the
            // keyboard is simply not shown.
            delay(200)
            labelEdit?.let {it.showSoftInputFromView()}
        }
    }

    override fun dismiss() {
        // The keyboard is hidden while the edit view is still attached to its window.
        labelEdit?.hideSoftInputFromView()
        super.dismiss()
    }

    private fun submit() {
        // Only completely empty text is rejected here. The confirm button starts out enabled, but
        // after any edit the watcher disables it for blank text.
        if (labelEdit?.text?.length == 0) {
            context?.let { ToastUtils.showMessage(it, getContext()?.string(R.string.add_label_empty)) }
            return
        }
        // The raw text is posted untrimmed, and subscribers receive it through the default
        // EventBus.
        EventBus.getDefault().post(AddLabelEvent(labelEdit?.text.toString()))
        dismiss()
        labelEdit?.setText("")
    }

    private var viewCache: HashMap<Int, View>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
