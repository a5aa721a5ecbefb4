/*
 * A full-width bottom sheet built from the ChatInfo given by setChatInfo. Tapping apply disables
 * the button and sends a JoinChat with the typed text and the chat's id and identifier through
 * IMApi, with the subscription bound to the activity. An error re-enables the button; completion
 * shows a toast and dismisses the sheet.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.req.IMApi
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.ui.im.event.JoinChat
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation

/**
 * The "apply to join" sheet of a group chat the user is not in: the chat's avatar, name, introduction and join
 * conditions, a field for the application text and the apply button, which sends the application (the chat's owner
 * reviews it) and closes the sheet once it has been sent.
 */
class ApplyJoinToChatDialog : BaseFragmentDialog() {

    private var chatInfo: ChatInfo? = null

    init {
        // Window settings for the base dialog: full width, pinned to the bottom, with the
        // DialogAnimation style.
        width = LinearLayout.LayoutParams.MATCH_PARENT
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    /** The chat to apply to; set before the sheet is shown. */
    fun setChatInfo(chatInfo: ChatInfo) {
        this.chatInfo = chatInfo
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.dialog_apply_join_to_chat, container, false)
        // chatInfo is only a field, so an instance without it, such as one the system recreates,
        // shows the bare layout with no click listener.
        val info = chatInfo ?: return layout
        GlideLoader.with(layout.context)
            .load(info.avatar)
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(layout.findViewById<AppCompatImageView>(R.id.chatAvatar))
        layout.findViewById<AppCompatTextView>(R.id.chatName).text = info.chatName
        layout.findViewById<AppCompatTextView>(R.id.chatIntro).text = info.intro
        // One join condition a line, with its limit filled in ("at least X" -> "at least 5").
        layout.findViewById<AppCompatTextView>(R.id.chatConditions).text =
            info.conditions.joinToString("\n") { it.conditName }
        val applyInfo = layout.findViewById<AppCompatEditText>(R.id.applyInfo)
        layout.findViewById<AppCompatTextView>(R.id.applyButton).setOnClickListener {
            // Without an AppCompatActivity the tap is ignored before anything changes.
            val activity = activity as? AppCompatActivity ?: return@setOnClickListener
            // Disabled at once so repeated taps cannot send the application twice while the
            // request runs.
            it.isEnabled = false
            // An empty or null field sends an empty string.
            IMApi.api.joinChat(JoinChat(applyInfo.text?.toString().orEmpty(), info.id, info.identifier))
                .applyNetSchedulers()
                .compose(handleResponse<Void>())
                .subscribe({ }, { _ ->
                    // The server's message (if any) was shown by handleResponse; the user may try again.
                    it.isEnabled = true
                }, {
                    // Success is handled in onComplete, since a Void response gives onNext nothing
                    // to carry.
                    ToastUtils.show(activity.getString(R.string.apply_succeed))
                    // Allowing state loss lets the sheet close even when the response arrives
                    // after the activity has saved its state.
                    dismissAllowingStateLoss()
                })
                .bindToActivityLifecycle(activity)
        }
        return layout
    }
}
