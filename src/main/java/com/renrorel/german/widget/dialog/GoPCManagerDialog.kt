/*
 * Shows a full-width dialog anchored to the bottom of the screen with a slide animation,
 * displaying a title and an optional description. title and desc are read only once, while
 * createContentView builds the layout, so callers must set them before the dialog is shown.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color

class GoPCManagerDialog : BaseFragmentDialog() {

    companion object {
        fun createDialog(): GoPCManagerDialog {
            return GoPCManagerDialog()
        }
        fun newInstance() = createDialog()
        fun create() = createDialog()
    }

    var title: String = ""
    var desc: String = ""
    init {
        width = LinearLayout.LayoutParams.MATCH_PARENT
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = inflater.inflate(R.layout.dialog_go_pc_manager, container, false)
        // The eight radii are 10dp for the first four values and zero for the last four, rounding
        // only the top corners so the panel sits flush on the bottom edge.
        layout.background = requireActivity().createGradientDrawable(
            floatArrayOf(dp2pxFloat(10F), dp2pxFloat(10F), dp2pxFloat(10F), dp2pxFloat(10F), 0F, 0F, 0F, 0F),
            color(R.color.colorWindowBg))

        layout.findViewById<AppCompatTextView>(R.id.tvGoPcManagerTitle).text = title
        // An empty desc leaves tvDesc with whatever text the layout itself defines.
        if (desc.isNotEmpty()) {
            layout.findViewById<AppCompatTextView>(R.id.tvDesc).text = desc
        }
        return layout

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
