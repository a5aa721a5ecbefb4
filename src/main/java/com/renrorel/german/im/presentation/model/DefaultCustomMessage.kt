/*
 * Fallback attachment that holds only the type passed to IMCustomAttachment; the parser gives it
 * default_.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
class DefaultCustomMessage(type: CustomMessageType) : IMCustomAttachment(type)
