/*
 * A rating prompt shown as a fragment dialog. The caller creates it with newInstance, fills the
 * text and icon fields, then shows it; createContentView inflates dialog_praise and copies those
 * fields into its views. The go button tries to open the app's store page, and the feedback button
 * only closes the dialog.
 */
package com.renrorel.german.widget.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.glide.GlideLoader

/**
 * The "rate us" dialog a reputation_toast_good notice asks for (last level of AppContext's dialog
 * chain). Its texts come from the notice; set them before it is shown.
 */
class PraiseDialog : BaseFragmentDialog() {

    var identifier: String = ""
    var code: String = ""
    var praiseIcon: String = ""
    var praiseTitle: String = ""
    var praiseBody: String = ""
    var praiseGoText: String = ""
    var feedBackGoText: String = ""

    init {
        backgroundEnabled = true
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.dialog_praise, container, false)
        val icon = contentView.findViewById<AppCompatImageView>(R.id.praiseIcon)
        // An empty icon url skips the Glide load, so the image view keeps whatever the layout
        // gives it.
        if (praiseIcon.isNotEmpty()) {
            GlideLoader.with(icon).load(praiseIcon).into(icon)
        }
        contentView.findViewById<AppCompatTextView>(R.id.praiseTitle).text = praiseTitle
        contentView.findViewById<AppCompatTextView>(R.id.praiseBody).text = praiseBody
        contentView.findViewById<AppCompatTextView>(R.id.praiseGo).apply {
            text = praiseGoText
            setOnClickListener {
                // Opens the app's page in the store; without a store app a toast tells so.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                    // The store page is launched in a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    ToastUtils.show(getString(R.string.praise_error))
                }
                // The dialog closes after the attempt, whether the store opened or the toast was
                // shown.
                dismiss()
            }
        }
        contentView.findViewById<AppCompatTextView>(R.id.praiseFeedback).apply {
            text = feedBackGoText
            // The feedback button does nothing beyond closing the dialog.
            setOnClickListener { dismiss() }
        }
        return contentView
    }

    companion object {
        /**
         * Takes no arguments; the public fields are assigned after construction and read when the
         * view is created.
         */
        fun newInstance() = PraiseDialog()
    }
}
