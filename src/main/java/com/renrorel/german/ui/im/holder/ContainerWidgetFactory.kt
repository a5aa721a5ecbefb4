/*
 * Supplies a new ChatMessagePopup on each invoke, built with the context of the view given at
 * construction.
 */
package com.renrorel.german.ui.im.holder

import android.view.View
import com.renrorel.german.widget.ChatMessagePopup

class ContainerWidgetFactory(private val containerView: View) :
    Function0<ChatMessagePopup> {
    override fun invoke(): ChatMessagePopup = createWidget()

    private fun createWidget(): ChatMessagePopup = ChatMessagePopup(containerView.context)
}
