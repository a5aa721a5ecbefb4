/*
 * Shows a sign-in reward dialog with the streak from continuousCount and a reward line and icon.
 * The line and icon show experience alone, or experience and coins, depending on whether coin
 * holds a value. The fields must be set before the view is created, since createContentView reads
 * them once; the close icon dismisses the dialog.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import kotlinx.android.synthetic.main.layout_get_exp_dialog.view.*

class GetCoinExpDialog : BaseFragmentDialog() {

    // These values are inserted as strings into format resources, so they are shown exactly as
    // given.
    var exp: String = "0"
    var coin: String? = null
    var continuousCount:String = "0"

    init {
        backgroundEnabled = true
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val contentView = inflater.inflate(R.layout.layout_get_exp_dialog, container, false)

        val text : AppCompatTextView = contentView.text
        // continuousCount fills the placeholder of the streak resource string.
        text.text = string(R.string.sing_up_continuous).format(continuousCount)

        val addString : AppCompatTextView = contentView.add

        // A null or empty coin selects the experience-only variant; for example, coin "" shows the
        // only_exp icon and add_exp filled with exp.
        if (coin == null || coin?.isEmpty() == true) {
            val icon : AppCompatImageView = contentView.icon
            icon.setImageDrawable(getSvgDrawable(attachedContext, R.drawable.only_exp))
            addString.text = string(R.string.add_exp).format(exp)
        }else {
            val icon : AppCompatImageView = contentView.icon
            icon.setImageDrawable(getSvgDrawable(attachedContext, R.drawable.exp_and_coin))
            // The arguments are passed in the order exp, then coin, to match the two placeholders
            // of add_exp_coin.
            addString.text = string(R.string.add_exp_coin).format(exp, coin)
        }

        val closeView : AppCompatImageView = contentView.close

        closeView.setOnClickListener {
            this.dismiss()
        }

        return contentView
    }

    // Adds nothing beyond the base class behavior.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
