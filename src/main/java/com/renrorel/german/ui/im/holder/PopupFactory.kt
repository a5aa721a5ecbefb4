/*
 * Builds a new ChatMessagePopup from the container view's context on every invocation.
 */
package com.renrorel.german.ui.im.holder

import android.view.View
import com.renrorel.german.widget.ChatMessagePopup

class PopupFactory(val containerView: View) : () -> ChatMessagePopup {
    override fun invoke(): ChatMessagePopup {
        return ChatMessagePopup(containerView.context)
    }

}
