package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

/**
 * Asks the open chat to start (checked true) or leave multi-select, with the message msgId picked
 * first (empty: none).
 */
@Keep
class ResendMessageParams(val msgId: String, val checked: Boolean)
