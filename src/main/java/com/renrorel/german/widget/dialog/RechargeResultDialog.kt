/*
 * Reports the result of a recharge in a full-width bottom dialog. createContentView picks the
 * icon, the message, the text size and whether the info line is visible, all from success. The
 * button dismisses the dialog and stores success under "refreshWallet" in KeyValueStore. success
 * is true right after construction, so a failure has to be set to false before the view is
 * created.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.KeyValueStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.visible
import com.renrorel.german.utils.screenWidth as getScreenWidth

/**
 * RechargeResultDialog 充值结果
 */
class RechargeResultDialog: BaseFragmentDialog() {
    /**
     * Starts false but is changed to true by init, so true is the effective default.
     */
    var success: Boolean = false
    init {
        width = MyApp.instance.getScreenWidth()
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
        // Turns on backgroundEnabled, which the other two dialogs here never set.
        backgroundEnabled = true
        success = true
    }
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 所有的UI视图全部放在这个方法中
        val view = inflater.inflate(R.layout.layout_recharge_result_dialog, container, false)

        // The info text is shown only when the recharge failed.
        view.findViewById<AppCompatTextView>(ViewIds.info).visible = !success

        if (success) {
            view.findViewById<AppCompatImageView>(ViewIds.icon).background =
                view.context.getMipmapDrawable(R.drawable.recharge_success)
            view.findViewById<AppCompatTextView>(ViewIds.text).text = string(R.string.recharge_success)
            // Success uses 18sp text and failure uses 16sp.
            view.findViewById<AppCompatTextView>(ViewIds.text).textSize = 18F
        } else {
            view.findViewById<AppCompatImageView>(ViewIds.icon).background =
                view.context.getMipmapDrawable(R.drawable.recharge_defeat)
            view.findViewById<AppCompatTextView>(ViewIds.text).text = string(R.string.recharge_defeat)
            view.findViewById<AppCompatTextView>(ViewIds.text).textSize = 16F
        }

        view.findViewById<AppCompatTextView>(ViewIds.button).setOnClickListener {
            dismiss()
            // Stored after dismiss is called, so both outcomes write the key: true after a success
            // and false after a failure.
            KeyValueStore.put("refreshWallet", success)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
