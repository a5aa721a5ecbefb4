/*
 * Dialog with a title, one text input and optional confirm and cancel buttons, built through its
 * Builder. build inflates the layout and wires a text watcher that enables confirm only for
 * non-blank input. When a max length is set, the watcher also counts remaining characters and
 * rejects overlong edits. The typed text is then passed to the confirm listener. The dialog hides
 * the soft keyboard when it is dismissed.
 */
package com.renrorel.german.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.showSoft as showSoftInputFromView

/**
 * 申请加入时输入信息 dialog
 */
class ReplyJoinDialog(context: Context) :
	Dialog(context) {

	companion object DialogCompanion {
		interface DialogClickListener {
			fun onClick(dialog: Dialog, msg: String = "")
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	init {

		// This runs in init, before build calls setContentView, which the title feature request
		// must precede.
		this.window?.requestFeature(Window.FEATURE_NO_TITLE)
	}


	override fun dismiss() {
		val focus = currentFocus
		// The keyboard is hidden through the window token of the focused TextView; if no TextView
		// has focus, the dialog just dismisses.
		if (focus is TextView) {
			//获得焦点的时候关闭软键盘
			val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0)
		}
		super.dismiss()
	}

	class Builder(private val context: Context) {

		private var title: String? = null
		private var hint: String? = null
		private var confirmListener: DialogClickListener? = null
		private var confirmText: String? = null
		private var maxLength: Int = 0

		private var cancelText: String? = null
		private var cancelListener: DialogClickListener? = null
		/**
		 * This is set only by build, so calling focusInput before build throws an
		 * uninitialized-property error.
		 */
		private lateinit var dialogMessage: AppCompatEditText

		fun setTitle(titleId: Int): Builder {
			title = context.getText(titleId) as String
			return this
		}

		fun setConfirmButton(
			confirmTextId: Int,
			listener: DialogClickListener
		): Builder {
			confirmText = context.getText(confirmTextId) as String
			confirmListener = listener
			return this
		}

		fun setCancelButton(
			resId: Int,
			clickLis: DialogClickListener
		): Builder {
			cancelText = string(context, resId)
			cancelListener = clickLis
			return this
		}

		fun setMaxLength(max: Int): Builder {
			maxLength = max
			return this
		}

		fun focusInput() {
			dialogMessage.requestFocus()
			dialogMessage.showSoftInputFromView()
		}

		fun build(): ReplyJoinDialog {

			val inflater: LayoutInflater =
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


			// instantiate the dialog
			val dialog = ReplyJoinDialog(context)
			val layout: View =
				inflater.inflate(R.layout.widget_view_reply_join_request_dialog, null)
			dialog.setContentView(
				layout,
				ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			)

			// A transparent window background leaves only the inflated layout visible.
			dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

			val titleTxtView = layout.findViewById<AppCompatTextView>(R.id.title)
			dialogMessage = layout.findViewById<AppCompatEditText>(R.id.labelEdit)
			val editLayout = layout.findViewById<FrameLayout>(R.id.editLayout)
			val confirmButton = layout.findViewById<AppCompatTextView>(R.id.sure)
			val countText = layout.findViewById<AppCompatTextView>(R.id.count)
			val cancelButton = layout.findViewById<AppCompatTextView>(R.id.cancel)
			// The counter shows remaining characters and starts at the full maximum.
			if (maxLength > 0) {
				countText.visibility = View.VISIBLE
				countText.text=maxLength.toString()
			}else{
				countText.visibility = View.GONE
			}
			dialogMessage.addTextChangedListener(object : TextWatcher {

				private var previousText: CharSequence? = null
				private var selectionEnd: Int = 0

				override fun beforeTextChanged(
					s: CharSequence?,
					start: Int,
					count: Int,
					after: Int
				) {
					// Snapshots the text and cursor before each edit so that afterTextChanged can
					// roll back an overlong one.
					previousText = SpannableStringBuilder().append(s)
					selectionEnd = dialogMessage.selectionEnd
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

				}

				override fun afterTextChanged(s: Editable?) {
					if(s==null) return
					if(s.isBlank()){
						confirmButton.isEnabled=false
						confirmButton.alpha = 0.4f
					}else{
						confirmButton.isEnabled=true
						confirmButton.alpha = 1f
					}
					if (maxLength > 0) {
						// The watcher detaches itself so the rollback's setText does not re-enter
						// it; for example, with a maximum of 10, pasting text that reaches 12
						// characters restores the prior text and cursor.
						dialogMessage.removeTextChangedListener(this)
						if (s.length > maxLength) {
							dialogMessage.setText(previousText)
							dialogMessage.setSelection(selectionEnd)
						}
						// With a maximum of 20 and 5 characters typed, the counter reads 15.
						countText.text = (maxLength - dialogMessage.length()).toString()
						dialogMessage.addTextChangedListener(this)
					}
				}

			})
			// Tapping the area around the field also focuses it and opens the keyboard.
			editLayout.setOnClickListener {
				dialogMessage.requestFocus()
				dialogMessage.showSoftInputFromView()
			}


			if (title != null) {
				titleTxtView.text = title
			}
			dialogMessage.hint = hint

			// Local copies allow smart casts of the mutable builder fields.
			val cText = confirmText
			val cListener = confirmListener
			if (cText != null) {
				confirmButton.text = cText
			}
			// Confirm is hidden unless both its text and its listener are set, and clicking it
			// does not dismiss the dialog by itself.
			if (cText != null && cListener != null) {
				confirmButton.setOnClickListener {
					cListener.onClick(
						dialog,
						dialogMessage.text.toString()
					)
				}
			} else {
				confirmButton.visibility = View.GONE
			}
			val dText = cancelText
			// Cancel passes an empty message; with no cancel listener, the click does nothing and
			// the dialog stays open.
			if (dText != null) {
				cancelButton.text = dText
				cancelButton.setOnClickListener {
					cancelListener?.onClick(dialog, "")
				}
			} else {
				cancelButton.visibility = View.GONE
			}
			return dialog

		}
	}
}
